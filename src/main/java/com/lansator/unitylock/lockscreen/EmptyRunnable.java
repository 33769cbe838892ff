/*
 * Supplies a Runnable whose run method does nothing when invoked.
 */
package com.lansator.unitylock.lockscreen;

class EmptyRunnable implements Runnable {
    @Override
    public void run() {
    }
}
