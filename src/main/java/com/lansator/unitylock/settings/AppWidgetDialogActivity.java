/*
 * Lets the user pick an app widget through the system picker and returns the chosen widget ID to
 * the caller. onCreate allocates an ID from host 300816 and starts the picker with request code
 * 256. If the chosen provider declares a configure activity, that activity runs next under code
 * 512. A successful 512 result is passed back with setResult before the activity finishes. On
 * cancellation, the ID returned in the data is deleted.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

public class AppWidgetDialogActivity extends Activity {
	private Context hostActivity;
	/**
	 * Set to true at the end of onCreate, so the finish in onPause only happens if onCreate did
	 * not reach that point.
	 */
	private boolean pickerLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(this);
		mAppWidgetManager.getInstalledProviders();
		AppWidgetHost mAppWidgetHost = new AppWidgetHost(this, 300816);
		int appWidgetId = mAppWidgetHost.allocateAppWidgetId();
		// Both custom lists are empty, so the picker offers only installed providers.
		ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<AppWidgetProviderInfo>();
		ArrayList<Bundle> customExtras = new ArrayList<Bundle>();
		Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
		pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_INFO, customInfo);
		pickIntent.putParcelableArrayListExtra(AppWidgetManager.EXTRA_CUSTOM_EXTRAS, customExtras);
		// 256: pick widget, 512: configure widget
		startActivityForResult(pickIntent, 256);
		pickerLaunched = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch ( resultCode ) {
		case RESULT_OK:
			switch ( requestCode ) {
			case 256:
				int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
				AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

				// With no configure activity, the code calls itself with code 512. For example, a
				// picked ID of 5 goes straight to setResult(RESULT_OK, data) and finish.
				if (appWidgetInfo.configure != null) {
					Intent configIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
					configIntent.setComponent(appWidgetInfo.configure);
					configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					startActivityForResult(configIntent, 512);
				} else {
					onActivityResult(512, RESULT_OK, data);
					return;
				}
				return;
			case 512:
				setResult(RESULT_OK, data);
				break;
			default:
				// An unknown request code with RESULT_OK returns without finishing.
				return;
			}
			break;
		case RESULT_CANCELED:
			switch( requestCode ) {
			case 256:
			case 512:
				// If a cancel comes with no data, nothing is deleted, but the activity still
				// finishes.
				if ( data != null ) {
					int id = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
					AppWidgetHost appWidgetHost = new AppWidgetHost(this, 300816);
					if (id != -1) {
						appWidgetHost.deleteAppWidgetId(id);
					}
				}
				break;
			}
			break;
		// Result codes other than OK or CANCELED leave the activity open.
		default:
			return;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if ( !pickerLaunched ) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the "change_to_english" flag is set, the default locale and this context's
		// resources are switched to English on every resume.
		if (prefs.getBoolean("change_to_english", false)) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, 
					getBaseContext().getResources().getDisplayMetrics());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}
}
