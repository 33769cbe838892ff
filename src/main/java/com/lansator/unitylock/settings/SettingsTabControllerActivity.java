/*
 * Runs a four-tab settings screen (general, screen lock, app lock, kids lock) whose content is
 * hidden until the user confirms a pattern or PIN, and drives MainService from preference flags.
 * onCreate applies the locale, records version changes, builds the tabs and registers a screen-off
 * receiver. Each onResume recomputes which tabs are visible, sends service actions, then shows the
 * terms dialog or runs checkLockScreen. Confirmation results come back through onActivityResult,
 * which sets unlocked, and onRestart clears unlocked again. The static restartRequested flag links
 * the finish paths to onDestroy, and the first tab change runs a one-time signature and permission
 * check.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundAppLockActivity;
import com.lansator.unitylock.lockcontroller.BackGroundKidsLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.LockLayer;
import com.lansator.unitylock.lockcontroller.KidsLockManager;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SettingsTabControllerActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Set just before finish() when confirmation fails or the lock type is switched; onDestroy
	 * skips hiding the icon and killing the app while it is true, then resets it because a static
	 * value would otherwise carry over to the next instance.
	 */
	static public boolean restartRequested = false;
	/**
	 * Consumed by onRestart: when it is true at restart the unlocked state survives, and onRestart
	 * clears it in every case.
	 */
	static public boolean returnedFromChild = false;
	/**
	 * Set in onCreate when the stored app_version differs from the installed version code;
	 * onResume shows the welcome toast once and clears it.
	 */
	private boolean versionChanged = false;
	private String versionName = null;
	private BroadcastReceiver screenOffReceiver = null;
	/**
	 * Gate for the one-time check in onTabChanged; it becomes true only after the signature and
	 * permission checks pass, since every failure path finishes the activity first.
	 */
	private boolean permissionsChecked = false;
	/**
	 * Keeps the applock_start_detection action to at most one send per activity instance, while
	 * other service actions may repeat on every resume.
	 */
	private boolean applockDetectionPending = true;
	/**
	 * Decides in onResume whether the TabHost is shown; it becomes true through a RESULT_OK in
	 * onActivityResult or through settings_confirm_lock_disable when kids lock is off.
	 */
	private boolean unlocked = false;

	/**
	 * Selects the guard by lock_screen_type: "0" means pattern and "1" means PIN, and any other
	 * value leaves the screen locked with no prompt. When the guard returns false, the matching
	 * Choose activity is started with confirm_credentials under request code 200. The 100 passed
	 * to the guard matches the case 100 branch of onActivityResult.
	 */
	private void checkLockScreen(){
		if(!unlocked){
			boolean isConfirmed = false;
			String lockScreen = AppConfig.getPrefs(getApplicationContext()).getString("lock_screen_type", "0");
			if(lockScreen.equals("0")){
				PatternLockGuard pattern = new PatternLockGuard(this);
				isConfirmed = pattern.requestConfirmIfPatternMode(100, null, null);
				if(isConfirmed == false){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ChooseLockPattern.class);
					intent.putExtra("key_lock_method", "pattern");
					intent.putExtra("confirm_credentials",true);
					intent.putExtra("from_start_service", true);
					startActivityForResult(intent, 200);
				}
			}else if(lockScreen.equals("1")){
				PinLockGuard pin = new PinLockGuard(this);
				isConfirmed = pin.requestConfirmIfPinMode(100, null, null);
				if(isConfirmed == false){
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ChooseLockPin.class);
					intent.putExtra("key_lock_method", "pin");
					intent.putExtra("confirm_credentials",true);
					intent.putExtra("from_start_service", true);
					startActivityForResult(intent, 200);
				}
			}
		}else{
			// Once unlocked, the splash bitmap is released at once and its layout is hidden 1000
			// ms later, posted on that same view.
			ImageView view = (ImageView) findViewById(R.id.splash_image);
			view.setImageBitmap(null);
			final LinearLayout linearlayout = (LinearLayout)findViewById(R.id.linear_splash);
			linearlayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					linearlayout.setVisibility(View.GONE);
				}
			}, 1000);
		}
	}

	// Always false, so the license branch in onTabChanged is never taken
	private boolean isLicensed(String packageName){
		return false;
	}
	
	private final int tabTextColor = Color.rgb(102, 102, 102);
	
	/**
	 * Enabled tabs get a gray background with white text and disabled tabs a white background with
	 * light gray text, then the current tab is repainted blue. It runs after the tabs are built,
	 * on every tab change and on every resume, because onResume changes tab visibility.
	 */
	public void updateTabColors(){
		TabHost tabHost = getTabHost();
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View tab = tabHost.getTabWidget().getChildAt(i);
			if(tab.isEnabled()){
				tab.setBackgroundColor(Color.GRAY);
				TextView tv = (TextView) tab.findViewById(android.R.id.title);
				tv.setTextColor(Color.WHITE);
			}else{
				tab.setBackgroundColor(Color.WHITE);
				TextView tv = (TextView) tab.findViewById(android.R.id.title);
				tv.setTextColor(Color.LTGRAY);
			}
			tab.setPadding(15, 15, 15, 15);
		}
		// Styled after the loop so that its blue overrides whatever the loop gave the current tab.
		View currentTab = tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab());
		currentTab.setBackgroundColor(Color.parseColor("#ff3399cc"));
		TextView tv = (TextView) currentTab.findViewById(android.R.id.title);
		tv.setTextColor(Color.WHITE);
		currentTab.setPadding(15, 15, 15, 15);
	}
	
	/**
	 * Both request codes treat RESULT_OK as success. Any other result finishes the activity with
	 * restartRequested set, so onDestroy does not kill the app. Under code 200, result 1001 stores
	 * "1" (PIN) and result 1000 stores "0" (pattern), and the user is asked to start again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) {
	    case 100:
			// フラグを戻している
			if (resultCode == Activity.RESULT_OK) {
				unlocked = true;
			} else {
				restartRequested = true;
				finish();
			}
		    break;
	    case 200:
			// コンフィグ起動時のロック解除
			if (resultCode == Activity.RESULT_OK) {
				unlocked = true;
			} else if (resultCode == 1001) {
				// パターン→PINへ移行
				Context ctx = getApplicationContext();
				// commit() writes synchronously, so the new lock_screen_type is already stored
				// when the next start reads it in checkLockScreen.
				SharedPreferences.Editor editor = AppConfig.getPrefs(ctx).edit();
				editor.putString("lock_screen_type", "1");
				editor.commit();
				Toast toast = Toast.makeText(getApplicationContext(), R.string.restart_again, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				restartRequested = true;
				finish();
			} else if (resultCode == 1000) {
				// PIN→パターンへ移行
				Context ctx = getApplicationContext();
				SharedPreferences.Editor editor = AppConfig.getPrefs(ctx).edit();
				editor.putString("lock_screen_type", "0");
				editor.commit();
				Toast toast = Toast.makeText(getApplicationContext(), R.string.restart_again, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				restartRequested = true;
				finish();
			} else {
				restartRequested = true;
				finish();
			}
		    break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		boolean change_to_english = prefs.getBoolean("change_to_english" , false);
		// The base context's resources are updated before setContentView, so the layouts inflated
		// afterwards resolve English strings.
		if(change_to_english){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		// A custom title must be requested before setContentView; the title layout itself is set
		// later with setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_main);
		ImageView view = (ImageView) findViewById(R.id.splash_image);
		view.setImageResource(R.drawable.start_splash);
		
		// Get Version name and Version code
		PackageInfo pkgInfos = null;
		int currentVersionCode = 0;
		// The version code and name are read from the package's own PackageInfo to detect upgrades
		// and to label the title bar.
		try {
			pkgInfos = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		currentVersionCode = pkgInfos.versionCode;
		versionName = pkgInfos.versionName;

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("package_name", this.getPackageName());
		editor.commit();

		// バージョンの確認
		if (prefs.getInt("app_version", 0) != currentVersionCode) {
			// With no stored app_version the default 0 differs from any real version code, so a
			// first install also sets versionChanged and reaches the first_time_run branch in
			// onResume.
			editor = prefs.edit();
			editor.putInt("app_version", currentVersionCode);
			editor.commit();
			versionChanged = true;
		}

		// The stored app_sign_enc is replaced with this constant whenever it differs. onTabChanged
		// compares against the same constant, decrypted with the package name as key.
		String signature = prefs.getString("app_sign_enc", "");
		String signature_new = "RS/sCpWcLGRX/wqVIIRhGWdtExxig+3XUXCbDG0fCcEHOtiFnYhSo1YV+86hcVrPXBLwqDu51lE3KMXGcc4E77TPhO/HQJplWVDYqpE6FePhPXKsnLI9kMhLaRsszRjDvJY9x5uuvXtZUNiqkToV4+E9cqycsj2QBoV6c5S1+QnXSNnCwvty82Z6ChAoHy444T1yrJyyPZAWnvEAq6ZDD/1yFTXj2fcFVgP7QFcUldtvJkVudmj6+Q3xUHZIheln0FC7am1fojz9oOtlajUSVPCuSMOypoaeJcVAY89FgkY1TVb3+Uzd4nHONxJ5tnJDelAa6XPkDmYnOZQaNN3TaxbH7QnWfuIVYR2jEVMzS56DRVxlRL4kDpj9GNskwD//vCaPDK2e6DVtATfd9NKNGVK66pvyNjd44V9MBrAe2U89ygLHWWxgCmkeO7CXRyvHKAs5p9azfNsSJOG5oqO0uaAFxQpNhu998VVCIOmU848oCzmn1rN827axWbacwZtXDRTupI0w4neOpu4f1dM0TjhW3XA4pseXCbGTbsXvUWWlF8m7KarQQsDncPVfzyvVZnoKECgfLjjhPXKsnLI9kBz0zP0zul1R/XIVNePZ9wVWA/tAVxSV25F6z/ARxgGt/nSxfStWlAiSuz4Pw7sXTa8pIyNuvyv6bbqc0X9uHEcSwpeWQ73pfS/zjoWlbeebVhX7zqFxWs9cEvCoO7nWUWxWQTGTMci0D0WHUlhFkGjICFrbmV97SRBZGYG9rgfUpFYpZtIuo23GuK3/PIahOKB9sBizd+KEYvrbUP4vu90QVdxp5N3b0O637dkSMI2pbMb+drLURVnSDd4ECRyGClinwGMfzdCXGU+w9LJLIiw+MXEH1l9lLxLFummeIADogpciZt0+tV6HtTtKXcmLtAVdS8zsIDfmwVACnZvIMLtySaC4lXJlJuheT8e/Wdc894uyw4bYXpjYSOKe1Gj1SNDLBKyjTa3r3RflSa71WDfg+n7c2URkjb9emGqeNKuG6R+pAlGAV5wUYWao70V7/H2XPw+hIuYg2KlJeekeCSJBjX3d60XUvA05sBMAkr0DeXHb6B8EKa6ktSfhS0yKSroq6zAy6i8fbAQCr9jSGD1y/t4fA0vua7CnzCBFuQgSaV9Wl+XSDYE8+aSCTV6I2z6Sdyktkddo5SCH7Tw58FkStgi528OkHLw7XzZCXra9vzR0XAvtsdb/IZSDqiCFEcGxkgRDQE2zNBimwaB8wrDXqPG5lozkGKZ/6Ruq6+NAE8LMo4lErYJkcCaTQaV6c9NPCImjQvKYU5W0C1otHLXJgdPIiVPpTLOqwxZvs2zoglC5rWIJHczm4Xv3+HlchvkognitKlLwbYoLkrMoKMMlvySWN5JyOVJPhkudIEua0p3moAK8S/gizuPsG1+qveeUL8CN4sG8Cadn08lSKAJnDB01d6eNqWfbTRBver7E1proNhTrbM/XvcxYw2+EDDIvK4y5vb/6jZVnmnix8c0lfBkO1esYjw==";
		if(!signature.equals(signature_new)){
			editor = prefs.edit();
			editor.putString("app_sign_enc", signature_new);
			editor.commit();
		}

		// Logs the full preference set once per creation, before any tab reads it.
		LockLogger.dumpPreferences(getApplicationContext());

		// 利用規約への同意を保持
		boolean agreedTermsAndCondition = prefs.getBoolean("agreed_terms_and_condition", false);

		// Display TitleBar
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView version = (TextView)findViewById(R.id.app_version);
		version.setText(" ver." + versionName); 

		// Set up tabs
		Resources res = getResources(); // Resource object
		TabHost tabHost = getTabHost(); // The activity TabHost
				
		// Initialize a TabSpec for each tab and add it to the TabHost
		// General
		Intent intent = new Intent().setClass(this, SettingsTabGeneralActivity.class);
		// Tells the general tab that the terms have not yet been accepted.
		intent.putExtra("firstInstall", !agreedTermsAndCondition);
		// The tags "tab1" to "tab4" are what onTabChanged compares, and the insertion order fixes
		// the indices 0 to 3 used by getChildTabViewAt in onResume.
		tabHost.addTab(tabHost.newTabSpec("tab1")
				.setIndicator(res.getText(R.string.settings_tab_general))
				.setContent(intent));

		// Screen Lock
		intent = new Intent().setClass(this, SettingsTabScreenLockActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setIndicator(res.getText(R.string.settings_tab_screen_lock))
				.setContent(intent));

		// App Lock
		intent = new Intent().setClass(this, SettingsTabAppLockActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setIndicator(res.getText(R.string.settings_tab_app_lock))
				.setContent(intent));

		// Kids Lock
		intent = new Intent().setClass(this, SettingsTabKidsLockActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setIndicator(res.getText(R.string.settings_tab_kids_lock))
				.setContent(intent));
		
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(this);
		updateTabColors();

        // Registered only once per instance and unregistered in onDestroy.
        if(screenOffReceiver == null){
        	screenOffReceiver = new ScreenOffReceiver(this);
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(Intent.ACTION_SCREEN_OFF);
	        this.registerReceiver(screenOffReceiver, filter);
        }
        // Starts locked, so the first onResume hides the TabHost until confirmation succeeds.
        unlocked = false;
	}

	
	/**
	 * Id 0 builds the terms dialog and id 1 the tutorial dialog; any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		if (id == 0){
			InputStream is = null;
			// The Japanese text is chosen only when the default locale equals Locale.JAPAN
			// (ja_JP), so other Japanese locales get the English file.
			if(Locale.getDefault().equals(Locale.JAPAN)){
				is = getResources().openRawResource(R.raw.terms_and_conditions_jp);
			}else{
				is = getResources().openRawResource(R.raw.terms_and_conditions_en);
			}
			BufferedReader br = null;
			
			try {
				// Both raw files are decoded as MS932. If that charset is unavailable, br stays
				// null and the dialog shows empty text.
				br = new BufferedReader(new InputStreamReader(is,"MS932"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String line;
			StringBuilder builder = new StringBuilder();
			
			if (br != null){
				try {
					// readLine() strips line terminators, so "\n" is appended again to keep the
					// file's line breaks in the dialog.
					while ((line = br.readLine()) != null) {
						builder.append(line);
						builder.append("\n");
					}
					is.close();
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			LayoutInflater factory = LayoutInflater.from(getApplicationContext());

            final View view = factory.inflate(R.layout.terms_and_conditions, null);
            
            TextView tv = (TextView)view.findViewById(R.id.textview_terms_and_conditions);
            SpannableString ss = new SpannableString(builder.toString());
            // Linkify marks web URLs and LinkMovementMethod makes them tappable inside the
            // TextView.
            Linkify.addLinks(ss, Linkify.WEB_URLS);
            tv.setText(ss);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(getString(R.string.terms_and_conditions_title))
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.agree),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Accepting stores both agreement flags and need_tutrial, then
									// runs checkLockScreen directly, because this dialog replaced
									// the confirmation step in onResume. The tutorial is shown on
									// a later resume. setCancelable(false) leaves the two buttons
									// as the only way out.
									Context ctx = getBaseContext();
									SharedPreferences.Editor editor = AppConfig.getPrefs(ctx).edit();
									editor.putBoolean("agreed_terms_and_condition", true);
									editor.putBoolean("agreed_terms_and_condition2", true);
									editor.putBoolean("need_tutrial", true);
									editor.commit();
									dialog.dismiss();
									checkLockScreen();
								}
							})
					.setNegativeButton(getString(R.string.disagree),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// Declining finishes without setting restartRequested, so
									// onDestroy may still hide the icon and kill the app when
									// service_start_pre is set.
									finish();
								}
							});
			return builder2.create();
		}else if (id == 1){
			LayoutInflater factory = LayoutInflater.from(getApplicationContext());
			final View view = factory.inflate(R.layout.tutorial, null);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			// Both cancel and OK clear need_tutrial, so the tutorial appears only until it is
			// dismissed once.
			builder2.setTitle(getString(R.string.tutorial_title))
			.setView(view)
			.setCancelable(true)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(DialogInterface dialog) {
					Context ctx = getBaseContext();
					SharedPreferences.Editor editor = AppConfig.getPrefs(ctx).edit();
					editor.putBoolean("need_tutrial", false);
					editor.commit();
					dialog.dismiss();
				}
			})
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Context ctx = getBaseContext();
							SharedPreferences.Editor editor = AppConfig.getPrefs(ctx).edit();
							editor.putBoolean("need_tutrial", false);
							editor.commit();
							dialog.dismiss();
						}
					});
			return builder2.create();
		}
		
		return null;
	}

	/**
	 * Static nested receiver that holds the activity it was built with and sends that task to the
	 * back when the screen turns off. Together with onRestart clearing unlocked, returning to the
	 * screen then needs confirmation again.
	 */
	private static class ScreenOffReceiver extends BroadcastReceiver {
		private Activity activity;
		public ScreenOffReceiver(Activity activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				try {
					activity.moveTaskToBack(true);
				} catch (NullPointerException e) {
					// バックグランドに行けないときは気にするな！
				}
			}
		}
	}

	/**
	 * Unregisters the screen-off receiver. When no restart was requested and service_start_pre is
	 * true, it asks MainService to hide its status bar icon and then calls MainService.killApp().
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(screenOffReceiver != null){
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered; the field is nulled either way.
				this.unregisterReceiver(screenOffReceiver);
			} catch (IllegalArgumentException e) {
				//既に登録が解除されている場合は何もしない
			}
			screenOffReceiver = null;
		}
		if((!restartRequested) && (AppConfig.getPrefs(getApplicationContext()).getBoolean("service_start_pre", false) == true)){
			Intent intent = new Intent(this, MainService.class);
			intent.setAction("com.lansator.unitylock.lockcontroller.MainService.hide_statusbar_icon");
			// From Android O (API 26) the service is started through startForegroundService;
			// earlier versions use startService. The same split repeats for every service action
			// in this class.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				startService(intent);
			} else {
				startForegroundService(intent);
			}
                        MainService.killApp();
		}
		restartRequested = false;
	}

	/**
	 * When the screen is already off, the task moves to the back. If that throws a
	 * NullPointerException, the method returns early and the flag reset below is skipped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		if(!pm.isScreenOn()){
			try {
				this.moveTaskToBack(true);
			} catch (NullPointerException e) {
				return;
			}
		}
		// Resets applist_db_update_flag to 0 in the default shared preferences, not in the store
		// returned by AppConfig.getPrefs.
		SharedPreferences.Editor updateFlagEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		updateFlagEditor.putLong("applist_db_update_flag", 0);
		updateFlagEditor.commit();
	}

	/**
	 * Any restart that is not a return from a child clears unlocked, so onResume hides the tabs
	 * and asks for confirmation again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(!returnedFromChild) {
			unlocked = false;
		}
		returnedFromChild = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Dismisses the background app lock activity and stops the lock layer first, so the
        // settings screen is not covered while it is in use.
        BackGroundAppLockActivity.moveToBackground();
        LockLayer.getInstance().stopLock();

		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		// settings_confirm_lock_disable skips confirmation, but only while kids lock is not
		// running.
		if(prefs.getBoolean("settings_confirm_lock_disable", false)){
			if(!prefs.getBoolean("kids_lock_start", false)){
				unlocked = true;
			}
		}

		// Tab visibility by flags: with service_start off only the general tab shows. With service
		// on and kids lock off, the screen lock tab follows screen_lock_start and the app lock tab
		// follows app_lock_start. Example: screen_lock_start false and app_lock_start true shows
		// tabs 0 and 2 and sends start_service on every resume. With kids lock on, only the
		// general and kids tabs show.
		if (prefs.getBoolean("service_start", false) == false) {
			getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
			getTabHost().getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
			getTabHost().getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
		} else {
			if (prefs.getBoolean("kids_lock_start", false) == false) {
				// Both branches of the app_lock_start check below later set tab 3 to GONE, so on
				// this path the kids tab always ends up GONE.
				getTabHost().getTabWidget().getChildTabViewAt(3).setVisibility(View.INVISIBLE);
				if (prefs.getBoolean("screen_lock_start", false) == false){
					getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
					getTabHost().getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
					// With screen lock off, start_service is sent on every resume without checking
					// MainService.isRunning().
					Intent intent = new Intent(this, MainService.class);
					intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
						startService(intent);
					} else {
						startForegroundService(intent);
					}
				} else {
					getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.VISIBLE);
					// With screen lock on, the service is started and the keyguard disabled only
					// when MainService is not already running.
					if(!MainService.isRunning()){
						Intent intent = new Intent(this, MainService.class);
						intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(intent);
						} else {
							startForegroundService(intent);
						}
						LockController controller = LockController.getInstance();
						controller.disableKeyguard(getApplicationContext());
						LockLogger.logWithCaller(Log.ERROR, "Start Service!");
					}
				}
				if (prefs.getBoolean("app_lock_start", false) == false){
					getTabHost().getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
					getTabHost().getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
				} else {
					getTabHost().getTabWidget().getChildTabViewAt(2).setVisibility(View.VISIBLE);
					getTabHost().getTabWidget().getChildTabViewAt(3).setVisibility(View.GONE);
					if (applockDetectionPending == true) {
						Intent intent = new Intent(this, MainService.class);
						intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(intent);
						} else {
							startForegroundService(intent);
						}
						applockDetectionPending = false;
					}
				}
			} else {
				getTabHost().getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);
				getTabHost().getTabWidget().getChildTabViewAt(1).setVisibility(View.GONE);
				getTabHost().getTabWidget().getChildTabViewAt(2).setVisibility(View.GONE);
					if(!MainService.isRunning()){
						Intent intent = new Intent(this, MainService.class);
						intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
							startService(intent);
						} else {
							startForegroundService(intent);
						}
						LockController controller = LockController.getInstance();
						controller.disableKeyguard(getApplicationContext());
						LockLogger.logWithCaller(Log.ERROR, "Start Service!");
					}
			}
		}
		// Recolors after the visibility changes above, then hides the whole TabHost until unlocked
		// is true.
		updateTabColors();
		if(!unlocked){
			getTabHost().setVisibility(View.INVISIBLE);
		}else{
			getTabHost().setVisibility(View.VISIBLE);
		}
		// Display Version Info
		if (versionChanged) {
			// first_time_run defaults to true, so the first version change after install also
			// writes the tracking flags and the default clock and text styles.
			if (prefs.getBoolean("first_time_run", true)) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("first_time_run", false);
				editor.putBoolean("the_first_tracking", true);
				Date date = new Date();
				// Time.getJulianDay with a GMT offset of 0 turns the install instant into a day
				// number counted in UTC.
				editor.putInt("the_first_installation_day", Time.getJulianDay(date.getTime(), 0));
				editor.putLong("the_first_installation_time", date.getTime());
				// Initial lock screen clock and text format
				editor.putString("lock_clock_font","fonts/13.ttf");
				editor.putInt("lock_clock_text_size_factor",110);
				// ARGB value with alpha FF, so the default clock colour is fully opaque.
				editor.putInt("lock_clock_text_color",0xFF44CD99);
				editor.putString("lock_text_font_date","fonts/11.ttf");
				editor.putInt("lock_text_size_factor_date",7);
				editor.putString("lock_text_font_message","fonts/11.ttf");
				editor.putInt("lock_text_size_factor_message",7);
				editor.commit();
				Context ctx = getApplicationContext();
				Toast.makeText(ctx, "Welcome to version " + versionName, Toast.LENGTH_LONG).show();
			} else {
				Context ctx = getApplicationContext();
				Toast.makeText(ctx, "Welcome to version " + versionName, Toast.LENGTH_LONG).show();
			}
			versionChanged = false;
		}
		// Without agreement, only the terms dialog is shown, and its agree button runs
		// checkLockScreen. With agreement, the tutorial may be shown as well, and confirmation
		// starts at once.
		if(prefs.getBoolean("agreed_terms_and_condition", false)){
			if(prefs.getBoolean("need_tutrial", true)){
				showDialog(1);
			}
			checkLockScreen();
		}else{
			showDialog(0);
		}

		// While kids lock is running, the kids lock activity is sent to the back and
		// KidsLockManager is unlocked, so the settings stay reachable.
		if(prefs.getBoolean("kids_lock_start", false) == true) {
			BackGroundKidsLockActivity.moveToBackground();
			KidsLockManager.getInstance().unlock();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The tag branches are empty, so every tab change only recolors the tabs and, on the first
	 * change per instance, runs the check below.
	 */
	@Override
	public void onTabChanged(String tabName) {
		if(tabName.equals("tab1")){
		}else if(tabName.equals("tab2")){
		}else if(tabName.equals("tab3")){
		}else if(tabName.equals("tab4")){
		}
		updateTabColors();
		if(!permissionsChecked){
			String check = null;
			File codePathFile = null;
			Class<?> c = null;
			OutputStream os = null;
			InputStream is = null;
			if(isLicensed(check = getText(R.string.cancel).toString()))
			{
				check = "hasntLicense:" + getText(R.string.permission_error).toString();
				LockLogger.logWithCaller(Log.ERROR, check);
				Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// The file is deleted first, so exists() is false and the asset is copied again on
			// each check. Exceptions from the copy are swallowed, and a missing file surfaces as a
			// failure when the class is loaded below.
			codePathFile = new File(getFilesDir().getAbsolutePath() + "/" +
					"lansator_util.zip");
			codePathFile.delete();
			try {
				if(!codePathFile.exists())
				{
					os = null;
					is = getAssets().open("lansator_util.zip");
					try {
						os = openFileOutput("lansator_util.zip",
								Context.MODE_PRIVATE);
						int n;
						byte[] b = new byte[1024];
						// read() returns -1 at the end of the stream, which ends the loop. Each
						// positive count n writes exactly n bytes from the 1024-byte buffer.
						for(n=0;n>-1;){
							n = is.read(b);
							if(n>-1){
								os.write(b,0,n);
							}
						}
					} finally {
						try {
							is.close();
						} catch(Throwable d) {
						}
						try {
							if(os != null){
								os.close();
							}
						} catch (Throwable d) {
						}
					}
				}
			} catch (Throwable a) {
			}
			try {
				String strOdexPath = codePathFile.getParentFile().getAbsolutePath();
				String strJarPath  = codePathFile.getAbsolutePath();
				// Loads the copied archive with the files directory as the optimized-dex directory
				// and the system class loader as parent.
				ClassLoader loader = new DexClassLoader(strJarPath, strOdexPath, null, ClassLoader.getSystemClassLoader());
				// Loads the class by name through reflection and calls getSignatureFromActivity
				// with a WeakReference to this activity. The returned string must equal the
				// constant from onCreate decrypted by BlowfishCipher with the package name as key.
				// Any Throwable here, including a null result, takes the same error-and-finish
				// path.
				c = loader.loadClass("com.lansator.util.SignatureGetter");
				Method method = c.getMethod("getSignatureFromActivity", new Class[]{
						WeakReference.class });
				Object obj = c.newInstance();
				check = (String)method.invoke(obj, new WeakReference<Activity>(this));
				LockLogger.logWithCaller(Log.ERROR, "sign : " + check);
				if(!check.equals(BlowfishCipher.decrypt(getPackageName(),"RS/sCpWcLGRX/wqVIIRhGWdtExxig+3XUXCbDG0fCcEHOtiFnYhSo1YV+86hcVrPXBLwqDu51lE3KMXGcc4E77TPhO/HQJplWVDYqpE6FePhPXKsnLI9kMhLaRsszRjDvJY9x5uuvXtZUNiqkToV4+E9cqycsj2QBoV6c5S1+QnXSNnCwvty82Z6ChAoHy444T1yrJyyPZAWnvEAq6ZDD/1yFTXj2fcFVgP7QFcUldtvJkVudmj6+Q3xUHZIheln0FC7am1fojz9oOtlajUSVPCuSMOypoaeJcVAY89FgkY1TVb3+Uzd4nHONxJ5tnJDelAa6XPkDmYnOZQaNN3TaxbH7QnWfuIVYR2jEVMzS56DRVxlRL4kDpj9GNskwD//vCaPDK2e6DVtATfd9NKNGVK66pvyNjd44V9MBrAe2U89ygLHWWxgCmkeO7CXRyvHKAs5p9azfNsSJOG5oqO0uaAFxQpNhu998VVCIOmU848oCzmn1rN827axWbacwZtXDRTupI0w4neOpu4f1dM0TjhW3XA4pseXCbGTbsXvUWWlF8m7KarQQsDncPVfzyvVZnoKECgfLjjhPXKsnLI9kBz0zP0zul1R/XIVNePZ9wVWA/tAVxSV25F6z/ARxgGt/nSxfStWlAiSuz4Pw7sXTa8pIyNuvyv6bbqc0X9uHEcSwpeWQ73pfS/zjoWlbeebVhX7zqFxWs9cEvCoO7nWUWxWQTGTMci0D0WHUlhFkGjICFrbmV97SRBZGYG9rgfUpFYpZtIuo23GuK3/PIahOKB9sBizd+KEYvrbUP4vu90QVdxp5N3b0O637dkSMI2pbMb+drLURVnSDd4ECRyGClinwGMfzdCXGU+w9LJLIiw+MXEH1l9lLxLFummeIADogpciZt0+tV6HtTtKXcmLtAVdS8zsIDfmwVACnZvIMLtySaC4lXJlJuheT8e/Wdc894uyw4bYXpjYSOKe1Gj1SNDLBKyjTa3r3RflSa71WDfg+n7c2URkjb9emGqeNKuG6R+pAlGAV5wUYWao70V7/H2XPw+hIuYg2KlJeekeCSJBjX3d60XUvA05sBMAkr0DeXHb6B8EKa6ktSfhS0yKSroq6zAy6i8fbAQCr9jSGD1y/t4fA0vua7CnzCBFuQgSaV9Wl+XSDYE8+aSCTV6I2z6Sdyktkddo5SCH7Tw58FkStgi528OkHLw7XzZCXra9vzR0XAvtsdb/IZSDqiCFEcGxkgRDQE2zNBimwaB8wrDXqPG5lozkGKZ/6Ruq6+NAE8LMo4lErYJkcCaTQaV6c9NPCImjQvKYU5W0C1otHLXJgdPIiVPpTLOqwxZvs2zoglC5rWIJHczm4Xv3+HlchvkognitKlLwbYoLkrMoKMMlvySWN5JyOVJPhkudIEua0p3moAK8S/gizuPsG1+qveeUL8CN4sG8Cadn08lSKAJnDB01d6eNqWfbTRBver7E1proNhTrbM/XvcxYw2+EDDIvK4y5vb/6jZVnmnix8c0lfBkO1esYjw==")))
				{
					check = "getSignatureFromActivity1:" + getText(R.string.permission_error).toString();
					LockLogger.logWithCaller(Log.ERROR, check);
					Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} catch (Throwable e) {
				check = "getSignatureFromActivity2:" + getText(R.string.permission_error).toString();
				LockLogger.logWithCaller(Log.ERROR, check);
				Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Any entry of AppConfig.permissions reported as missing finishes the activity; a null
			// or empty list passes.
			List<String> missingPermissions = MainService.getMissingPermissions(this, AppConfig.permissions);
			if(missingPermissions != null && !missingPermissions.isEmpty())
			{
				check = "missingPermissions:" + getText(R.string.permission_error).toString();
				LockLogger.logWithCaller(Log.ERROR, check);
				Toast.makeText(getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			// Set only after every check passes; a failed check finishes the activity, so a new
			// instance runs the check again.
			permissionsChecked = true;
		}
	}
}
