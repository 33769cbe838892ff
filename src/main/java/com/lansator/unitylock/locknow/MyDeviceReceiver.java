package com.lansator.unitylock.locknow;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver that lets LockNowActivity lock the screen.
 */
public class MyDeviceReceiver extends DeviceAdminReceiver {
}
