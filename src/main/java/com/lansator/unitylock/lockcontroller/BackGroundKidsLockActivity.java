/*
 * Runs the background activity behind the kids lock, with a fixed black full-screen theme. The
 * single live instance is held through a weak reference set in onCreate, and static methods start,
 * refresh, hide or close it. Each onResume loads the bundled helper class (copying it out first if
 * needed), applies the kids-lock orientation and runs the ad-interval check. onStop (only while
 * the screen is on) and onDestroy hide the kids-lock ad, and a process-wide crash handler unlocks,
 * hides and closes the activity before killing the app.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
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
public class BackGroundKidsLockActivity extends Activity {

    /**
     * Holds the last orientation index read in onResume; no code in this class reads it back.
     */
    @SuppressWarnings("unused")
    private static int orientation;
    /**
     * Weak so a finished activity can still be collected; null before the first onCreate and reset
     * by closeLock.
     */
    private static WeakReference<BackGroundKidsLockActivity> instance;

    /**
     * Silently does nothing when no instance exists or it has been collected.
     */
    public static void refreshLock() {
        if (instance != null) {
            BackGroundKidsLockActivity activity = instance.get();
            if (activity != null) {
                activity.refreshView();
            }
        }
    }

    /**
     * Clears the reference even if the activity was already gone, so later static calls are no-ops
     * until the next onCreate.
     */
    public static void closeLock() {
        if (instance != null) {
            BackGroundKidsLockActivity activity = instance.get();
            if (activity != null) {
                activity.finish();
            }
            instance = null;
        }
    }

    public static void startLock(Context context) {
        Intent intent = new Intent(context,
                BackGroundKidsLockActivity.class);
        // 新しいタスクで起動し、既に起動済みのアクティビティがあれば前面に移動します。
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_ACTIVITY_NEW_TASK allows this call from a service or application context, which has
        // no task of its own.
        context.startActivity(intent);
        LockLogger.logWithCaller(Log.ERROR, "Start request Background!");
    }

    public static void moveToBackground() {
        if (instance != null) {
            try {
                // A collected referent makes get() return null, and the catch turns that case into
                // a no-op.
                instance.get().moveTaskToBack(true);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Forwards to onRefresh, an empty hook in this class.
     */
    public void refreshView() {
        onRefresh();
    }

    public void onRefresh(){
    }
    
    /**
     * Copies the bundled asset once, then loads PrefSetter from it and invokes
     * setServicePrefFromContext. A copy error is swallowed and shows up only as a load failure. A
     * load or invoke failure shows permission_error and finishes this activity. An existing file
     * is reused without checking its contents; a failed copy is deleted so a later call copies it
     * again.
     */
    public void loadPrefSetter(Context context) {
        // The loaded code receives the application context, not this activity.
        Context ctx = context.getApplicationContext();
        File file = new File(
                ctx.getFilesDir().getAbsolutePath() + "/lansator_util.zip");
        try {
            // Only existence is checked; a file from an earlier run is reused as is.
            if ((!file.exists())) {
                InputStream inStream = null;
                OutputStream outStream = null;
                try {
                    inStream = ctx.getAssets().open("lansator_util.zip");
                    outStream = ctx.openFileOutput("lansator_util.zip",
                            Context.MODE_PRIVATE);

                    int len;
                    byte[] buffer = new byte[1024];
                    // Copies 1024 bytes at a time until read reports end of stream with -1.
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

            // The files directory is also used as the optimized-dex output directory; the parent
            // loader is the system class loader, not this app's loader.
            DexClassLoader classLoader = new DexClassLoader(
                    file.getAbsolutePath(), file.getParentFile().getAbsolutePath(),
                    null, ClassLoader.getSystemClassLoader());
            Class<?> c = classLoader.loadClass(
                    "com.lansator.util.PrefSetter");
            Method m = c.getMethod("setServicePrefFromContext",
                    WeakReference.class);
            // Needs a public no-argument constructor and a boolean return value; any failure,
            // including an exception inside the invoked method, reaches the catch.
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
            // A failure ends this activity, and the return skips the service_start log.
            this.finish();
            return;
        }
        LockLogger.logWithCaller(Log.ERROR, "service_start Res : "
                + AppConfig.getPrefs(ctx)
                        .getBoolean("service_start", false));
    }

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        LockLogger.logWithCaller(Log.ERROR, "App Lock Background OnCreate!");
        
        // Set before anything else so the static methods see this activity as soon as it exists.
        instance = new WeakReference<>(this);

        Context applicationContext = getApplicationContext();
        // Applies to all threads in the process; every onCreate installs a new handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new KidsLockCrashHandler(applicationContext));

        // Must come before super.onCreate, which builds the window with the current theme.
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        super.onCreate(aSavedInstanceState);

    }

    /**
     * onDestroy()のオーバーライド。 オーバーレイレイヤの終了処理を呼ぶ.
     */
    @Override
    protected void onDestroy() {
        // Hides the kids-lock ad whenever this activity is destroyed.
        KidsLockManager.getInstance().hideAd();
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
        
        // If loading fails, finish is requested, but the remaining steps still run.
        loadPrefSetter(this);
        
        final SharedPreferences prefs = AppConfig
                .getPrefs(getApplicationContext());
        
        // A non-numeric preference string throws NumberFormatException; values other than 0 or 1
        // leave the orientation unchanged.
        int orientationNameIndex = Integer.parseInt(
                prefs.getString("kids_lock_orientation", "0"));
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
    
        // The ad-interval check runs only when remove_ad is false or missing.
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

        // With the screen off, a stop leaves the ad visible; it is hidden only while the screen is
        // on.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // スクリーンがON
        if (pm.isScreenOn()) {
            KidsLockManager.getInstance().hideAd();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On losing focus, for example to the notification shade, this broadcast dismisses that
        // system window.
        if (!hasFocus) {
            // ダイアログを閉じる
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * Stateless; the constructor ignores its context argument.
     */
    public class KidsLockCrashHandler implements Thread.UncaughtExceptionHandler {

        public KidsLockCrashHandler(Context applicationContext) {
        }

        @Override
        public void uncaughtException(Thread thread, final Throwable ex) {

            // The unlock happens before the task is hidden and the stack is logged, so the device
            // is not left locked when the process is killed.
            KidsLockManager.getInstance().unlock();
            moveToBackground();
            
            StackTraceElement[] el = ex.getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement e : el){
                // The builder is reset for each frame, so each log line holds exactly one
                // Class#method:line entry.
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
