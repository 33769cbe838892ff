/*
 * Asks the system for the storage write permission from an activity context. onCreate requests it
 * and finishes in the same call, so the user's choice is never seen here.
 */
package com.lansator.unitylock.settings;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

public class RequestStoragePermissionActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// request WRITE_EXTERNAL_STORAGE permission
		String permissions[] = new String[1];
		permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Request code 1. This activity finishes at once and handles no permission result itself.
		ActivityCompat.requestPermissions(this, permissions, 1); 
			
		finish();
	}
}
