/*
 * Lets helpers follow an activity's visibility without subclassing it. Registered callbacks are
 * told after the framework has handled each of onStart, onStop and onDestroy, in the order they
 * were added.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;

import java.util.ArrayList;

/**
 * An activity that tells its callbacks when it is hidden (onStop), shown again (onStart) and
 * destroyed. BitmapUtils.runWithProgress uses this to hide, show and dismiss its progress dialog.
 */
public class LifecycleActivity extends Activity {
	private final ArrayList<LifecycleCallback> callbacks = new ArrayList<LifecycleCallback>();

	/**
	 * Every method does nothing by default, so a callback overrides only the events it needs.
	 */
	public static class LifecycleCallback {
		public void onHide(LifecycleActivity activity) {
		}

		public void onShow(LifecycleActivity activity) {
		}

		public void onFinish(LifecycleActivity activity) {
		}
	}

	void addLifecycleCallback(LifecycleCallback callback) {
		// Duplicates are kept and called once per entry; remove drops only the first match.
		callbacks.add(callback);
	}

	void removeLifecycleCallback(LifecycleCallback callback) {
		callbacks.remove(callback);
	}

	// Callbacks may remove themselves while being called, so each dispatch runs over a copy.
	@Override
	protected void onStart() {
		super.onStart();
		for (LifecycleCallback callback : new ArrayList<LifecycleCallback>(callbacks)) {
			callback.onShow(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (LifecycleCallback callback : new ArrayList<LifecycleCallback>(callbacks)) {
			callback.onHide(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list is not cleared on destroy; a callback stays registered until it is removed.
		for (LifecycleCallback callback : new ArrayList<LifecycleCallback>(callbacks)) {
			callback.onFinish(this);
		}
	}
}
