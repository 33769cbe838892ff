/*
 * A settings screen loaded from an XML resource, holding a "remove_ad" checkbox that is
 * initialised from AppConfig's preferences. While the screen is active it listens for preference
 * changes. When "remove_ad" turns true it closes itself, launches the settings tab controller
 * activity in a new task and shows a toast. Leaving the screen unregisters the listener and
 * finishes it, so it is never resumed.
 */
package com.lansator.unitylock.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lansator.unitylock.R;

public class SettingsSpecialControlActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mode must be set before the XML is loaded so that the preferences behind this screen
		// are opened in multi-process mode.
		getPreferenceManager().setSharedPreferencesMode(MODE_MULTI_PROCESS);
		addPreferencesFromResource(R.xml.preference_special_control);

		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		PreferenceScreen root = getPreferenceScreen();
		// Registered here and removed in onPause, which finishes the activity, so each instance
		// listens only while it is in front.
		root.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		CheckBoxPreference remove_ad = (CheckBoxPreference) findPreference("remove_ad");
		remove_ad.setEnabled(true);
		// The box is seeded from AppConfig's preferences instead of the screen's own.
		remove_ad.setChecked(prefs.getBoolean("remove_ad", false));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		finish();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the remove_ad key is handled, and only when it becomes true; turning it off does
		// nothing here.
		if (key.equals("remove_ad")) {
			boolean changed = sharedPreferences.getBoolean(key, false);
			if (changed) {
				finish();

				// reload
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setClassName("com.lansator.unitylock","com.lansator.unitylock.settings.SettingsTabControllerActivity");
				// The launch starts from this activity after finish, so a new task is requested.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(i);

				Toast toast = Toast.makeText(getApplicationContext(), R.string.remove_ad_activated, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}

}
