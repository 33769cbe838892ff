/*
 * Builds and drives the general settings tab, which must be hosted inside a TabActivity because
 * several methods cast getParent() to one. onCreate chooses the preference XML and the lock-type
 * button, and onResume brings every checkbox and sibling-tab visibility in line with stored
 * preferences before it registers this activity as a shared-preference listener. onPause removes
 * that listener. While it is registered, onSharedPreferenceChanged handles each toggle: it shows
 * or hides tabs 1 to 3, sends actions to MainService and, for lock-type changes, starts pattern or
 * PIN setup whose result comes back through onActivityResult. A volume-key sequence opens a
 * special-mode dialog, and its network check runs on a worker thread.
 */
package com.lansator.unitylock.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import androidx.core.content.ContextCompat;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.AdIntervalChecker;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.KidsLockManager;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.locknow.MyDeviceReceiver;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.UUID;

/**
 * 設定画面 TAB1(General Settings: 主要動作の設定を行う)
 * @see SettingsTabControllerActivity
 */
public class SettingsTabGeneralActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/** アクティビティのコンテキスト */
	Context activityContext;

	/** 隠しモード起動のための、キーシーケンスカウンター */
	private int pressCount = 0;
	/** 隠しモード起動のための、キーシーケンス定数 */
	private final boolean[] secretKeySequence = {true, false, true, true, false, false, true};
	/** 隠しモード起動のための、入力状態を示す変数 */
	private boolean[] enteredKeys = new boolean[secretKeySequence.length];
	/** 初回インストールか否か */
	private boolean isFirstInstall = false;

	/** 言語設定のダイアログを抑制させるか否か */
	private boolean suppressLanguageDialog = false;

	/**
	 * ネットワークから取得したコードがマスターコードかチェックする
	 */
	private boolean isMasterCode(String from_network) {
		// Accepts only a non-empty response whose first ':'-delimited token equals the fixed head
		// identifier; null or empty input returns false. StringTokenizer skips leading delimiters
		// and needs no delimiter at all, so "0000:xyz", ":0000:xyz" and plain "0000" all pass,
		// while "00001:x" does not.
		if(from_network != null
				&& from_network.length() > 0) {
			StringTokenizer token = new StringTokenizer(from_network,":");
			// A string made only of ':' characters yields no tokens and so falls through to false.
			if(token.hasMoreTokens()) {
				String head_identifier = token.nextToken();
				return head_identifier.equals("0000");
			}
		}
		return false;
	}

	/**
	 * 保護モードを開始する
	 */
	private void startSpecialSettings() {
		// Called from the certification worker thread through the application context, so
		// FLAG_ACTIVITY_NEW_TASK is required. FLAG_ACTIVITY_CLEAR_TASK, which only takes effect
		// together with NEW_TASK, empties the target task so the special settings screen starts at
		// its root.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(getApplicationContext(), SettingsSpecialControlActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				);
		startActivity(intent);
	}

	/**
	 * 認証サーバに対して、認証作業を行う
	 */
	private void certifyOverNetwork() {
		// onKeyDown writes the uuid before its dialog can call this method, so the key sent here
		// is the same one shown to the user.
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		final String myUUID = prefs.getString("uuid", null);

		// The request runs on its own thread because Android rejects network access on the main
		// thread. The UI is touched only through runOnUiThread or an activity start.
		final Thread th = new Thread() {
			public void run() {
				String from_network = new String();
				HttpURLConnection http = null;
				InputStream is = null;
				try {
					// The base request address is kept encrypted and is decrypted at run time with
					// the package name as the key; the device uuid is appended directly to it.
					String cmd = BlowfishCipher.decrypt(SettingsTabGeneralActivity.this.getPackageName(), "gHbRur1IF2vt3W62xvQZNMcSmZ0PqvY6SrJHbxhvZd5IgZNV0rQ3Ocz38G1dU9ZNNl/OGShUyBQ=");
					URL url = new URL(cmd + myUUID);
					http = (HttpURLConnection) url.openConnection();
					// Waits at most 5000 ms to connect; setDoOutput is set although nothing is
					// written to the request body.
					http.setConnectTimeout(5000);
					http.setRequestMethod("GET");
					http.setDoOutput(true);
					http.connect();

					// 接続中の処理
					is = http.getInputStream();
					// Reads the response in 1024-byte chunks, turns each chunk into a String with
					// the platform default charset and appends it to from_network.
					byte[] reads = new byte[1024];
					while (is.read(reads) > 0) {
						String content = new String(reads);
						from_network += content;
					}
				} catch (IOException ex) {
					// 接続エラー
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					// The stream is closed only when a connection object was created; a failure
					// inside openConnection leaves both http and is null.
					if (http != null) {
						http.disconnect();
						if (is != null) {
							try {
								is.close();
							} catch (IOException egnore) {
								egnore.printStackTrace();
							}
						}
					}
				}
				// Runs after cleanup on the worker thread. The success path starts an activity,
				// which works from any thread. The failure toast must be posted to the UI thread.
				if(isMasterCode(from_network)) {
					//マスターコードの場合は保護モードを開始する
					startSpecialSettings();
				} else {
					SettingsTabGeneralActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Certification was failed...", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		th.start();
	}

	/**
	 * The language override must happen before addPreferencesFromResource, so that the titles
	 * loaded from XML are resolved in English when change_to_english is set.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the listener classes can build dialogs, which need an activity context rather
		// than the application context.
		this.activityContext = this;

		Intent intent = getIntent();
		// The launching intent must carry an extras bundle; firstInstall defaults to false when
		// that key is absent from it.
		isFirstInstall = intent.getExtras().getBoolean("firstInstall");
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		// Replaces the process default locale and this context's resource configuration with
		// English; onResume repeats this so a resumed screen keeps the override.
		if(prefs.getBoolean("change_to_english", false)) {
	        //言語設定(多言語対応のため)
			Locale locale = Locale.ENGLISH;
		    Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config,
	             getBaseContext().getResources().getDisplayMetrics());
	    }

		// Multi-process mode makes the preference framework reread the file from disk, so values
		// written by other processes are picked up.
		getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
	    // The alternative XML is chosen on a first install or once agreed_terms_and_condition2 has
	    // been stored as true; otherwise the older layout is used.
	    boolean agreed_terms_and_condition2 = prefs.getBoolean("agreed_terms_and_condition2", false);
		addPreferencesFromResource(isFirstInstall || agreed_terms_and_condition2 ?
	    		R.xml.preference_general_new : R.xml.preference_general);  //引数でこの設定画面の設定ファイル(XML)を指定する。
		// Searches the parallel title/value arrays for the stored lock type, which defaults to
		// "0". For example, stored "1" found at values[1] gives titles[1] as the summary; a value
		// with no match leaves the summary as an empty red string.
		ListPreference keylist = (ListPreference)findPreference("lock_screen_type");
	    String lockType = prefs.getString("lock_screen_type", "0");
	    String[] listTitles = getResources().getStringArray(R.array.entries_list_lock_type);
        String[] listValues = getResources().getStringArray(R.array.entryvalues_list_lock_type);

        String selectedTitle = "";

        for(int i = 0; i < listTitles.length; i++) {
        	if(lockType.equals(listValues[i])) {
        		selectedTitle = listTitles[i];
        	}
        } //for
        keylist.setDefaultValue(lockType);

        // The whole summary span is colored red, so the current lock type stands out under the
        // list entry.
        Spannable pattern_pin_string = new SpannableString(selectedTitle);
        pattern_pin_string.setSpan(new ForegroundColorSpan(Color.RED), 0, pattern_pin_string.length(), 0);
        keylist.setSummary(pattern_pin_string);

        // Only "0" (pattern) and "1" (PIN) wire the set_pattern_pin entry; any other stored value
        // keeps the XML title and no click listener.
        Preference clearpattern = findPreference("set_pattern_pin");

        if(lockType.equals("0")) { //パターンの場合はクリックでパターン設定を即起動
        	clearpattern.setTitle(R.string.set_pattern);
        	clearpattern.setOnPreferenceClickListener(
			new PatternClickListener());
        } else if(lockType.equals("1")) {
        	clearpattern.setOnPreferenceClickListener(
			new PinClickListener());
        	clearpattern.setTitle(R.string.set_pin);
        }

        // Hook for subclasses; it runs after the preference tree and lock-type button are ready,
        // so findPreference results are valid there.
        onSettingsReady();
	}

	/**
	 * Opens pattern setup with plain startActivity, so no result comes back to onActivityResult;
	 * the request-code path with fallback is used only from the lock_screen_type change handler.
	 */
	private class PatternClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent intent = new Intent();
			intent.setClass(activityContext.getApplicationContext(), ChooseLockPattern.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("key_lock_method", "pattern");
			intent.putExtra("confirm_credentials", true);
			startActivity(intent);
			return true;
		}

	}

	/**
	 * PIN counterpart of PatternClickListener; it sends the same extras with "pin" and likewise
	 * expects no result.
	 */
	private class PinClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent intent = new Intent();
			intent.setClass(activityContext.getApplicationContext(), ChooseLockPin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			intent.putExtra("key_lock_method", "pin");
			intent.putExtra("confirm_credentials", true);
			startActivity(intent);
			return true;
		}

	}

	/** onCreate の最後に呼ばれる */
	public void onSettingsReady() {
	}

    /**
     * 利用日数の計算
     */
    public void computeInstallDays() {
    	// Days since install are computed as today's UTC Julian day number minus the stored
    	// first-install day; the method returns early when analytics are disconnected. For
    	// example, a first day of 2459000 and a current day of 2459030 give 30, and a missing key
    	// counts from 0.
    	SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());

    	if(prefs.getBoolean("disconnect_analystics", false)) return; //analystics disconnected.

    	int firstInstalledDay = prefs.getInt("the_first_installation_day", 0); //first day

		// A GMT offset of 0 means the day boundary falls at UTC midnight, not at local midnight.
		int currentDay = Time.getJulianDay(new Date().getTime(), 0); //today
		int numberInstallDays = currentDay - firstInstalledDay;
    }

    /**
     * Copies an asset zip into private storage once, loads a class from it with DexClassLoader and
     * calls setServicePrefFromActivity reflectively, passing the activity weakly wrapped. Any
     * failure in loading or calling logs and toasts permission_error and finishes this activity;
     * onSharedPreferenceChanged calls it before its service_start_pre handling.
     */
    public void initServicePrefs(Activity a) {
    	File init_path = new File(getFilesDir().getAbsolutePath() + "/lansator_util.zip");
    	// The copy runs only when the file is missing, so later calls reuse the extracted zip.
    	if(!init_path.exists()) {
    		InputStream zip_in = null;
    		OutputStream zip_out = null;
	    	try {
	    		zip_in  = getAssets().open("lansator_util.zip");
	    		zip_out = openFileOutput("lansator_util.zip", MODE_PRIVATE);

	            byte[] buf = new byte[1024];
	            //ファイル入力を行います
	            int len;
	            // read returns -1 only at end of stream, and len bytes are written each pass, so a
	            // short final read is copied exactly.
	            while ((len = zip_in.read(buf)) > -1) {
	                //ファイル出力本文
	                zip_out.write(buf, 0, len);
	            }
	    	} catch (Throwable ex) {
	    		// A partly written file is removed on any error, so the exists() check makes the
	    		// next call retry the copy.
	    		init_path.delete();
	    	} finally {
		        // Each stream is closed in its own try, so a failure closing the input still lets
		        // the output be closed.
		        try {
		            if (zip_in != null) zip_in.close();
		        } catch (Throwable e) {}
		        try {
		            if (zip_out != null) zip_out.close();
		        } catch (Throwable e) {}
	    	}
    	}

    	String libPath = init_path.getAbsolutePath();
        // The app's files directory also serves as the output directory for the optimized dex.
        String odexPath = init_path.getParentFile().getAbsolutePath();
        boolean valid = true;

        try {
        	// The parent is the system class loader, not this app's loader, so the loaded class
        	// resolves framework classes but not this app's own classes through its parent.
        	DexClassLoader loader = new DexClassLoader(libPath, odexPath, null, ClassLoader.getSystemClassLoader());
             Class<?> clazz = loader.loadClass("com.lansator.util.PrefSetter");
             java.lang.reflect.Method m = clazz.getMethod("setServicePrefFromActivity", new Class[] { java.lang.ref.WeakReference.class });
             Object obj = clazz.newInstance();
             // The invoked method must return a Boolean; a null return fails on unboxing and is
             // handled by the catch below, like a missing class or method.
             valid = (Boolean)m.invoke(obj, new WeakReference(a));
        } catch (Throwable e) {
        	LockLogger.logWithCaller(Log.ERROR, "setServicePrefFromActivity:" + getText(R.string.permission_error).toString());
        	Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }

        // Logs the service_start preference as it stands after the reflective call.
        LockLogger.logWithCaller(Log.ERROR, "Res : " + AppConfig.getPrefs(getApplicationContext()).getBoolean("service_start", false));
    }

	/**
	 * Repaints every tab of the parent host: enabled tabs get gray with white text, disabled ones
	 * white with light gray text, and then the current tab is painted light blue. The visibility
	 * handlers call this after each change. Padding is 15 px on all sides.
	 */
	public void updateTabColors() {
		TabHost host = ((TabActivity)getParent()).getTabHost();
		for(int i=0; i < host.getTabWidget().getChildCount(); i++) {
			View tabView = host.getTabWidget().getChildAt(i);
			if(tabView.isEnabled()) {
				tabView.setBackgroundColor(Color.GRAY);
				TextView tv = (TextView)tabView.findViewById(android.R.id.title);
				tv.setTextColor(Color.WHITE);
			} else {
				tabView.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView)tabView.findViewById(android.R.id.title);
				tv.setTextColor(Color.LTGRAY);
			}
			tabView.setPadding(15, 15, 15, 15);
		}
		// Applied after the loop so that the selected tab's colors replace whatever the loop gave
		// it.
		View currentTab = host.getTabWidget().getChildAt(host.getCurrentTab());
		currentTab.setBackgroundColor(Color.parseColor("#ff3399cc")); //light blue
		TextView tv = (TextView)currentTab.findViewById(android.R.id.title);
		tv.setTextColor(Color.WHITE);
		currentTab.setPadding(15, 15, 15, 15);
	}


    /**
     * Request codes 111 and 112 come from the lock_screen_type handler, which starts pattern or
     * PIN setup when none is stored, and 120 comes from the device-admin dialog. A non-OK result
     * from pattern setup switches the lock type to PIN, and the reverse for PIN setup, so the
     * stored type never points at a method left unset by a cancel.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Check resultCode to see if the activity result was a success or not
        if (requestCode == 111) {
            // For example, picking pattern with no pattern stored and backing out of
            // ChooseLockPattern stores "1", shows the PIN title and wires PinClickListener.
            if(resultCode != RESULT_OK) {
            	SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		    	ListPreference keylist = (ListPreference)findPreference("lock_screen_type");
	        	SharedPreferences.Editor editPrefs = prefs.edit();
	        	editPrefs.putString("lock_screen_type", "1");
		    	editPrefs.commit();

	            String[] listTitles = getResources().getStringArray(R.array.entries_list_lock_type);
	            String[] listValues = getResources().getStringArray(R.array.entryvalues_list_lock_type);
		    	// Index 1 of the value and title arrays is taken as the PIN entry, matching the
		    	// "1" written above; index 0 is the pattern entry in the 112 branch.
		    	keylist.setValue(listValues[1]);

		    	Spannable pattern_pin_string;
		        Preference clearpattern = findPreference("set_pattern_pin");
		    	pattern_pin_string = new SpannableString(listTitles[1]);
		        pattern_pin_string.setSpan(new ForegroundColorSpan(Color.RED), 0, pattern_pin_string.length(), 0);
		        keylist.setSummary(pattern_pin_string);
			    clearpattern.setTitle(R.string.set_pin);
			    clearpattern.setOnPreferenceClickListener(
					new PinClickListener());
            }
        } else if (requestCode == 112) {
            // Mirror of the 111 case: a cancelled PIN setup falls back to "0", the pattern entry
            // at index 0.
            if(resultCode != RESULT_OK) {
            	SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		    	ListPreference keylist = (ListPreference)findPreference("lock_screen_type");
	        	SharedPreferences.Editor editPrefs = prefs.edit();
	        	editPrefs.putString("lock_screen_type", "0");
		    	editPrefs.commit();

	            String[] listTitles = getResources().getStringArray(R.array.entries_list_lock_type);
	            String[] listValues = getResources().getStringArray(R.array.entryvalues_list_lock_type);
		    	keylist.setValue(listValues[0]);

		    	Spannable pattern_pin_string;
		        Preference clearpattern = findPreference("set_pattern_pin");
		    	pattern_pin_string = new SpannableString(listTitles[0]);
		        pattern_pin_string.setSpan(new ForegroundColorSpan(Color.RED), 0, pattern_pin_string.length(), 0);
		        keylist.setSummary(pattern_pin_string);
			    clearpattern.setTitle(R.string.set_pattern);
			    clearpattern.setOnPreferenceClickListener(
					new PatternClickListener());
            }
        } else if( requestCode == 120 ) {
        	// The checkbox follows the real admin state only when the system dialog returned OK
        	// and the policy manager exists; otherwise it is forced off.
        	CheckBoxPreference pref = (CheckBoxPreference)findPreference("device_adminstrator");
        	if(resultCode == RESULT_OK) {
	        	DevicePolicyManager dpMgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
	    		ComponentName adminName = new ComponentName(SettingsTabGeneralActivity.this, MyDeviceReceiver.class);

	    		boolean bActive = false;
	    		if(dpMgr != null) {
	            	bActive = dpMgr.isAdminActive(adminName);
	            	pref.setChecked(bActive);
	            	return;
	    		}
        	}
        	pref.setChecked(false);
        }
    }



    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}
	/**
	 * Counts volume presses since the last onResume, which resets pressCount, and stores up as
	 * true and down as false. On the seventh press the whole input is compared with
	 * secretKeySequence. Once seven volume presses are counted, every key returns false here
	 * without reaching super.onKeyDown until the next onResume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(pressCount >= secretKeySequence.length) return false;
		boolean is_sequence_on = false;
		// The non-short-circuit | gives the same result as || here, because both sides are plain
		// comparisons.
		boolean is_changed = (keyCode == KeyEvent.KEYCODE_VOLUME_UP) | (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
		if(is_changed) {
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				enteredKeys[pressCount] = true;
			} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				enteredKeys[pressCount] = false;
			}
			// Only the last slot triggers the check. For example, up, down, up, up, down, down, up
			// matches; any other seven presses leave is_sequence_on false, and no new attempt is
			// possible until onResume.
			if(pressCount == secretKeySequence.length - 1) {
				is_sequence_on = true;
				for(int i = 0; i < secretKeySequence.length; i++) {
					// The && only stops the flag from being reassigned; the loop always scans all
					// seven entries.
					if(enteredKeys[i] != secretKeySequence[i] && is_sequence_on) is_sequence_on = false;
				}
			}
			pressCount++;
		}

		if(is_sequence_on) {
			LockLogger.logWithCaller(Log.ERROR, "Spceical MODE!!!!!!!!!!");
			SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
			String myUUID = prefs.getString("uuid", null);
			// The uuid is created once with an "ulock-" prefix and stored, so the dialog and
			// certifyOverNetwork use the same key on every later attempt.
			if(myUUID == null) {
				myUUID = "ulock-" + UUID.randomUUID().toString();
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putString("uuid", myUUID);
				editPrefs.commit();
			}

			LockLogger.logWithCaller(Log.ERROR, "Spceical MODE your key:" + myUUID);

			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Entrance of special settings mode");
			String message = "It is needed to regster your key to enter this special settings mode for special purposes (emergency case).\n";
				message += "Your Key (ramdomly unique):\n\n";
			message += myUUID;
			message += "\n\n";
				message += "If you need to enter this mode, please contact the developer with this key.\n";
				message += "Do you want to network certification to enter the mode?";
			ad.setMessage(message);
			ad.setPositiveButton("Yes",
		            new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int index) {
			            	// Certification starts only when the user confirms; Cancel and back
			            	// simply close the dialog.
			            	certifyOverNetwork();
			            }
		            });
			ad.setNegativeButton("Cancel",
		               new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int index) {
			               }
		               });
			ad.setCancelable(true);
			AlertDialog dialog = ad.create();
			dialog.show();

			//Show My Statistics
		    int installedDays = prefs.getInt("the_first_installation_day", 0);

			// Days in use are today's UTC Julian day minus the stored first-install day. For
			// example, 10 days with 25 locks shows a rate of 2.5 per day.
			int currentDay = Time.getJulianDay(new Date().getTime(), 0);
			int numberInstallDays = currentDay - installedDays;
			int numberOfLocks = prefs.getInt("lock_counter", 0);
			int numberOfUnlocks = prefs.getInt("unlock_counter", 0);
			int numberOfAppLocks = prefs.getInt("app_lock_counter", 0);
			String content = getString(R.string.statistics_content1, numberInstallDays, numberOfLocks, numberOfUnlocks, numberOfAppLocks);
			// Per-day rates are added only after at least one full day, so the first day never
			// divides by zero days. String.format uses the default locale's decimal mark.
			if(numberInstallDays > 0) {
				content += getString(R.string.statistics_content2, String.format("%.1f", ((float)numberOfLocks / (float)numberInstallDays)), String.format("%.1f", ((float)numberOfUnlocks / (float)numberInstallDays)), String.format("%.1f", ((float)numberOfAppLocks / (float)numberInstallDays)));
			}
		    content += "\n\n\nMODEL: " + Build.MODEL + getString(R.string.statistics_content3);

			// This statistics dialog is shown after the special-mode dialog and therefore appears
			// on top of it.
			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			builder.setTitle(R.string.statistics_title);
			builder.setMessage(content);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
				}
			});
			builder.setCancelable(true);
			AlertDialog statisticsDialog = builder.create();
			statisticsDialog.show();
		}
		// The key event still reaches the superclass, so volume presses keep their normal effect
		// while they are counted.
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onPause() {
        // Unregistering here means preference writes made while this tab is hidden, for example by
        // onActivityResult or other screens, do not run the change handlers.
        super.onPause();
		getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
		// System.gc() is only a request; the runtime may ignore it.
		System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

    	SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
    	// A new visit always starts the secret key sequence from the first press.
    	pressCount = 0;
		if(prefs.getBoolean("change_to_english", false)) {
	        //言語設定(多言語対応のため)
			Locale locale;
			locale = Locale.ENGLISH;
		    Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config,
	             getBaseContext().getResources().getDisplayMetrics());
	    }

		// The service checkbox title is recolored to a fixed blue on every resume.
		CheckBoxPreference pref = (CheckBoxPreference)findPreference("service_start_pre");

        SpannableString spanText = new SpannableString(pref.getTitle());      // 取得したテキストを設定
        spanText.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 0, 200)), 0, spanText.length(), 0);   // 文字色を設定
        pref.setTitle(spanText);

        boolean isServiceStart = prefs.getBoolean("service_start_pre", false);
        pref.setChecked(isServiceStart);

        // pref now holds the screen_lock_start checkbox, and the tab logic below enables or
        // disables it through this variable.
        pref = (CheckBoxPreference)findPreference("screen_lock_start");
        boolean isScreenLockStart = prefs.getBoolean("screen_lock_start", false);
        pref.setChecked(isScreenLockStart);
        CheckBoxPreference appLockPref = (CheckBoxPreference)findPreference("app_lock_start");
        boolean isAppLockStart = prefs.getBoolean("app_lock_start", false);
        appLockPref.setChecked(isAppLockStart);
        CheckBoxPreference kidsLockPref = (CheckBoxPreference)findPreference("kids_lock_start");
        boolean isKidsServiceStart = prefs.getBoolean("kids_lock_start", false);
        kidsLockPref.setChecked(isKidsServiceStart);


        // Tab 1 follows screen_lock_start, tab 2 follows app_lock_start and tab 3 follows
        // kids_lock_start. With the service off, all three are hidden and disabled. With kids mode
        // on, only tab 3 shows and the other two checkboxes are locked. Otherwise tabs 1 and 2
        // follow their flags and tab 3 is hidden.
        TabHost host = ((TabActivity)getParent()).getTabHost();
        if(isServiceStart){
        	if(isKidsServiceStart) {
	            pref.setEnabled(false);
	            appLockPref.setEnabled(false);
	            kidsLockPref.setEnabled(true);
				host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
				host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
        	} else {
	            pref.setEnabled(true);
	            appLockPref.setEnabled(true);
	            kidsLockPref.setEnabled(true);
				host.getTabWidget().getChildTabViewAt(1).setVisibility(isScreenLockStart?View.VISIBLE:View.GONE);
				host.getTabWidget().getChildTabViewAt(2).setVisibility(isAppLockStart?View.VISIBLE:View.GONE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
        	}
        }else{
        	pref.setEnabled(false);
        	appLockPref.setEnabled(false);
        	kidsLockPref.setEnabled(false);
			host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
        }

		// The device-admin checkbox is set from the policy manager's live state rather than from
		// the stored boolean, so an admin removed in system settings shows as unchecked here.
		CheckBoxPreference pref2 = (CheckBoxPreference)findPreference("device_adminstrator");
		DevicePolicyManager dpMgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		ComponentName adminName = new ComponentName(SettingsTabGeneralActivity.this, MyDeviceReceiver.class);
		boolean bActive = false;
		if(dpMgr != null) {
        	bActive = dpMgr.isAdminActive(adminName);
		}

        pref2.setChecked(bActive);

    	Preference statusbar_change = findPreference("statusbar_icon_change");
        statusbar_change.setOnPreferenceClickListener(new StatusbarIconClickListener(SettingsTabGeneralActivity.this));


    	// The checkbox shows the inverse of agreed_analystics, which defaults to true, so it is
    	// unchecked until analytics have been declined.
    	pref = (CheckBoxPreference)findPreference("disconnect_analystics");
    	if(pref != null) {
    		pref.setChecked(!prefs.getBoolean("agreed_analystics", true));
    	}

        pref = (CheckBoxPreference)findPreference("change_to_english");
        pref.setChecked(prefs.getBoolean("change_to_english", false));
    	Locale.getDefault();
        // Any suppression left over from a previous visit is cleared, so the next real language
        // toggle shows its dialog.
        suppressLanguageDialog = false;

        Preference tutorial = findPreference("tutorial");
        tutorial.setOnPreferenceClickListener(new TutorialClickListener());

        Preference terms = findPreference("terms_and_conditions");
        terms.setOnPreferenceClickListener(new TermsClickListener());

        Preference used_license = findPreference("used_license");
        used_license.setOnPreferenceClickListener(new UsedLicenseClickListener());

		if(isFirstInstall) {
			isFirstInstall = false;
		}
        Preference uninstall_info = findPreference("intent_info");
        uninstall_info.setOnPreferenceClickListener(new IntentInfoClickListener(SettingsTabGeneralActivity.this));

        Preference uninstall = findPreference("uninstall");
        SpannableString pinstallText = new SpannableString(uninstall.getTitle());      // 取得したテキストを設定
        pinstallText.setSpan(new ForegroundColorSpan(Color.argb(255, 0, 100, 0)), 0, pinstallText.length(), 0);   // 文字色を設定
        uninstall.setTitle(pinstallText);
        uninstall.setOnPreferenceClickListener(new UninstallClickListener());

        Preference shareapp = findPreference("share");
        shareapp.setOnPreferenceClickListener(new ShareClickListener());

        Preference version = findPreference("about");
        version.setOnPreferenceClickListener(new AboutClickListener());

        // Registered only after all the setChecked calls above, because those calls write the
        // preferences and would otherwise run the change handlers during this sync.
        getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// The call is made only while ads are not removed; its return value is not used here.
		if(!prefs.getBoolean("remove_ad", false)) {
			AdIntervalChecker.isAdIntervalPassed(getApplicationContext());
	    }

		// Permission checks run on every resume until each is granted, in this order: read
		// storage, then write storage on API 23 and up, then do-not-disturb policy access. Each
		// missing grant opens its own screen, and the launch uses the application context, so
		// NEW_TASK is added.
		if ( ContextCompat.checkSelfPermission(SettingsTabGeneralActivity.this, "android.permission.READ_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED) {
			Class<?> selectedActivity = RequestPermissionsActivity.class;

			Intent intent = new Intent();
			intent.setClass(activityContext.getApplicationContext(), selectedActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(intent);
    	} else if(Build.VERSION.SDK_INT >= 23) {
    		if ( ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED) {
    			Class<?> selectedActivity = RequestStoragePermissionActivity.class;
    			// Its boolean result is not used; the permission request itself happens in the
    			// started activity.
    			shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
    			Intent intent = new Intent();
    			intent.setAction(Intent.ACTION_MAIN);
    			intent.setClass(activityContext.getApplicationContext(), selectedActivity);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
    					| Intent.FLAG_ACTIVITY_CLEAR_TASK
    					);
    			startActivity(intent);
    		} else {
    			NotificationManager nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    			// isNotificationPolicyAccessGranted exists only from API 23, which this branch
    			// already guarantees; when access is missing, a centered toast explains why the
    			// system settings screen opens.
    			if(Build.VERSION.SDK_INT >= 23 && !nManager.isNotificationPolicyAccessGranted()) { //API23 => M Support
	    			Intent intent2 = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
	    			Context context = getApplicationContext();
	    			Toast toast = Toast.makeText(context, "Set the permission for this app.", Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	    			startActivity(intent2);
    			}
    		}
		}
	}

    /**
     * Shows a local asset page in a WebView inside a dialog titled with the app name and its
     * version. Locale.JAPAN means exactly ja_JP, so Japanese without that country falls back to
     * the English page.
     */
    private class AboutClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			WebView view = new WebView(activityContext);
            Locale locale = Locale.getDefault();
            String url = "file:///android_asset/about_this_app_en.html";
            if(locale.equals(Locale.JAPAN)) {
                url = "file:///android_asset/about_this_app_jp.html";
            }
            view.loadUrl(url);
            // Only pages loaded over TLS trigger this callback. The user decides whether the load
            // goes on, and pressing back on the prompt cancels the load as "no" does.
            view.setWebViewClient(new WebViewClient() {
                @Override @TargetApi(Build.VERSION_CODES.FROYO)
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(activityContext);
                    ad.setMessage("Is it OK to open this page?");
                    ad.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.proceed(); // 許可
                        } // onClick
                    });
                    ad.setNegativeButton("no", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.cancel(); // 拒否
                        } // onClick
                    });
                    ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(event.getAction() == KeyEvent.ACTION_UP) {
	                            if(keyCode == KeyEvent.KEYCODE_BACK) {
	                            	handler.cancel();
                                    dialog.dismiss();
	                                return true;
	                            }
							}
							return false;
						}
					});
                    ad.create().show();

                } // onReceivedSslError()
            });

            // The version name shown in the title is read from this package's PackageInfo.
            PackageInfo info = null;
			try {
				info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			String version = info.versionName;
			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			builder.setTitle(getString(R.string.app_name_main)+"\nver."+version);
			builder.setView(view);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			AlertDialog adDialog = builder.create();
			adDialog.show();

			return true;
		}
	}

	/**
	 * Static, so it holds no implicit reference to the activity; the activity is reached only
	 * through the WeakReference. Apart from that and its own title, it matches
	 * AboutClickListener's WebView and SSL-prompt handling.
	 */
	private static class IntentInfoClickListener implements OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		IntentInfoClickListener(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference arg0) {
			WebView view = new WebView(activityRef.get());
            Locale locale = Locale.getDefault();
            String url = "file:///android_asset/intent_info_en.html";
            if(locale.equals(Locale.JAPAN)) {
            	url = "file:///android_asset/intent_info_jp.html";
            }
            view.loadUrl(url);
            view.setWebViewClient(new WebViewClient() {
                @SuppressWarnings("target")
                @TargetApi(Build.VERSION_CODES.FROYO)
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error ) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(activityRef.get());
                    ad.setMessage("Is it OK to open this page?");
                    ad.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.proceed(); // 許可
                        } // onClick
                    });
                    ad.setNegativeButton("no", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            handler.cancel(); // 拒否
                        } // onClick
                    });
                    ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if(event.getAction() == KeyEvent.ACTION_UP) {
	                            if(keyCode == KeyEvent.KEYCODE_BACK) {
	                            	handler.cancel();
                                    dialog.dismiss();
	                                return true;
	                            }
							}
							return false;
						}
					});
                    ad.create().show();

                } // onReceivedSslError()
            });

            PackageInfo info = null;
			try {
				info = activityRef.get().getPackageManager().getPackageInfo(activityRef.get().getPackageName(), PackageManager.GET_META_DATA);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
			// The version is read, but the title uses intent_info_title instead.
			String version = info.versionName;
			AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
			builder.setTitle(activityRef.get().getString(R.string.intent_info_title));
			builder.setView(view);
			builder.setPositiveButton(activityRef.get().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setCancelable(true);
			AlertDialog adDialog = builder.create();
			adDialog.show();
			return true;
		}
	}

	/**
	 * Asks for confirmation without allowing back to dismiss it. Yes sends the
	 * uninstall_notification action to MainService, removes device admin, opens the system
	 * uninstall screen for this package, runs computeInstallDays and finishes. The neutral button
	 * opens a mail composer for a reason instead.
	 */
	private class UninstallClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			AlertDialog ad = new AlertDialog
		            .Builder(activityContext)
		            .setMessage(R.string.settings_uninstall_question)
		            .setCancelable(false) // 戻るボタンの無効化
		            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		            	@TargetApi(Build.VERSION_CODES.HONEYCOMB) public void onClick(DialogInterface dialog, int which) {
			                dialog.cancel();
			                	Intent intent = new Intent(getApplicationContext(), MainService.class);
			                	intent.setAction("com.lansator.unitylock.lockcontroller.MainService.uninstall_notification");
			                	// From Android O a background-capable start must use
			                	// startForegroundService, and below O that method does not exist,
			                	// hence the version split; the same pattern recurs for every
			                	// MainService action below.
			                	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
			                	else startForegroundService(intent);

							DevicePolicyManager dpMgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
							ComponentName adminName = new ComponentName(getApplicationContext(), MyDeviceReceiver.class);
				            // Android blocks uninstalling a package while it is an active device
				            // admin, so admin rights are dropped before ACTION_DELETE is launched.
				            dpMgr.removeActiveAdmin(adminName);
		        			Toast.makeText(getApplicationContext(), R.string.settings_uninstall_dv_admin_unregistered, Toast.LENGTH_LONG).show();
			            	Uri uri = Uri.fromParts("package", activityContext.getPackageName(), null);
			                Intent i = new Intent(Intent.ACTION_DELETE, uri);
			                startActivity(i);
							computeInstallDays();
	                        finish();
		            }})
		            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		            	// 「いいえ」ボタンに対する処理
		            	public void onClick(DialogInterface dialog, int which) {
		            		dialog.cancel();
		            }})
			        .setNeutralButton(R.string.uninstall_reason_send, new DialogInterface.OnClickListener() {
		            	// 「理由を送信」ボタンに対する処理
		            	public void onClick(DialogInterface dialog, int which) {
		            		dialog.cancel();
			                Intent i = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			                i.setData(Uri.parse("mailto:developer@mail.example"));
			                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "[UnityLock] Uninstall Reason");
			                i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.uninstall_reason_mail));
			                // The shared flag on SettingsTabControllerActivity is set before
			                // control passes to the mail app; the same flag is set before each
			                // other external screen is opened.
			                SettingsTabControllerActivity.returnedFromChild = true;
			                startActivity(i);
		            }})
		            .create();
			ad.show();
			// button3 is the dialog's neutral button, and its view exists only after show(). Its
			// text is reduced to size 10.
			Button button3 = (Button)ad.findViewById(android.R.id.button3);
			button3.setTextSize(10);

			return true;
		}
	}

	private class ShareClickListener implements OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference arg0) {
	        // Sends the localized share text followed by a link to the app's listing as plain text
	        // through ACTION_SEND.
	        String shareText = getString(R.string.share_this_app);
	         Intent intent = new Intent();
	         intent.setAction(Intent.ACTION_SEND);
	         intent.setType("text/plain");
	         intent.putExtra(Intent.EXTRA_TEXT, shareText + "\nhttps://play.google.com/store/apps/details?id=com.lansator.unitylock");
	         startActivity(intent);
			return true;
		}
	}

	private class TutorialClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			// The tutorial layout is inflated with no parent and placed in a cancelable dialog
			// with a single OK button.
			LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
			View layout = inflater.inflate( R.layout.tutorial, null );
			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			builder.setTitle(getString(R.string.tutorial_title))
                   .setView(layout)
                   .setCancelable(true)
                   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {
		            	   dialog.dismiss();
                   		}
                   });
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
	}

	/**
	 * Starts MainService with the start_service action only when the_first_day in the default
	 * shared preferences is unset (0) or equals today's UTC Julian day; otherwise it only shows a
	 * toast. For example, a stored 2459030 on day 2459030 starts the service, and on 2459031 it
	 * does not. The local named failed is true in the starting case.
	 */
	public void startLockService(Context a) {
		if(a == null) return;

		Intent intent = new Intent(this, MainService.class);

		int prevDate_ = a!=null?PreferenceManager.getDefaultSharedPreferences(a.getApplicationContext()).getInt("the_first_day", 0):0;
		int currentDate_ = Time.getJulianDay(new Date().getTime(), 0);

		Log.i("DATE", "Current=" + currentDate_ + "  Last:" + prevDate_);
		boolean failed = currentDate_ == prevDate_ || (prevDate_ == 0);

		if(failed) {
			intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) a.startService(intent);
			else a.startForegroundService(intent);
		} else {
			Toast.makeText(a.getApplicationContext(), "Service cannot be run!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each key has its own branch; keys with no branch, such as agreed_analystics written by the
	 * disconnect_analystics branch, are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("service_start_pre")){
			// Runs before the on/off handling, and on failure it calls finish(). The remaining
			// steps below still run in that call.
			initServicePrefs(this);

			boolean isServiceStart = sharedPreferences.getBoolean("service_start_pre", false);
			if(isServiceStart){
				CheckBoxPreference pref = (CheckBoxPreference)findPreference("screen_lock_start");
				CheckBoxPreference descriptionPref = (CheckBoxPreference)findPreference("app_lock_start");
				boolean isKidsService = sharedPreferences.getBoolean("kids_lock_start", false);

				// In kids mode only the kids checkbox stays usable and only tab 3 is shown; the
				// service is started and the keyguard disabled as in the screen-lock case.
				if(isKidsService) {
					CheckBoxPreference kidsLockPref = (CheckBoxPreference)findPreference("kids_lock_start");
					kidsLockPref.setEnabled(true);
		            pref.setEnabled(false);
		            descriptionPref.setEnabled(false);
					TabHost host = ((TabActivity)getParent()).getTabHost();
					host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
					host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
					host.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
					updateTabColors();

					startLockService(getApplicationContext());
					LockController.getInstance().disableKeyguard(getApplicationContext());
				} else {
					CheckBoxPreference kidsLockPref = (CheckBoxPreference)findPreference("kids_lock_start");
					kidsLockPref.setEnabled(true);
		            pref.setEnabled(true);
		            descriptionPref.setEnabled(true);


					// The service is started whether or not screen lock is on, but the keyguard is
					// disabled only when it is on.
					boolean isScreenLockStart = sharedPreferences.getBoolean("screen_lock_start", false);
					if(isScreenLockStart) {
							TabHost host = ((TabActivity)getParent()).getTabHost();
							host.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
							host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
							updateTabColors();
							startLockService(getApplicationContext());
							LockController.getInstance().disableKeyguard(getApplicationContext());
							LockLogger.logWithCaller(Log.ERROR, "Start Service!");
					} else {
						TabHost host = ((TabActivity)getParent()).getTabHost();
						host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
						host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
						updateTabColors();

						startLockService(getApplicationContext());
					}
					// Tab 2 follows app_lock_start separately from tab 1; tab 3 is hidden in both
					// cases because kids mode is off on this path.
					boolean isAppLockStart = sharedPreferences.getBoolean("app_lock_start", false);
					if(isAppLockStart) {
						TabHost host = ((TabActivity)getParent()).getTabHost();
						host.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
						host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
						updateTabColors();
					} else {
						TabHost host = ((TabActivity)getParent()).getTabHost();
						host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
						host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
						updateTabColors();
					}
				}
			}else{
				// Turning the service off needs confirmation. No and cancel set the checkbox back
				// to true, which writes the preference and runs this handler again down the start
				// path.
				AlertDialog.Builder b = new AlertDialog.Builder(activityContext);
				b.setTitle(R.string.settings_stop_service_title);
				b.setMessage(R.string.settings_stop_service_question);
				b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						TabHost host = ((TabActivity)getParent()).getTabHost();
						host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
						host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
						host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
						updateTabColors();

						CheckBoxPreference pref = (CheckBoxPreference)findPreference("screen_lock_start");
			            pref.setEnabled(false);
						pref = (CheckBoxPreference)findPreference("app_lock_start");
						pref.setEnabled(false);
						CheckBoxPreference kidsLockPref = (CheckBoxPreference)findPreference("kids_lock_start");
						kidsLockPref.setEnabled(false);

						// Tear-down order: stop the lock, broadcast the stop action, clear the
						// home, boot and unlock-history preferences, return BootHomeActivity to
						// its manifest enabled state without killing the app, close the background
						// screen lock, then finish this tab.
						LockController.getInstance().stopLock();
						Intent intent = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
						sendBroadcast(intent);
						SharedPreferences.Editor editPrefs = AppConfig.getPrefs(activityContext).edit();
						editPrefs.putBoolean("set_boot_lock_home", false);
						editPrefs.putString("lock_semi_default_home", "");
						// Storing a null string is the same as removing the key in
						// SharedPreferences.Editor.
						editPrefs.putString("app_unlock_history_list", null);
						editPrefs.commit();
						activityContext.getPackageManager().setComponentEnabledSetting(
								new ComponentName(activityContext,
										BootHomeActivity.class),
										PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
										PackageManager.DONT_KILL_APP
										);
						//キーロックで使用しているロックも解除
						BackGroundScreenLockActivity.closeLock();

						finish();
						LockLogger.logWithCaller(Log.ERROR, "Stop Service!");
					}
				});
				b.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						CheckBoxPreference pref = (CheckBoxPreference)findPreference("service_start_pre");
						pref.setChecked(true);
						dialog.dismiss();
					}
				});
				b.setCancelable(true);
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						CheckBoxPreference pref = (CheckBoxPreference)findPreference("service_start_pre");
						pref.setChecked(true);
					}
				});
				AlertDialog dialog = b.create();
				dialog.show();
			}
		} else if(key.equals("lock_screen_type")) { //ロックパターンの種類を変更したとき
			// Updates the red summary in the same way onCreate does, then checks whether the
			// chosen method already has a stored credential. If it does not, setup starts with
			// request code 111 (pattern) or 112 (PIN), and onActivityResult reverts the type when
			// that setup does not return OK. For example, switching to "1" with no PIN stored
			// opens ChooseLockPin.
			String lockType = sharedPreferences.getString("lock_screen_type", "0");

	        String[] listTitles = getResources().getStringArray(R.array.entries_list_lock_type);
	        String[] listValues = getResources().getStringArray(R.array.entryvalues_list_lock_type);

	        String selectedTitle = "";

	        for(int i = 0; i < listTitles.length; i++) {
	        	if(lockType.equals(listValues[i])) {
	        		selectedTitle = listTitles[i];
	        	}
	        } //for

	    	Spannable pattern_pin_string;
	        Preference clearpattern = findPreference("set_pattern_pin");
	    	ListPreference keylist = (ListPreference)findPreference("lock_screen_type");
	    	pattern_pin_string = new SpannableString(selectedTitle);
	        pattern_pin_string.setSpan(new ForegroundColorSpan(Color.RED), 0, pattern_pin_string.length(), 0);
	        keylist.setSummary(pattern_pin_string);

			// Starts as true, so a lock type other than "0" or "1" never launches setup.
			boolean keyguard_enabled = true;
			if(lockType.equals("0")) {
				keyguard_enabled = new PatternLockGuard(this).getPatternLock().isPatternSet();
			    clearpattern.setTitle(R.string.set_pattern);
			    clearpattern.setOnPreferenceClickListener(
					new PatternClickListener());
			} else if (lockType.equals("1")) {
				keyguard_enabled = new PinLockGuard(this).getPinLock().isPinSet();
			    clearpattern.setTitle(R.string.set_pin);
			    clearpattern.setOnPreferenceClickListener(
					new PinClickListener());
			}

		    // from_start_service is passed in addition to confirm_credentials; the request code
		    // tells onActivityResult which method to fall back from.
		    if(!keyguard_enabled) {
				Intent intent = new Intent();
				int just_set_method = 0;
				if(lockType.equals("0")) {
					intent.setClass(activityContext.getApplicationContext(), ChooseLockPattern.class);
					intent.putExtra("key_lock_method", "pattern");
					just_set_method = 111;
				} else if(lockType.equals("1")) {
					intent.setClass(activityContext.getApplicationContext(), ChooseLockPin.class);
					intent.putExtra("key_lock_method", "pin");
					just_set_method = 112;
				} else {
					return;
				}
				intent.putExtra("confirm_credentials", true);
				intent.putExtra("from_start_service", true);
				startActivityForResult(intent, just_set_method);
		    }
        }  else if(key.equals("screen_lock_start")){
			// Enabling shows tab 1, hides tab 3, warns about the key-lock conflict on API 14 and
			// up, starts the service and disables the keyguard. Disabling hides the tab, stops the
			// lock and repeats the home-component and background-lock cleanup that the service-off
			// path uses.
			if(sharedPreferences.getBoolean(key, false)){
				TabHost host = ((TabActivity)getParent()).getTabHost();
				host.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
				updateTabColors();

				if(Build.VERSION.SDK_INT >= 14) {
					//キーロック表示と、選択式コントロールパターンの関係について
					Toast.makeText(getApplicationContext(), getString(R.string.lockpattern_notice_conflict), Toast.LENGTH_LONG).show();
				}

				startLockService(getApplicationContext());
				LockController.getInstance().disableKeyguard(getApplicationContext());
				LockLogger.logWithCaller(Log.ERROR, "Start Service!");
			}else{
				TabHost host = ((TabActivity)getParent()).getTabHost();
				host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
				updateTabColors();

				LockController.getInstance().stopLock();

				// The unlock history is kept here; only the home-related preferences are cleared.
				SharedPreferences.Editor editPrefs = sharedPreferences.edit();
				editPrefs.putBoolean("set_boot_lock_home", false);
				editPrefs.putString("lock_semi_default_home", "");
				editPrefs.commit();
				activityContext.getPackageManager().setComponentEnabledSetting(
						new ComponentName(activityContext,
								BootHomeActivity.class),
								PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
								PackageManager.DONT_KILL_APP
								);
				//キーロックで使用しているロックも解除
				BackGroundScreenLockActivity.closeLock();
				LockLogger.logWithCaller(Log.ERROR, "Stop Service!");
			}
		} else if(key.equals("app_lock_start")){
			// App lock only sends start or stop detection actions to MainService. Turning it off
			// also clears the stored unlock history.
			if(sharedPreferences.getBoolean(key, false)){
				TabHost host = ((TabActivity)getParent()).getTabHost();
				host.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
				updateTabColors();

				Intent intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
				else startForegroundService(intent);
			}else{
				TabHost host = ((TabActivity)getParent()).getTabHost();
				host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
				updateTabColors();

				//ロック履歴消去
				SharedPreferences.Editor editPrefs = sharedPreferences.edit();
				editPrefs.putString("app_unlock_history_list", null);
				editPrefs.commit();

				Intent intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
				else startForegroundService(intent);
			}
		} else if(key.equals("kids_lock_start")) {
			// Kids mode is exclusive: the screen and app lock checkboxes are disabled, only tab 3
			// is shown, kids detection starts and app lock detection is stopped.
			if(sharedPreferences.getBoolean(key, false)){
	            CheckBoxPreference pref = (CheckBoxPreference)findPreference("screen_lock_start");
	            pref.setEnabled(false);
	            pref = (CheckBoxPreference)findPreference("app_lock_start");
	            pref.setEnabled(false);

				TabHost host = ((TabActivity)getParent()).getTabHost();
				host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
				host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
				updateTabColors();

				if(Build.VERSION.SDK_INT >= 14) {
					//キーロック表示と、選択式コントロールパターンの関係について
					Toast.makeText(getApplicationContext(), getString(R.string.lockpattern_notice_conflict), Toast.LENGTH_LONG).show();
				}

				Intent intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
				else startForegroundService(intent);

				intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
				else startForegroundService(intent);

			} else {
				// Leaving kids mode re-enables the keyguard first, then rebuilds tabs 1 and 2 from
				// their own flags and resumes app lock detection only when app_lock_start is still
				// set.
				KidsLockManager.getInstance().enableKeyguard();

				CheckBoxPreference pref = (CheckBoxPreference)findPreference("screen_lock_start");
	            pref.setEnabled(true);
	            pref = (CheckBoxPreference)findPreference("app_lock_start");
	            pref.setEnabled(true);

				TabHost host = ((TabActivity)getParent()).getTabHost();
				if(sharedPreferences.getBoolean("screen_lock_start", false)) {
					host.getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
				} else {
					host.getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
				}
				if(sharedPreferences.getBoolean("app_lock_start", false)) {
					host.getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
				} else {
					host.getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
				}
				host.getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
				updateTabColors();

				Intent intent = new Intent(this, MainService.class);
				intent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_stop_detection");
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
				else startForegroundService(intent);

				if(sharedPreferences.getBoolean("app_lock_start", false)) {
		            intent = new Intent(this, MainService.class);
		            intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
		            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) startService(intent);
					else startForegroundService(intent);
				}
			}
		} else if(key.equals("device_adminstrator")) {
			DevicePolicyManager dpMgr = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
			ComponentName adminName = new ComponentName(SettingsTabGeneralActivity.this, MyDeviceReceiver.class);

			// Without a policy manager the checkbox is forced off; that write runs this handler
			// again, which reaches this same return.
			if(dpMgr == null) {
				CheckBoxPreference pref = (CheckBoxPreference)findPreference("device_adminstrator");
				pref.setChecked(false);
				return;
			}

			// Checking only asks the system when admin is not yet active: the explanation dialog
			// leads to ACTION_ADD_DEVICE_ADMIN with request code 120, and cancelling the
			// explanation unchecks the box. Unchecking removes admin only when it is active.
			if(sharedPreferences.getBoolean(key, false)) {
				if(!dpMgr.isAdminActive(adminName)) {
					AlertDialog.Builder b = new AlertDialog.Builder(SettingsTabGeneralActivity.this);
					b.setTitle(getString(R.string.device_admin_notice_title));
					b.setMessage(getString(R.string.device_admin_notice_message));
	    			AlertDialog adps = b.create();
	        		adps.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        			public void onCancel(DialogInterface dialog) {
					        dialog.dismiss();
	        				CheckBoxPreference pref = (CheckBoxPreference)findPreference("device_adminstrator");
	        				pref.setChecked(false);
	        			}
	        		});

	        		adps.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	    					Intent addDeviceAdminActivity = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	    					addDeviceAdminActivity.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
	                					adminName);
	    					addDeviceAdminActivity.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
	    							"This administrator permission is needed for increasing security level of this application.");
	                    	SettingsTabControllerActivity.returnedFromChild = true;
	    					startActivityForResult(addDeviceAdminActivity, 120);
	        			}
	        		});

	        		adps.show();
				}
			} else {
				if(dpMgr.isAdminActive(adminName)) {
				    dpMgr.removeActiveAdmin(adminName);
				}
			}
		} else if(key.equals("service_statusbar_hide")) {
			// 何もしない
		} else if(key.equals("change_to_english")) {
			boolean isChecked = sharedPreferences.getBoolean(key, false);
			// Cancelling the dialog reverts the checkbox, and that revert runs this handler again;
			// the flag makes that second call clear itself and return without a new dialog. For
			// example, checking, then Cancel, leads to setChecked(false), this early return, and
			// the flag back to false.
			if(suppressLanguageDialog) {
				suppressLanguageDialog = false;
				return;
			}
			AlertDialog.Builder b = new AlertDialog.Builder(activityContext);
			b.setTitle(R.string.change_to_english_title);
			b.setMessage(R.string.change_to_english_question);
			// Yes keeps the stored value, shows a restart message and finishes; the new locale is
			// applied by onCreate and onResume on the next launch.
			b.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	        		CheckBoxPreference pref = (CheckBoxPreference)findPreference("change_to_english");
	        		pref.setEnabled(isChecked);
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.restart_again, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					finish();
				}
			});
			b.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	        		CheckBoxPreference pref = (CheckBoxPreference)findPreference("change_to_english");
	        		suppressLanguageDialog = true;
					pref.setChecked(!isChecked);
			        dialog.dismiss();
				}
			});
    		b.setCancelable(true);
    		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				CheckBoxPreference pref = (CheckBoxPreference)findPreference("change_to_english");
    				suppressLanguageDialog = true;
					pref.setChecked(!isChecked);
    			}
    		});
    		AlertDialog dialog = b.create();
			dialog.show();
        } else if(key.equals("disconnect_analystics")) {
			// The checkbox is stored as the inverse agreed_analystics flag, which onResume and
			// computeInstallDays read.
			boolean isChecked = sharedPreferences.getBoolean(key, false);
        	SharedPreferences.Editor editPrefs = sharedPreferences.edit();
        	if(isChecked) {
            	editPrefs.putBoolean("agreed_analystics", false);
        	} else {
            	editPrefs.putBoolean("agreed_analystics", true);
        	}
        	editPrefs.commit();
		} else if(key.equals("remove_ad")) {
        	// Turning ads off restarts the settings UI: restartRequested is set, this tab finishes
        	// and the controller activity is relaunched as a launcher entry with NEW_TASK and
        	// RESET_TASK_IF_NEEDED. Turning the option back off does nothing here.
        	if(sharedPreferences.getBoolean(key, false)) {
        		SettingsTabControllerActivity.restartRequested = true;
				finish();

            	Intent intent = new Intent(Intent.ACTION_MAIN);
            	intent.addCategory(Intent.CATEGORY_LAUNCHER);
            	intent.setClassName("com.lansator.unitylock", "com.lansator.unitylock.settings.SettingsTabControllerActivity");
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            	SettingsTabControllerActivity.returnedFromChild = true;
            	startActivity(intent);
				Toast.makeText(getApplicationContext(), R.string.remove_ad_activated, Toast.LENGTH_LONG).show();
        		return;
        	}
		}
	}



	/**
	 * Static like IntentInfoClickListener and holds the activity weakly. It opens the status bar
	 * icon dialog activity at the root of a cleared new task.
	 */
	private static class StatusbarIconClickListener implements OnPreferenceClickListener {
		private WeakReference<Activity> activityRef;

		StatusbarIconClickListener(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}

	    @Override
		public boolean onPreferenceClick(Preference preference) {
		    Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.setClass(activityRef.get().getApplicationContext(), StatusbarIconChangeDialogActivity.class);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );
	    	SettingsTabControllerActivity.returnedFromChild = true;

		    activityRef.get().startActivity(intent);

			return true;
		}
	}

	private class UsedLicenseClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			// Copies the raw resource one byte at a time into memory and decodes it with the
			// platform default charset through ByteArrayOutputStream.toString. Web addresses
			// become clickable because Linkify marks them and LinkMovementMethod handles touches.
			InputStream in = getResources().openRawResource(R.raw.used_lisence);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int i;
			try {
				while((i = in.read()) != -1) {
				    out.write(i);
				}
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			LayoutInflater inflater = LayoutInflater.from(activityContext.getApplicationContext());
			View layout = inflater.inflate(R.layout.used_lisence, null);
			TextView textView = (TextView)layout.findViewById(R.id.used_lisence);
			SpannableString ss = new SpannableString(out.toString());
		    Linkify.addLinks(ss, Linkify.WEB_URLS);
		    textView.setText(ss);
		    textView.setMovementMethod(LinkMovementMethod.getInstance());
			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			builder.setTitle(R.string.used_license_title);
			builder.setView(layout);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}

	}

	private class TermsClickListener implements OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference arg0) {

			// Like the About page, only the exact ja_JP locale gets the Japanese text; every other
			// locale reads the English file.
			Locale locale = Locale.getDefault();
			InputStream inJAPAN = null;
			if(locale.equals(Locale.JAPAN)) {
				inJAPAN = getResources().openRawResource(R.raw.terms_and_conditions_jp);
			} else {
				inJAPAN = getResources().openRawResource(R.raw.terms_and_conditions_en);
			}

			BufferedReader br = null;
			try {
				// Both files are decoded as MS932, a Windows variant of Shift_JIS. If that charset
				// were unsupported, br would stay null and the dialog would show empty text.
				br = new BufferedReader(new InputStreamReader(inJAPAN, "MS932"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			StringBuilder sbJAPAN = new StringBuilder();
			try {
				if(br != null) {
					// readLine drops line endings, so each line is re-terminated with "\n" before
					// the text is linkified and shown.
					for ( String line = null; (line = br.readLine()) != null; ) {
				        sbJAPAN.append( line );
				        sbJAPAN.append("\n");
				      }
					inJAPAN.close();
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			LayoutInflater inflater = LayoutInflater.from(activityContext.getApplicationContext());
			View layout = inflater.inflate(R.layout.terms_and_conditions, null);
			TextView textView = (TextView)layout.findViewById(R.id.textview_terms_and_conditions);

			SpannableString ss = new SpannableString(sbJAPAN.toString());
		    Linkify.addLinks(ss, Linkify.WEB_URLS);
		    textView.setText(ss);
		    textView.setMovementMethod(LinkMovementMethod.getInstance());

			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			builder.setTitle(R.string.terms_and_conditions_title);
			builder.setView(layout);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();

			return true;
		}
	}
}
