/*
 * Starts a service with startForegroundService on Android 8.0 (API 26) and later, and with plain
 * startService before that, then returns true.
 */
package com.lansator.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class StartMain {
	public boolean startService(final Context context, final Intent intent) throws Throwable {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	        context.startForegroundService(intent);
	    else
	    	context.startService(intent);

		return true;
	}
	
}
