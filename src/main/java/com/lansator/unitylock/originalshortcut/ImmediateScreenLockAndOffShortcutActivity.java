/*
 * Locks the screen at once when launched from a shortcut. If "service_start" and
 * "screen_lock_start" are not both true in AppConfig's preferences, it shows a centered error
 * toast and stops. Otherwise it brings LockNowActivity forward. 500 ms later, on the main thread,
 * it starts the lock through LockController and BackGroundScreenLockActivity, launches any app
 * stored as an intent URI, and increments "lock_counter". The activity finishes itself on every
 * path, so it never stays on screen.
 */
package com.lansator.unitylock.originalshortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.MainReceiver;
import com.lansator.unitylock.locknow.LockNowActivity;
import com.lansator.unitylock.settings.AppConfig;

import java.net.URISyntaxException;

public class ImmediateScreenLockAndOffShortcutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Context context = this.getApplicationContext();
		
		SharedPreferences prefs = AppConfig.getPrefs(context);

		boolean appIsRunning = prefs.getBoolean("service_start", false);
		boolean screenLockIsEnabled = prefs.getBoolean("screen_lock_start", false);

		// Both flags default to false, so a device with no saved preferences always takes the
		// error path.
		boolean runValid = appIsRunning && screenLockIsEnabled;

		if (runValid == false) {
			Toast toast = Toast.makeText(context, this.getString(R.string.additional_shortcut_immediate_screenlock_off_error) , Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
	        toast.show();
			
	        finish();
			return;
		}

		Intent intent = new Intent(context, LockNowActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
		  | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		// The Handler is created on the main thread inside onCreate, so the runnable runs there
		// too. finish() is held back until the runnable has done its work.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				MainReceiver.screenLocked = true;
				LockController.getInstance().startLock(context);

				SharedPreferences prefs = AppConfig.getPrefs(context);
				String launchApplicationString = prefs.getString("lock_top_action_standing_by_intent", "");
				// A missing or empty value skips the launch. If Intent.parseUri throws, the error
				// is only printed and intent stays null, so nothing is started.
				if(launchApplicationString != null && launchApplicationString.equals("") == false){
					Intent intent = null;
					try {
						intent = Intent.parseUri(launchApplicationString, 0);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					if(intent != null){
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}

				BackGroundScreenLockActivity.startLock(context);
				BackGroundScreenLockActivity.refreshLock();
				
				// save lock count.
				int count = prefs.getInt("lock_counter", 0);
				count++;
				Editor editor = prefs.edit();
				editor.putInt("lock_counter", count);
				editor.commit();

				finish();
			}
		}, 500);
	}
	
}
