/*
 * Runs the background activity behind the screen lock and coordinates it with LockController and
 * MainReceiver. startLock records a pending lock request and launches this activity with a marker
 * extra; onStart checks that the request is still pending, then starts the lock unless a call is
 * in progress. cancelLock and closeLock clear the request, and cancelLock also tells the receiver
 * the screen is unlocked. onCreate picks the theme from preferences, onResume loads the bundled
 * helper and disables the keyguard, and onStop removes the overlay while the screen is on and may
 * ask MainService to pause app watching. A process-wide crash handler stops the lock, restores the
 * keyguard and kills the app.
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
public class BackGroundScreenLockActivity extends Activity {

    /**
     * Last orientation index read in onResume; static, so it outlives the instance.
     */
    private static int orientation;
    /**
     * True from startLock until closeLock or cancelLock; onStart reads it to drop a launch whose
     * request was withdrawn before the activity started.
     */
    private static boolean lockRequested;
    /**
     * Context from the most recent startLock, handed to LockController.startLock in onStart; null
     * if startLock has never run.
     */
    private static Context context;
    /**
     * Weak so the static field does not keep a finished activity alive; set in onCreate and
     * cleared by closeLock.
     */
    private static WeakReference<BackGroundScreenLockActivity> instance;
    /**
     * Receiver notified by cancelLock; null when setReceiver was given null.
     */
    private static WeakReference<MainReceiver> receiver;

    public static void refreshLock() {
        BackGroundScreenLockActivity activity = (instance != null) ? instance.get() : null;
        if (activity != null) {
            activity.refreshView();
        }
    }

    public static void pauseLock() {
        BackGroundScreenLockActivity activity = (instance != null) ? instance.get() : null;
        if (activity != null) {
            activity.onLockPaused();
        }
    }

    public static void resumeLock() {
        BackGroundScreenLockActivity activity = (instance != null) ? instance.get() : null;
        if (activity != null) {
            activity.onLockResumed();
        }
    }

    /**
     * The pending request is cleared even when no instance exists, so a launch still in flight is
     * cancelled in onStart.
     */
    public static void closeLock() {
        lockRequested = false;
        if (instance != null) {
            BackGroundScreenLockActivity activity = instance.get();
            if (activity != null) {
                activity.finish();
            }
            instance = null;
        }
    }

    /**
     * Returns null both before onCreate and after the activity has been collected.
     */
    public static Activity getActivity() {
        return (instance != null) ? instance.get() : null;
    }

    public static void moveToBackground() {
        if (instance != null) {
            try {
                // A collected activity makes get() return null, and the catch turns that into a
                // no-op.
                instance.get().moveTaskToBack(true);
            } catch (NullPointerException e) {
            }
        }
    }

    public static void setReceiver(MainReceiver _receiver) {
        receiver = (_receiver != null) ? new WeakReference<>(_receiver) : null;
    }

    public static void startLock(Context _context) {
        Intent intent = new Intent(_context,
                BackGroundScreenLockActivity.class);
        lockRequested = true;
        intent.putExtra("lockActivityRequest", true);
        // 新しいタスクで起動し、既に起動済みのアクティビティがあれば前面に移動します。
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_ACTIVITY_NEW_TASK allows this call from a service or application context; the flag
        // and extra are set before the start so onStart can match them.
        _context.startActivity(intent);
        context = _context;
        LockLogger.logWithCaller(Log.ERROR, "Start request Background!");
    }

    /**
     * Hides the task and reports the screen as unlocked, but returns before notifying the receiver
     * when the activity reference has been collected.
     */
    public static void cancelLock() {
        lockRequested = false;
        if (instance != null) {
            try {
                instance.get().moveTaskToBack(true);
            } catch (NullPointerException e) {
                return;
            }
        }
        if (receiver != null) {
            receiver.get().setScreenLocked(false);
        }
    }

    public void refreshView() {
        // A refresh only runs the disconnect check below.
        trackDisconnect();
    }

    public void trackDisconnect() {
        if (AppConfig
                .getPrefs(getApplicationContext())
                .getBoolean("disconnect_analystics", false)) {
        }
    }

    public void onLockPaused() {
    }

    public void onLockResumed() {
    }

    /**
     * Copies the bundled asset once, then loads PrefSetter and invokes setServicePrefFromContext.
     * A copy error is swallowed and surfaces as a load failure. Any load or invoke failure shows
     * permission_error and finishes this activity. An existing file is reused as is; a failed
     * copy is deleted so a later call copies it again.
     */
    public void loadPrefSetter(Context context) {
        // The loaded code receives the application context, not this activity.
        Context ctx = context.getApplicationContext();
        File file = new File(
                ctx.getFilesDir().getAbsolutePath() + "/lansator_util.zip");
        try {
            // Only existence is checked; an earlier copy is reused without comparison.
            if ((!file.exists())) {
                InputStream inStream = null;
                OutputStream outStream = null;
                try {
                    inStream = ctx.getAssets().open("lansator_util.zip");
                    outStream = ctx.openFileOutput("lansator_util.zip",
                            Context.MODE_PRIVATE);

                    int len;
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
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

            // The files directory is also the optimized-dex output directory; the parent is the
            // system class loader rather than this app's loader.
            DexClassLoader classLoader = new DexClassLoader(
                    file.getAbsolutePath(), file.getParentFile().getAbsolutePath(),
                    null, ClassLoader.getSystemClassLoader());
            Class<?> c = classLoader.loadClass(
                    "com.lansator.util.PrefSetter");
            Method m = c.getMethod("setServicePrefFromContext",
                    WeakReference.class);
            // Needs a public no-argument constructor and a boolean return; any failure, including
            // one thrown inside the method, reaches the catch.
            boolean res = (boolean) m.invoke(c.newInstance(),
                    new WeakReference<Context>(ctx));
            
        } catch (Throwable e) {
            LockLogger.logWithCaller(Log.ERROR,
                    "setServicePrefFromContext:"
                    + ctx
                    .getText(R.string.permission_error).toString());
            Toast.makeText(ctx,
                    R.string.permission_error,
                    Toast.LENGTH_LONG).show();
            // On failure this activity is finished and the service_start log is skipped.
            this.finish();
            return;
        }
        LockLogger.logWithCaller(Log.ERROR, "service_start Res : "
                + AppConfig.getPrefs(ctx)
                        .getBoolean("service_start", false));
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        LockLogger.logWithCaller(Log.ERROR, "Background OnCreate!");
        
        // Stored first so static calls such as cancelLock reach this activity as soon as it
        // exists.
        instance = new WeakReference<>(this);

        Context applicationContext = getApplicationContext();
        // Replaces the default handler for every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(
                new ScreenLockCrashHandler(applicationContext));

        int style = android.R.style.Theme_Black_NoTitleBar;
        SharedPreferences prefs = AppConfig
                .getPrefs(getApplicationContext());
        
        // The index is stored as a string; non-numeric text throws NumberFormatException. Example:
        // "1" with background_no_status_bar true gives the translucent full-screen theme.
        int backgroundNameIndex = Integer.parseInt(
                prefs.getString("lock_background", "0"));
        boolean is_background_blur = prefs
                .getBoolean("background_blur", false);
        boolean is_background_no_status_bar = prefs.getBoolean(
                "background_no_status_bar", false);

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
        // Has to come before super.onCreate, which builds the window from the current theme.
        setTheme(style);

        if (is_background_blur) {
            // The blur preference is applied only below API 14.
            if (Build.VERSION.SDK_INT < 14) {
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
        LockController.getInstance().removeOverlay();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Passing 0, 0 suppresses the transition animation when this activity is left.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // If loading fails, finish is requested, but the orientation, ad and keyguard steps still
        // run.
        loadPrefSetter(this);
        
        final SharedPreferences prefs = AppConfig
                .getPrefs(getApplicationContext());
        
        // Values other than 0 or 1 leave the requested orientation unchanged.
        int orientationNameIndex = Integer.parseInt(
                prefs.getString("lock_orientation", "0"));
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

        // The keyguard is disabled on every resume; the crash handler re-enables it.
        LockController.getInstance().disableKeyguard(getApplicationContext());
    }

    @Override
    protected void onStart() {
        LockLogger.logWithCaller(Log.ERROR, "onStart request Background!");

        // Without an onNewIntent override, getIntent keeps the launch intent, so the marker extra
        // stays set on later starts too.
        final Intent intent = getIntent();
        if (intent != null
                && intent.getBooleanExtra("lockActivityRequest", false)) {
            // Example: startLock then cancelLock before the activity starts leaves the extra true
            // and lockRequested false, so the lock is cancelled instead of started. super.onStart
            // still runs first, since an Activity must call it before returning.
            if (!lockRequested) {
                super.onStart();
                cancelLock();
                return;
            }
        }
        //着信中なら起動しない。
        if (!MainReceiver.inCall) {
            // Uses the context saved by startLock, not this activity.
            LockController.getInstance().startLock(context);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Read once so the overlay removal and the watcher check below see the same screen state.
        boolean scn = pm.isScreenOn();
        // スクリーンがON
        if (scn) {
            LockController.getInstance().removeOverlay();
        }

        // 画面ONのままロック中なら、アプリ監視の中断をサービスに要求する。
        if (MainReceiver.screenLocked && scn && !MainReceiver.appWatcherInterrupted && MainService
                .isAutoUnlockApp(getApplicationContext())) {
            Intent intent = new Intent(getApplicationContext(), MainService.class);
            intent.setAction("com.lansator.unitylock.lockcontroller.MainService.interupt_application_watcher");
            // From API 26 (O), a background app must use startForegroundService to start a
            // service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                startService(intent);
            } else {
                startForegroundService(intent);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Stateless; the constructor ignores its context argument.
     */
    public class ScreenLockCrashHandler implements Thread.UncaughtExceptionHandler {

        public ScreenLockCrashHandler(Context applicationContext) {
        }

        @Override
        public void uncaughtException(Thread thread, final Throwable ex) {

            // The lock is stopped and cancelled before logging, so the receiver sees an unlocked
            // state before the process dies.
            LockController.getInstance().stopLock();
            cancelLock();
            
            StackTraceElement[] el = ex.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement e : el){
                // The builder is reset for each frame, giving one Class#method:line per log line.
                sb.setLength(0);
                sb.append(e.getClassName());
                sb.append("#");
                sb.append(e.getMethodName());
                sb.append(":");
                sb.append(e.getLineNumber());
                Log.e("UnityLock ERROR", sb.toString());
            }
            closeLock();
            // Re-enables the keyguard that onResume disabled, before the app is killed.
            LockController.getInstance().enableKeyguard();
            MainService.killApp();
        }
    }

}
