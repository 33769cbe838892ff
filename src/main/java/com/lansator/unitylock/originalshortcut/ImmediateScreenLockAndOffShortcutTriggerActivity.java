/*
 * Answers a launcher's create-shortcut request. It returns RESULT_OK with an intent carrying the
 * target activity, the screen-off icon and the title string, then finishes without showing
 * anything.
 */
package com.lansator.unitylock.originalshortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.os.Bundle;
import android.os.Parcelable;

import com.lansator.unitylock.R;

public class ImmediateScreenLockAndOffShortcutTriggerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launcher keeps this intent and fires it each time the shortcut is tapped, which
		// opens ImmediateScreenLockAndOffShortcutActivity.
		Intent shortcutIntent = new Intent(getApplicationContext(), ImmediateScreenLockAndOffShortcutActivity.class);
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		Parcelable icon = ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_screen_off);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.additional_shortcut_immediate_screenlock_off_title));

		setResult(RESULT_OK, intent);
		
		finish();
	}

}
