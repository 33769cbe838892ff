/*
 * Runs the background activity that sits behind the app-lock overlay. The single live instance is
 * kept in a weak reference set in onCreate, and static methods let other code start, refresh,
 * pause, resume, hide or close it. onCreate picks a wallpaper, translucent or black theme from
 * preferences before the window is built, and installs a process-wide crash handler. Each onResume
 * loads the bundled helper class (copying it out first if needed), applies the saved orientation
 * and runs the ad-interval check. onStop and onDestroy remove the overlay layout, and the crash
 * handler tears the lock down before killing the app.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * 透過ありのダミーActivity
 */
public class BackGroundAppLockActivity extends Activity {

    /**
     * Last orientation index read in onResume (0 portrait, 1 landscape, anything else leaves the
     * requested orientation unchanged); being static, it outlives any single instance.
     */
    private static int orientation;
    /**
     * Weak, so this static field does not keep a finished activity in memory; null until the first
     * onCreate and set back to null by closeLock.
     */
    private static WeakReference<BackGroundAppLockActivity> instance;

    /**
     * Does nothing when no activity has been created yet or the instance has already been
     * garbage-collected; pauseLock and resumeLock below follow the same pattern.
     */
    public static void refreshLock() {
        if (instance != null) {
            BackGroundAppLockActivity activity = instance.get();
            if (activity != null) {
                activity.refreshView();
            }
        }
    }

    public static void pauseLock() {
        if (instance != null) {
            BackGroundAppLockActivity activity = instance.get();
            if (activity != null) {
                activity.onLockPaused();
            }
        }
    }

    public static void resumeLock() {
        if (instance != null) {
            BackGroundAppLockActivity activity = instance.get();
            if (activity != null) {
                activity.onLockResumed();
            }
        }
    }

    /**
     * The reference is cleared even when its referent was already collected, so every later static
     * call does nothing until the next onCreate stores a new instance.
     */
    public static void closeLock() {
        if (instance != null) {
            BackGroundAppLockActivity activity = instance.get();
            if (activity != null) {
                activity.finish();
            }
            instance = null;
        }
    }

    public static void setReceiver(MainReceiver _receiver) {
        WeakReference<MainReceiver> reference =
                (_receiver != null) ? new WeakReference<>(_receiver) : null;
    }

    public static void startLock(Context context) {
        Intent intent = new Intent(context,
                    BackGroundAppLockActivity.class);
        // 新しいタスクで起動し、既に起動済みのアクティビティがあれば前面に移動します。
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_ACTIVITY_NEW_TASK is what lets a service or application context start an activity
        // at all; without it, startActivity from such a context throws.
        context.startActivity(intent);
        LockLogger.logWithCaller(Log.ERROR, "Start request Background!");
    }

    public static void moveToBackground() {
        if (instance != null) {
            try {
                // get() returns null once the activity is collected, and the catch turns that into
                // a no-op; moveTaskToBack(true) hides the whole task even if this activity is not
                // its root.
                instance.get().moveTaskToBack(true);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Delegates to onRefresh, which is an empty hook in this class; onLockPaused and onLockResumed
     * are likewise empty hooks reached through pauseLock and resumeLock.
     */
    public void refreshView() {
        onRefresh();
    }

    public void onRefresh(){
    }
    
    public void onLockPaused() {
    }

    public void onLockResumed() {
    }

    /**
     * Copies the bundled asset into the private files directory once, then loads PrefSetter from
     * it and calls setServicePrefFromContext with the application context. Copy errors are
     * swallowed and only show up as a load failure. Any load or invoke failure shows
     * permission_error and finishes this activity. An existing file is reused as is; a failed
     * copy is deleted so a later call copies it again.
     */
    public void loadPrefSetter(Context context) {
        // The application context is passed to the loaded class, so it does not hold this activity
        // itself.
        Context ctx = context.getApplicationContext();
        // Same location that openFileOutput writes to below, so the existence check and the copy
        // refer to one file.
        File file = new File(
                ctx.getFilesDir().getAbsolutePath() + "/lansator_util.zip");
        try {
            // Only existence is checked, so a file left from an earlier run is loaded without
            // being compared to the asset.
            if ((!file.exists())) {
                InputStream inStream = null;
                OutputStream outStream = null;
                try {
                    inStream = ctx.getAssets().open("lansator_util.zip");
                    outStream = ctx.openFileOutput("lansator_util.zip",
                            Context.MODE_PRIVATE);

                    int len;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at end of stream, so a read of 0 bytes keeps looping rather
                    // than ending the copy; data moves 1024 bytes at a time.
                    while ((len = inStream.read(buffer)) > -1) {
                        outStream.write(buffer, 0, len);
                    }
                } catch (Throwable e) {
                    file.delete();
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (Throwable e) {
                            /** nop */
                        }
                    }
                    if (outStream != null) {
                        try {
                            outStream.close();
                        } catch (Throwable e) {
                            /** nop */
                        }
                    }
                }
            }

            // The files directory doubles as the optimized-dex output directory; no native library
            // path is given, and the parent is the system class loader rather than this app's
            // loader.
            DexClassLoader classLoader = new DexClassLoader(
                    file.getAbsolutePath(), file.getParentFile().getAbsolutePath(),
                    null, ClassLoader.getSystemClassLoader());
            Class<?> c = classLoader.loadClass(
                    "com.lansator.util.PrefSetter");
            // Requires a public method taking exactly one WeakReference parameter; any other
            // signature throws NoSuchMethodException into the catch below.
            Method m = c.getMethod("setServicePrefFromContext",
                    WeakReference.class);
            // newInstance needs an accessible no-argument constructor, and the cast unboxes a
            // boolean return value.
            boolean res = (boolean) m.invoke(c.newInstance(),
                    new WeakReference<Context>(ctx));
            
        } catch (Throwable e) {
            // Reached for a missing asset, an unloadable file, a missing class or method, or an
            // exception thrown inside the invoked method, which reflection wraps in
            // InvocationTargetException.
            LockLogger.logWithCaller(Log.ERROR,
                    "setServicePrefFromContext:"
                    + ctx
                    .getText(R.string.permission_error).toString());
            Toast.makeText(ctx,
                    R.string.permission_error,
                    Toast.LENGTH_LONG).show();
            // Called from onResume, so a load failure ends the lock activity; the return skips the
            // success log below.
            this.finish();
            return;
        }
        // Reads service_start from preferences after the invoke, defaulting to false when the key
        // is absent.
        LockLogger.logWithCaller(Log.ERROR, "service_start Res : "
                + AppConfig.getPrefs(ctx)
                        .getBoolean("service_start", false));
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        LockLogger.logWithCaller(Log.ERROR, "App Lock Background OnCreate!");
        
        // Stored first so the static methods can reach this activity even while onCreate is still
        // running.
        instance = new WeakReference<>(this);

        Context applicationContext = getApplicationContext();
        // Replaces the default handler for every thread in the process, and each onCreate installs
        // a fresh one.
        Thread.setDefaultUncaughtExceptionHandler(
                new AppLockCrashHandler(applicationContext));

        int style = android.R.style.Theme_Black_NoTitleBar;
        SharedPreferences prefs = AppConfig
                .getPrefs(getApplicationContext());
        
        // The preference is stored as a string; a non-numeric value throws NumberFormatException
        // here. Example: "0" selects the wallpaper theme, "2" a translucent one, "7" the black
        // default.
        int backgroundNameIndex = Integer.parseInt(
                prefs.getString("app_lock_background", "0"));
        boolean is_background_blur = prefs
                .getBoolean("app_lock_background_blur", false);
        boolean is_background_no_status_bar = prefs.getBoolean(
                "app_lock_background_no_status_bar", false);

        switch (backgroundNameIndex) {
            case 0:
                style = (is_background_no_status_bar)
                        ? android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Wallpaper_NoTitleBar;
                break;
            case 1:
            case 2:
            case 3:
                style = (is_background_no_status_bar)
                        ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                        : R.style.Theme_Transparent;
                break;
            default:
                // 黒
                style = (is_background_no_status_bar)
                        ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
                        : android.R.style.Theme_Black_NoTitleBar;
                break;
        }
        // The theme must be set before super.onCreate creates the window for it to take effect.
        setTheme(style);

        if (is_background_blur) {
            // The blur flag is applied only below API 14; on newer devices the blur preference has
            // no effect here.
            if (Build.VERSION.SDK_INT < 14) {
                // ICS以前
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            }
        }

        super.onCreate(aSavedInstanceState);

    }

    /**
     * onDestroy()のオーバーライド。 オーバーレイレイヤの終了処理を呼ぶ.
     */
    @Override
    protected void onDestroy() {
        LockLayer.getInstance().removeOverlayLayout();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // loadPrefSetter may call finish, but the rest of onResume still runs in that case.
        loadPrefSetter(this);
        
        final SharedPreferences prefs = AppConfig
                .getPrefs(getApplicationContext());
        
        int orientationNameIndex = Integer.parseInt(
                prefs.getString("app_lock_orientation", "0"));
        // 0: 縦持ち, 1: 横持ち
        orientation = orientationNameIndex;
        
        switch (orientationNameIndex) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
        
        LockLogger.logWithCaller(Log.ERROR, "onResume request Background!");
    
        if (!prefs.getBoolean("remove_ad", false)){
            AdIntervalChecker.isAdIntervalPassed(getApplicationContext());
        }
        
        if (prefs.getBoolean("agreed_analystics", true)) {
        }
    }

    @Override
    protected void onStart() {
        LockLogger.logWithCaller(Log.ERROR, "onStart request Background!");
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The overlay is removed only when the screen is on, so a stop caused by the screen
        // turning off leaves it in place.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // スクリーンがON
        if (pm.isScreenOn()) {
            LockLayer.getInstance().removeOverlayLayout();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, for example to a pulled-down notification shade, broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS so that system window is dismissed.
        if (!hasFocus) {
            // ダイアログを閉じる
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * Holds no state; the context passed to the constructor is ignored.
     */
    public class AppLockCrashHandler implements Thread.UncaughtExceptionHandler {

        public AppLockCrashHandler(Context applicationContext) {
        }

        @Override
        public void uncaughtException(Thread thread, final Throwable ex) {
            // The lock is stopped and the task hidden before logging, so the overlay is gone
            // before the process is killed at the end.
            LockLayer.getInstance().stopLock();
            moveToBackground();
            
            StackTraceElement[] el = ex.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement e : el){
                // One builder is reused, cleared for each frame, and each frame is logged as
                // Class#method:line.
                sb.setLength(0);
                sb.append(e.getClassName());
                sb.append("#");
                sb.append(e.getMethodName());
                sb.append(":");
                sb.append(e.getLineNumber());
                Log.e("UnityLock ERROR", sb.toString());
            }
            closeLock();
            MainService.killApp();
        }
    }

}
