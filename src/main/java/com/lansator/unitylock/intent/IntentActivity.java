/*
 * Runs as a short-lived activity that acts on one action string from its intent and then always
 * finishes, showing no UI beyond a toast. It updates boolean flags in the default shared
 * preferences and sends matching action intents to MainService. Start actions first run a one-time
 * preparation step, tracked by service_start_pre: loadServicePrefs copies a bundled archive and
 * calls a loaded class through reflection, then startServiceIfNeeded runs. The screen_lock_start,
 * app_lock_start and kids_lock_start flags make each start/stop pair reject repeats. A missing,
 * unknown or rejected action ends in an error toast.
 */
package com.lansator.unitylock.intent;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.settings.AppConfig;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Date;

public class IntentActivity extends Activity {
    /**
     * Set to this in onCreate and used by the stop branches for the package manager and the
     * AppConfig prefs.
     */
    Context activityContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        String action = null;
        Intent intent = this.getIntent();
        // Set only by the assignments inside the duplicate-state checks; when true, the toast says
        // the current state is wrong rather than the action name.
        boolean appLockInvalidState = false;
        // Starts true so that a null intent, a null action or an unrecognised action all reach the
        // error toast; each branch clears it only once its request is accepted.
        boolean isInvalidAction = true;

        if(intent != null){
            // A do-while(false) block lets any branch break straight to the toast logic below
            // without running the rest of its steps.
            do {
                action = intent.getAction();
                if (action == null) break;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (action.equals("StartService")) {
                    isInvalidAction = false;
                    // Unlike the other start actions, this one always reruns the load even if
                    // service_start_pre is already true; the flag is written before the load, so a
                    // failed load still leaves it set.
                    prefs.edit().putBoolean("service_start_pre", true).apply();
                    boolean start = loadServicePrefs(this);
                    if (start) {
                        start = startServiceIfNeeded(this.getApplicationContext());
                    }
                    // startServiceIfNeeded only returns true, so the outcome here is decided by
                    // loadServicePrefs.
                    isInvalidAction = !start;
                } else if (action.equals("StartScreenLock")) {
                    boolean start = true;
                    // Preparation runs once: when service_start_pre is already true, start stays
                    // true and both the load and the service start are skipped.
                    if(!prefs.getBoolean("service_start_pre",false)) {
                        //未ロード
                        prefs.edit().putBoolean("service_start_pre", true).apply();
                        start = loadServicePrefs(this);
                        if (start) {
                            start = startServiceIfNeeded(this.getApplicationContext());
                        }
                    }
                    if (start){
                        // The assignment records the flag, so a repeat StartScreenLock while
                        // already on reports an invalid state rather than an invalid action.
                        if (appLockInvalidState = prefs.getBoolean("screen_lock_start",false)) {
                            // ScreenLock already started.Invalid intent.
                            break;
                        }
                        prefs.edit().putBoolean("screen_lock_start", true).apply();
                        // Called whether or not the block above ran, so the start request is sent
                        // even when preparation was skipped; the day check still applies.
                        startServiceIfNeeded(this.getApplicationContext());
                        isInvalidAction = false;
                        LockController lockController = LockController.getInstance();
                        lockController.disableKeyguard(this.getApplicationContext());
                    }
                } else if (action.equals("StopScreenLock")) {
                    // Stopping requires the flag to be on; a second stop breaks here with
                    // appLockInvalidState true.
                    if (appLockInvalidState = !prefs.getBoolean("screen_lock_start",false)){
                        // ScreenLock is not starting.Invalid intent.
                        break;
                    }
                    isInvalidAction = false;
                    prefs.edit().putBoolean("screen_lock_start", false).apply();
                    LockController lockController = LockController.getInstance();
                    lockController.enableKeyguard();
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clears the boot-lock home settings before the component is reset below, the
                    // same cleanup StopService performs.
                    editor.putBoolean("set_boot_lock_home", false);
                    editor.putString("lock_semi_default_home", "");
                    editor.apply();
                    // Restore the default enabled state of the boot lock home.
                    PackageManager pm = activityContext.getPackageManager();
                    ComponentName name = new ComponentName(activityContext, BootHomeActivity.class);
                    pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    BackGroundScreenLockActivity.closeLock();
                } else if (action.equals("StartAppLock")) {
                    boolean start = true;
                    if(!prefs.getBoolean("service_start_pre",false)) {
                        //未ロード
                        prefs.edit().putBoolean("service_start_pre", true).apply();
                        start = loadServicePrefs(this);
                        if (start) {
                            start = startServiceIfNeeded(this.getApplicationContext());
                        }
                    }
                    if (start) {
                        if (appLockInvalidState = prefs.getBoolean("app_lock_start",false)) {
                            // AppLock already started.Invalid intent.
                            break;
                        }
                        prefs.edit().putBoolean("app_lock_start", true).apply();
                        // Reuses the intent variable; the incoming intent is no longer needed once
                        // its action has been read.
                        intent = new Intent(this, MainService.class);
                        intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
                        // From Android O onward the service is started with
                        // startForegroundService; older versions use startService.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            this.startService(intent);
                        }else{
                            this.startForegroundService(intent);
                        }
                        isInvalidAction = false;
                    }
                } else if (action.equals("StopAppLock")) {
                    if (appLockInvalidState = !prefs.getBoolean("app_lock_start",false)){
                        // AppLock is not starting.Invalid intent.
                        break;
                    }
                    isInvalidAction = false;
                    prefs.edit().putBoolean("app_lock_start", false).apply();
                    SharedPreferences.Editor editor = prefs.edit();
                    // Putting null removes the key, so a later StartAppLock begins with no unlock
                    // history.
                    editor.putString("app_unlock_history_list", null);
                    editor.apply();
                    Intent intent2 = new Intent(this, MainService.class);
                    intent2.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        this.startForegroundService(intent2);
                    }else{
                        this.startService(intent2);
                    }
                } else if (action.equals("StartKidsLock")) {
                    boolean start = true;
                    if(!prefs.getBoolean("service_start_pre",false)) {
                        //未ロード
                        prefs.edit().putBoolean("service_start_pre", true).apply();
                        start = loadServicePrefs(this);
                        if (start) {
                            start = startServiceIfNeeded(this.getApplicationContext());
                        }
                    }
                    if (start) {
                        if (appLockInvalidState = prefs.getBoolean("kids_lock_start",false)) {
                            // KidsLock already started.Invalid intent.
                            break;
                        }
                        prefs.edit().putBoolean("kids_lock_start", true).apply();
                        intent = new Intent(this, MainService.class);
                        intent.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            this.startService(intent);
                        }else{
                            this.startForegroundService(intent);
                        }
                        // Stop AppLock
                        Intent intent2 = new Intent(this, MainService.class);
                        intent2.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            this.startService(intent2);
                        }else{
                            this.startForegroundService(intent2);
                        }

                        isInvalidAction = false;
                    }
                } else if (action.equals("StopKidsLock")) {
                    if (appLockInvalidState = !prefs.getBoolean("kids_lock_start",false)){
                        // KidsLock is not starting.Invalid intent.
                        break;
                    }
                    isInvalidAction = false;
                    prefs.edit().putBoolean("kids_lock_start", false).apply();
                    Intent intent3 = new Intent(this, MainService.class);
                    intent3.setAction("com.lansator.unitylock.lockcontroller.MainService.kidslock_stop_detection");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                        this.startService(intent3);
                    }else{
                        this.startForegroundService(intent3);
                    }
                    // Start App Lock
                    boolean appLockStart = prefs.getBoolean("app_lock_start", false);
                    if (appLockStart) {
                        intent3 = new Intent(this, MainService.class);
                        intent3.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.startForegroundService(intent3);
                        } else {
                            this.startService(intent3);
                        }
                    }
                } else if (action.equals("StopService")) {
                    // StopService is always accepted and checks no flag; resetting
                    // service_start_pre makes the next start action rerun preparation.
                    isInvalidAction = false;
                    prefs.edit().putBoolean("service_start_pre", false).apply();
                    LockController lockController = LockController.getInstance();
                    lockController.enableKeyguard();
                    // send Stop Service Broadcast.
                    Intent intent2 = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
                    this.sendBroadcast(intent2);
                    // These writes go through AppConfig.getPrefs and commit synchronously, unlike
                    // the apply calls on the default prefs in other branches; the screen, app and
                    // kids lock flags are left as they are.
                    SharedPreferences.Editor editor = AppConfig.getPrefs(activityContext).edit();
                    editor.putBoolean("set_boot_lock_home", false);
                    editor.putString("lock_semi_default_home", "");
                    editor.putString("app_unlock_history_list", null);
                    editor.commit();
                    // Restore the default enabled state of the boot lock home.
                    PackageManager pm = activityContext.getPackageManager();
                    ComponentName name = new ComponentName(activityContext, BootHomeActivity.class);
                    pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    BackGroundScreenLockActivity.closeLock();
                }
            }while(false);
        }
        if (isInvalidAction) {
            // Example: action "Foo" gives "...confirm the action name Foo."; a null action leaves
            // the name empty.
            String mess = "Description is invalid. Please confirm the action name " + ((action != null) ? action : "") + ".";
            if (appLockInvalidState) {
                mess = "The request is invalid. Please confirm current state.";
            }
            Toast.makeText(this, mess ,Toast.LENGTH_LONG).show();
        }
        // finish runs on every path, so the activity lasts only as long as this call.
        finish();
    }

    /**
     * Returns true only when the reflective call succeeds and itself returns true; any failure in
     * loading or invoking yields false after a log entry and a permission_error toast.
     */
    public boolean loadServicePrefs(Activity act){
        boolean result = false;
        String filesDirPath = getFilesDir().getAbsolutePath() + "/lansator_util.zip";
        File srcFile = new File(filesDirPath);
        // The asset is copied into private files only when the file is absent, so an existing copy
        // is reused unchanged on later calls.
        if(!srcFile.exists()) {
            InputStream is = null;
            OutputStream out = null;
            try {
                is = getAssets().open("lansator_util.zip");
                out = openFileOutput("lansator_util.zip", MODE_PRIVATE);
                byte[] bytes = new byte[1024]; // buffer size
                while (true) {
                    int len = is.read(bytes);
                    // read returns -1 at end of stream; each chunk of up to 1024 bytes is written
                    // with its real length, so a 2500-byte asset is written as 1024, 1024 and 452.
                    if (len <= -1) {
                        break;
                    }
                    out.write(bytes, 0, len);
                }
            } catch (Throwable t) {
                LockLogger.logWithCaller(Log.ERROR, "copy lansator_util.zip failed:" + t);
                // Deleting on failure keeps a partial copy from being treated as present next
                // time; the loader below then has no file to read.
                srcFile.delete();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable t) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable t) {
                    }
                }
            }

        }
        try{
            // The files directory doubles as the optimized-output directory, no native library
            // path is given, and the system class loader is the parent, so the app's own classes
            // are not reachable from the loaded code through delegation.
            DexClassLoader dexClassLoader = new DexClassLoader(srcFile.getAbsolutePath(), srcFile.getParentFile().getAbsolutePath(), null, ClassLoader.getSystemClassLoader());
            Class prefSetter = dexClassLoader.loadClass("com.lansator.util.PrefSetter");
            Method setPrefs = prefSetter.getMethod("setServicePrefFromActivity", WeakReference.class);
            // newInstance needs a public no-argument constructor; the invoke result is then
            // unboxed to boolean.
            Object inst = prefSetter.newInstance();
            // The activity is wrapped in a WeakReference to match the parameter type looked up
            // above.
            result = (boolean)setPrefs.invoke(inst, new WeakReference(act));

        }catch (Throwable t){
            LockLogger.logWithCaller(Log.ERROR, "setServicePrefFromActivity:" + getText(R.string.permission_error).toString());
            Toast.makeText(this.getApplicationContext(), R.string.permission_error, Toast.LENGTH_LONG).show();
        }
        return result;
    }

    /**
     * Always returns true; the day check only decides whether the start action is sent or a toast
     * is shown, and a null context sends nothing.
     */
    public boolean startServiceIfNeeded(Context context){
        // The intent is built against this activity but sent through the passed context.
        Intent intent = new Intent(this, MainService.class);
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // An absent or zero the_first_day counts as the first day, which allows the start.
            boolean isFirstDay = 0 == prefs.getInt("the_first_day", 0);
            int nowDay = android.text.format.Time.getJulianDay(new Date().getTime(), 0);
            Log.i("DATE", "Current=" + nowDay + "  Last:" + prefs.getInt("the_first_day", 0));
            // The default of 1 differs from the 0 above; a stored value equal to today's Julian
            // day number also allows the start, so stored 100 with today 100 starts, while stored
            // 100 with today 101 shows the toast.
            boolean isFoundSameDay = (nowDay == prefs.getInt("the_first_day", 1));
            // The non-short-circuit | evaluates both flags, and either one being true allows the
            // start.
            if (isFoundSameDay | isFirstDay){
                intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(intent);
                } else {
                    context.startForegroundService(intent);
                }
            } else{
                Toast.makeText(context.getApplicationContext(), "Service cannot be run!", Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }
}
