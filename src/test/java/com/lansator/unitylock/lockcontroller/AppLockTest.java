/*
 * Robolectric tests of the app lock from detection to unlock. Each test stores preferences and key
 * files. It then either runs MainService's watcher thread against usage stats faked by putInFront,
 * or calls LockLayer.startLock or FakeLockScreenActivity directly. It finds the overlay among the
 * window manager's views, drives the real pattern grid, PIN keypad or volume keys, and checks the
 * counters, history, started services and activities that follow. setUp installs the locked
 * package and allows usage-stats access. tearDown stops detection, waits for the watcher, removes
 * the static LockLayer's overlay and deletes the key files, so no state reaches the next test.
 * ScreenLockTest uses the static helpers startWatcher, putInFront, windows and press.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockscreen.AppLockLayout;
import com.lansator.unitylock.lockscreen.AppLockLayout2;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.patternlock.PinLockUtils;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.WifiRegistryDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App lock: the watcher finds a registered app in front, LockLayer shows its
 * overlay, the right pattern or PIN removes it and records the unlock; a trapped app gets
 * FakeLockScreenActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String LOCKED = "com.example.locked";
    /**
     * Directory under the data directory where the pattern and PIN keys end up; tearDown deletes
     * gesture.key and pin.key here, and the emergency test checks that pin.key is gone.
     */
    private static final String KEY_DIR = Environment.getDataDirectory().getAbsolutePath() + "/data/com.lansator.unitylock/files/";

    private Application app;
    private SharedPreferences prefs;
    private MainService service;
    private Thread watcher;
    /**
     * Read when JUnit creates the test instance, before watcherSeesLockedAppInFront raises the
     * static interval, so tearDown can put the original value back.
     */
    private final long checkInterval = MainService.appLockCheckInterval;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppConfig.getPrefs(app);
        // the wallpaper background ("0") can't be had under Robolectric
        prefs.edit().putString("app_lock_background", "1").commit();
        // An installed package with a plain label, so the overlay can show "Locked App" for
        // LOCKED.
        PackageInfo info = new PackageInfo();
        info.packageName = LOCKED;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = LOCKED;
        info.applicationInfo.nonLocalizedLabel = "Locked App";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Marks the usage-stats app op as allowed for this app's uid, so a check of that
        // permission sees it granted and the watcher may read the stats that putInFront adds.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void tearDown() throws Exception {
        // The interval is a static field, so it would otherwise stay at one hour for every later
        // test in the same JVM.
        MainService.appLockCheckInterval = checkInterval;
        if (service != null) {
            // The stop action is handed straight to onStartCommand, as in startWatcher, because
            // Robolectric does not deliver startService intents.
            service.onStartCommand(new Intent("com.lansator.unitylock.lockcontroller.MainService.applock_stop_detection"), 0, 1);
            // the old watcher must end before the next test sets the static thread field again
            if (watcher != null) {
                // join waits at most 10 s; a watcher that is still running after that is left as
                // it is, and the test does not fail here.
                watcher.join(10000);
            }
        }
        // LockLayer is a singleton, so an overlay left by a failed assertion would still be shown
        // in the next test.
        LockLayer.getInstance().stopLock();
        new File(KEY_DIR + "gesture.key").delete();
        new File(KEY_DIR + "pin.key").delete();
    }

    /**
     * applock_start_detection starts the service's watcher thread; its first pass finds no app in
     * front (the list is loaded while it runs). Then LOCKED comes to the front and the watcher's
     * next pass (woken instead of waiting appLockCheckInterval) handles it.
     */
    private void watcherSeesLockedAppInFront(String appList) throws Exception {
        // Entries are comma separated "package:x:y"; the tests show that a last field of 0 gives
        // the overlay and 1 gives FakeLockScreenActivity.
        prefs.edit().putString("app_lock_list_group1", appList).commit();
        // An hour-long interval means the watcher only makes another pass when it is interrupted,
        // so the test decides exactly when the next pass happens.
        MainService.appLockCheckInterval = 3600000L;
        service = Robolectric.buildService(MainService.class).get();
        // One 10 s deadline covers both busy waits, so a watcher that never settles makes the
        // asserts fail instead of hanging the test.
        long deadline = System.currentTimeMillis() + 10000;
        watcher = startWatcher(service, "applock_start_detection", "appWatchThread", deadline);
        putInFront(app, LOCKED);
        // Wakes the sleeping watcher early; putInFront must come first, or the woken pass would
        // find nothing new in front.
        watcher.interrupt();
        // The pass is complete once the service has noted LOCKED as currentPackage and the thread
        // is sleeping again; only then is it safe to run the main looper.
        while (!(LOCKED.equals(service.currentPackage) && watcher.getState() == Thread.State.TIMED_WAITING)
                && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        // Runs what the watcher's pass posted to the main thread, such as showing the overlay and
        // starting its activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the detection action and returns the service's watcher thread once it sleeps (or at the deadline). */
    static Thread startWatcher(MainService service, String action, String threadField, long deadline) throws Exception {
        // The action name is appended to the MainService prefix, e.g. "applock_start_detection"
        // gives the full start action.
        service.onStartCommand(new Intent("com.lansator.unitylock.lockcontroller.MainService." + action), 0, 1);
        // The thread is read reflectively from a static field of MainService, which is why get is
        // called with null.
        Field f = MainService.class.getDeclaredField(threadField);
        f.setAccessible(true);
        Thread watcher = (Thread) f.get(null);
        // TIMED_WAITING means the thread is in its timed sleep between passes; on reaching the
        // deadline the thread is returned in whatever state it is.
        while (watcher.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        return watcher;
    }

    /** Usage stats that show the package as the one last used, so the watcher sees it in front. */
    static void putInFront(Application app, String packageName) {
        // Usage covering the last minute with lastTimeUsed set to now, so LOCKED counts as the
        // package used most recently.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Overlay windows of the app's own views (activity and dialog windows left out). */
    static List<View> windows(Application app) {
        List<View> views = new ArrayList<>();
        // Only views whose class lies under com.lansator. are kept; activity decors and dialog
        // windows are framework classes and drop out.
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.getClass().getName().startsWith("com.lansator.")) {
                views.add(v);
            }
        }
        return views;
    }

    /**
     * A fixed 1080x1920 layout gives the grid real sizes, which cell needs to turn rows and
     * columns into touch points.
     */
    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** Centre of a grid cell of a view with the given number of rows (3 columns). */
    private static float[] cell(View grid, int rows, int row, int col) {
        // Example: a 900-wide grid with no padding gives w = 300, so column 1 has its centre at
        // 300 × 1.5 = 450.
        float w = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        float h = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / (float) rows;
        return new float[] {grid.getPaddingLeft() + w * (col + 0.5f), grid.getPaddingTop() + h * (row + 0.5f)};
    }

    private static void enterPin(LockPinView pin, int... digits) {
        for (int d : digits) {
            // Digits 1 to 9 fill rows 0 to 2 in reading order and 0 sits in the middle of row 3: 5
            // gives row 4/3 = 1, column 4%3 = 1; 9 gives row 2, column 2.
            float[] c = d == 0 ? cell(pin, 4, 3, 1) : cell(pin, 4, (d - 1) / 3, (d - 1) % 3);
            pin.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c[0], c[1]));
            pin.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c[0], c[1]));
        }
    }

    /**
     * The state after a correct app unlock: no overlay, LockLayer unlocked, LOCKED at the head of
     * the history, the unlock counter at 1, and the applock_unlock_done action with the package
     * extra as the next service start.
     */
    private void assertUnlockRecorded() {
        assertTrue(windows(app).isEmpty());
        assertFalse(LockLayer.getInstance().isLocked());
        assertTrue(prefs.getString("app_unlock_history_list", "").startsWith(LOCKED + ":"));
        assertEquals(1, prefs.getInt("app_lock_unlock_counter", 0));
        Intent done = shadowOf(app).getNextStartedService();
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.applock_unlock_done", done.getAction());
        assertEquals(LOCKED, done.getStringExtra("packagename"));
    }

    @Test
    public void registeredAppInFrontGetsThePatternLockAndTheRightPatternRecordsTheUnlock() throws Exception {
        // The seeded history entry shows whether a new unlock is added at the front (checked with
        // startsWith) while older entries are kept after a comma (endsWith).
        prefs.edit().putString("lock_screen_type", "0").putString("app_unlock_history_list", "com.other:5").commit();
        new PatternLockUtils(app).savePattern(Arrays.asList(LockPatternView.Cell.get(0, 0),
                LockPatternView.Cell.get(0, 1), LockPatternView.Cell.get(0, 2), LockPatternView.Cell.get(1, 2)));

        // LOCKED is the second of two registered apps, so the lookup must go further than the
        // first entry.
        watcherSeesLockedAppInFront("com.example.other:1:0," + LOCKED + ":1:0");

        assertEquals(1, windows(app).size());
        AppLockLayout lock = (AppLockLayout) windows(app).get(0);
        assertEquals("Locked App", ((TextView) lock.findViewById(R.id.app_name)).getText().toString());
        // Showing the lock raises app_lock_counter once, and BackGroundAppLockActivity is started
        // underneath it.
        assertEquals(1, prefs.getInt("app_lock_counter", 0));
        assertEquals(BackGroundAppLockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        layOut(lock);
        LockPatternView grid = (LockPatternView) lock.findViewById(R.id.lockPattern);
        float[] c = cell(grid, 3, 0, 0);
        // One stroke: DOWN on the first cell, MOVE through (0,1), (0,2) and (1,2), then UP on the
        // last cell, matching the saved pattern.
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, c[0], c[1]));
        c = cell(grid, 3, 0, 1);
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c[0], c[1]));
        c = cell(grid, 3, 0, 2);
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c[0], c[1]));
        c = cell(grid, 3, 1, 2);
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, c[0], c[1]));
        grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, c[0], c[1]));

        assertUnlockRecorded();
        // Checked after the new entry so the seeded one is known to survive behind it.
        assertTrue(prefs.getString("app_unlock_history_list", "").endsWith(",com.other:5"));
    }

    @Test
    public void registeredAppOnARegisteredAccessPointIsLetThrough() throws Exception {
        // The row's quoted SSID and BSSID match what connectWifi reports, so the app is let
        // through: no overlay and app_lock_counter stays 0.
        prefs.edit().putBoolean("wifi_registration_for_app_lock_enabled", true).commit();
        WifiRegistryDb db = new WifiRegistryDb(app).open();
        db.insert("\"home\"", "a0:00:00:00:00:01", "home", 1, 1, -1);
        db.close();
        ScreenLockTest.connectWifi(app, "home", "a0:00:00:00:00:01");

        watcherSeesLockedAppInFront(LOCKED + ":1:0");

        assertTrue(windows(app).isEmpty());
        assertEquals(0, prefs.getInt("app_lock_counter", 0));
    }

    @Test
    public void pinLockShowsOnlyAfterTheRightPinAndTheServiceNotesTheUnlockedApp() throws Exception {
        prefs.edit().putString("lock_screen_type", "1").commit();
        new PinLockUtils(app).savePin(Arrays.asList(1, 5, 9, 3));
        // No watcher is started here; the service only has to handle the unlock action at the end
        // of the test.
        service = Robolectric.buildService(MainService.class).get();

        // as MainService's showAppLockRunnable does for a registered app in front
        LockLayer.getInstance().startLock(app, LOCKED);

        AppLockLayout2 lock = (AppLockLayout2) windows(app).get(0);
        layOut(lock);
        LockPinView pin = (LockPinView) lock.findViewById(R.id.lockPin);
        // A wrong PIN keeps the single overlay and shows the wrong-pattern string in status1.
        enterPin(pin, 1, 2, 3, 4);
        assertEquals(1, windows(app).size());
        assertEquals(app.getString(R.string.lockscreen_pattern_wrong),
                ((TextView) lock.findViewById(R.id.status1)).getText().toString());

        enterPin(pin, 1, 5, 9, 3);
        assertUnlockRecorded();
        // the action LockLayer sent, handled by the service
        service.onStartCommand(new Intent("com.lansator.unitylock.lockcontroller.MainService.applock_unlock_done")
                .putExtra("packagename", LOCKED), 0, 1);
        // Handling applock_unlock_done stores the package in unlockedPackage.
        assertEquals(LOCKED, service.unlockedPackage);
    }

    private AlertDialog trapDialog(Intent started) {
        // setup runs the activity through create, start and resume, which shows the trap dialog;
        // the latest dialog is that one.
        Robolectric.buildActivity(FakeLockScreenActivity.class, started).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void trappedAppGetsTheFakeErrorAndOkGoesHome() throws Exception {
        watcherSeesLockedAppInFront(LOCKED + ":1:1");

        // A trapped app gets no overlay; the watcher starts FakeLockScreenActivity with the
        // package in target_pkg_name instead.
        assertTrue(windows(app).isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FakeLockScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LOCKED, started.getStringExtra("target_pkg_name"));

        AlertDialog dialog = trapDialog(started);
        assertTrue(dialog.isShowing());
        // A normal tap on OK closes the dialog, asks the service to reset the current top package
        // and goes to the home screen without locking.
        dialog.findViewById(R.id.fake_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.applock_reset_current_top_pkg",
                shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(LockLayer.getInstance().isLocked());
    }

    @Test
    public void longPressOnTheFakeOkShowsTheRealLock() {
        prefs.edit().putString("lock_screen_type", "1").commit();
        // Started directly, without the watcher, to test the dialog alone.
        Intent started = new Intent(Intent.ACTION_MAIN).setClass(app, FakeLockScreenActivity.class)
                .putExtra("target_pkg_name", LOCKED);

        AlertDialog dialog = trapDialog(started);
        // A long press opens the real lock; lock type "1" makes it the PIN layout AppLockLayout2.
        dialog.findViewById(R.id.fake_ok).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        AppLockLayout2 lock = (AppLockLayout2) windows(app).get(0);
        assertEquals("Locked App", ((TextView) lock.findViewById(R.id.app_name)).getText().toString());
        assertEquals(BackGroundAppLockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started: the one underneath the lock.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, prefs.getInt("app_lock_counter", 0));
    }

    /**
     * Each key is sent as a DOWN and then an UP event to the view, as a hardware key press would
     * be.
     */
    static void press(View v, int... keyCodes) {
        for (int k : keyCodes) {
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
        }
    }

    @Test
    public void volumeKeyEmergencyResetOnThePinAppLockClearsTheLocks() throws Exception {
        final int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;
        // Both start flags are set so the test can check that the emergency reset turns them off.
        prefs.edit().putString("lock_screen_type", "1").putBoolean("app_lock_start", true)
                .putBoolean("service_start_pre", true)
                // the code the view shows; it stands for 0xAAAA (no Google account: "None")
                .putString("emergency_code", BlowfishCipher.encrypt("None+placeholder_salt", "43690")).commit();
        new PinLockUtils(app).savePin(Arrays.asList(1, 5, 9, 3));
        LockLayer.getInstance().startLock(app, LOCKED);
        AppLockLayout2 lock = (AppLockLayout2) windows(app).get(0);

        // Seven volume presses switch the view to emergency mode; its title changes and status1
        // shows the stored encrypted code.
        press(lock, up, up, down, up, down, down, up);
        assertEquals("Emergency mode", ((TextView) lock.findViewById(R.id.app_name)).getText().toString());
        assertEquals(prefs.getString("emergency_code", null), ((TextView) lock.findViewById(R.id.status1)).getText().toString());

        // the 16 bits of the number, most significant first (up = 1)
        press(lock, up, down, up, down, up, down, up, down, up, down, up, down, up, down, up, down);

        // After the reset: no overlay, pin.key deleted, both start flags false, the code emptied
        // and a toast shown.
        assertTrue(windows(app).isEmpty());
        assertFalse(new File(KEY_DIR + "pin.key").exists());
        assertFalse(prefs.getBoolean("app_lock_start", true));
        assertFalse(prefs.getBoolean("service_start_pre", true));
        assertEquals("", prefs.getString("emergency_code", null));
        assertEquals(app.getString(R.string.emergency_mode_clear), ShadowToast.getTextOfLatestToast());
        // Runs main-looper work due in the next 3 seconds; after that the most recent broadcast is
        // stop_service.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.stop_service", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void lockedAppKeepsItsNameAndIconWhateverTheirKind() {
        prefs.edit().putString("lock_screen_type", "1").commit();
        // a styled label and an adaptive icon, as current apps have
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.styled";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.styled";
        // A SpannableString label must still come out as the plain text "Styled App" on the lock.
        info.applicationInfo.nonLocalizedLabel = new SpannableString("Styled App");
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.styled",
                new AdaptiveIconDrawable(new ColorDrawable(0xff00ff00), new ColorDrawable(0xff0000ff)));

        LockLayer.getInstance().startLock(app, "com.example.styled");

        AppLockLayout2 lock = (AppLockLayout2) windows(app).get(0);
        assertEquals("Styled App", ((TextView) lock.findViewById(R.id.app_name)).getText().toString());
        // The adaptive icon must end up as a non-null drawable in app_icon.
        assertNotNull(((ImageView) lock.findViewById(R.id.app_icon)).getDrawable());
    }
}
