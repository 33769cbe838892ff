/*
 * Robolectric tests of the timed screen lock as the system drives it. setUp puts a fresh
 * LockController into its static field by reflection, clears MainReceiver's static flags and
 * builds the activity that sits under the overlay. Each test sends broadcasts straight to one
 * MainReceiver, or through sendBroadcast for the app's registered receivers, and advances the main
 * looper to run delayed locks. It then finds the overlay in the window manager and touches the
 * real pattern or PIN views. Service actions that the views or receiver send are handed to a
 * MainService wired to the same receiver. tearDown removes the lock, clears the flags and deletes
 * all four key files.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.locknow.LockNowActivity;
import com.lansator.unitylock.lockscreen.LockScreenView;
import com.lansator.unitylock.lockscreen.LockScreenView2;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.patternlock.PinLockUtils;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.WifiLockDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The timed screen lock as the system drives it: broadcasts into MainReceiver, LockController's
 * overlay window, the real pattern/PIN views touched, and the service actions they send.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {
    /**
     * Prefix shared by every MainService action string; tests append names such as
     * "start_service".
     */
    private static final String MS = "com.lansator.unitylock.lockcontroller.MainService.";

    private Application app;
    private SharedPreferences prefs;
    private MainReceiver receiver;
    private android.app.Activity under;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = AppConfig.getPrefs(app);
        // lock_time "0" makes a screen-off lock come almost at once, which lockNow relies on after
        // idling 100 ms.
        prefs.edit().putBoolean("service_start", true).putBoolean("screen_lock_start", true)
                .putString("lock_time", "0")
                // "1": plain tint; the wallpaper mode ("0") needs a WallpaperManager this Robolectric
                // cannot build at sdk 35 (ClassNotFoundException android.app.wallpaper.WallpaperDescription)
                .putString("lock_background", "1").commit();
        // fresh singleton and receiver state for every test
        Constructor<LockController> c = LockController.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = LockController.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, c.newInstance());
        // These static flags outlive the receiver object, so they are cleared both here and in
        // tearDown.
        MainReceiver.screenLocked = false;
        MainReceiver.inCall = false;
        MainReceiver.appWatcherInterrupted = false;
        MainService.running = false;
        receiver = new MainReceiver();
        // The activity gets this test's receiver, the same one the tests feed broadcasts into.
        BackGroundScreenLockActivity.setReceiver(receiver);
        // the activity under the overlay, which startLock starts and Robolectric doesn't launch;
        // held here, as its class keeps it only weakly
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        under = Robolectric.buildActivity(BackGroundScreenLockActivity.class).create().get();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @After
    public void tearDown() {
        LockController.getInstance().stopLock();
        MainReceiver.screenLocked = false;
        MainReceiver.inCall = false;
        MainReceiver.appWatcherInterrupted = false;
        File dir = new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/files/");
        // Both the normal and the "another_" variant of each key file are deleted, so no pattern
        // or PIN leaks between tests.
        for (String key : new String[]{"gesture.key", "another_gesture.key", "pin.key", "another_pin.key"}) {
            new File(dir, key).delete();
        }
    }

    private void receive(String action) {
        // Calling onReceive directly skips registration and delivers the intent at once, on the
        // test thread.
        receiver.onReceive(app, new Intent(action));
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private List<View> windows() {
        // Every view the window manager holds, unfiltered, unlike AppLockTest.windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private List<Intent> startedActivities() {
        List<Intent> list = new ArrayList<>();
        Intent i;
        // Drains the queue of started activities, so a later call sees only activities started
        // after this one.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            list.add(i);
        }
        return list;
    }

    private static boolean hasComponent(List<Intent> intents, Class<?> cls) {
        for (Intent i : intents) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Locks the screen the normal way: screen off with lock_time 0. */
    private View lockNow() {
        // Fails at once unless the screen-off broadcast leads to exactly one overlay within 100
        // ms.
        receive(Intent.ACTION_SCREEN_OFF);
        idle(100);
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the digits on the real PIN keypad (rows 1-2-3 / 4-5-6 / 7-8-9 / clear-0-delete). */
    private static void typePin(LockPinView pin, int... digits) {
        for (int d : digits) {
            // Same keypad layout as the javadoc: 7 gives row 6/3 = 2 and column 6%3 = 0, and 0
            // gives row 3, column 1; positions use the view's own square sizes.
            int row = d == 0 ? 3 : (d - 1) / 3;
            int col = d == 0 ? 1 : (d - 1) % 3;
            float x = pin.getPaddingLeft() + (col + 0.5f) * pin.getSquareWidth();
            float y = pin.getPaddingTop() + (row + 0.5f) * pin.getSquareHeight();
            touch(pin, MotionEvent.ACTION_DOWN, x, y);
            touch(pin, MotionEvent.ACTION_UP, x, y);
            idle(400); // past the double-tap timeout
        }
    }

    /** Draws a pattern on the real 3x3 grid, cell by cell, as {row, column} pairs. */
    private static void drawPattern(LockPatternView grid, int[]... cells) {
        // Example: a 900x900 grid with no padding has 300-pixel squares, so {2, 1} is touched at x
        // = 450, y = 750.
        float sw = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        float sh = (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            float x = grid.getPaddingLeft() + (cells[i][1] + 0.5f) * sw;
            float y = grid.getPaddingTop() + (cells[i][0] + 0.5f) * sh;
            // The first cell starts the stroke with DOWN and the others extend it with MOVE; UP is
            // sent on the last cell only, ending the pattern there.
            touch(grid, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length - 1) {
                touch(grid, MotionEvent.ACTION_UP, x, y);
            }
        }
    }

    private MainService serviceBehindTheCheck() {
        MainService service = Robolectric.buildService(MainService.class).get();
        // The service is wired to the test's receiver, so actions it handles act on the state the
        // tests check.
        service.screenReceiver = receiver;
        return service;
    }

    @Test
    public void pinLockComesAfterLockTimeAndTheRightPinRemovesItAndCounts() {
        // With a lock_time of 5000 the overlay must be missing at 5000 ms and present by 5100 ms.
        prefs.edit().putString("lock_time", "5000").putString("lock_screen_type", "1").commit();
        new PinLockUtils(app).savePin(Arrays.asList(1, 2, 3, 4));

        receive(Intent.ACTION_SCREEN_OFF);
        idle(5000);
        assertTrue(windows().isEmpty());
        idle(100);
        assertEquals(1, windows().size());
        View lock = windows().get(0);
        // PIN type "1" gives LockScreenView2, added as an application overlay window.
        assertTrue(lock instanceof LockScreenView2);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        assertTrue(MainReceiver.screenLocked);
        assertEquals(1, prefs.getInt("lock_counter", 0));
        assertTrue(hasComponent(startedActivities(), BackGroundScreenLockActivity.class));

        LockPinView pin = lock.findViewById(R.id.lockPin);
        layout(pin, 600, 800);
        typePin(pin, 1, 2, 3, 4);

        assertTrue(windows().isEmpty());
        assertFalse(MainReceiver.screenLocked);
        assertEquals(1, prefs.getInt("unlock_counter", 0));
        // the view asks the service to record the unlock for the statistics
        Intent stats = shadowOf(app).getNextStartedService();
        assertEquals(MS + "screen_unlock_record_analysis", stats.getAction());
        // Handing the recorded action to the service raises the day-0 counter of
        // lock_unlock_counter.
        serviceBehindTheCheck().onStartCommand(stats, 0, 1);
        assertEquals(1, prefs.getInt("lock_unlock_counter_day0", 0));

        // the unlocked view no longer counts screen-ons
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void patternLockIsShownAtOnceAndTheRightPatternRemovesIt() {
        prefs.edit().putString("lock_screen_type", "0").commit();
        // The saved pattern runs down the left column and then right to (2,1); drawPattern traces
        // the same cells.
        new PatternLockUtils(app).savePattern(Arrays.asList(LockPatternView.Cell.get(0, 0),
                LockPatternView.Cell.get(1, 0), LockPatternView.Cell.get(2, 0), LockPatternView.Cell.get(2, 1)));

        View lock = lockNow();
        assertTrue(lock instanceof LockScreenView);
        LockPatternView grid = lock.findViewById(R.id.lockPattern);
        layout(grid, 900, 900);
        drawPattern(grid, new int[]{0, 0}, new int[]{1, 0}, new int[]{2, 0}, new int[]{2, 1});

        assertTrue(windows().isEmpty());
        assertEquals(1, prefs.getInt("lock_counter", 0));
        assertEquals(1, prefs.getInt("unlock_counter", 0));
        assertEquals(MS + "screen_unlock_record_analysis", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void wrongPinsAreCountedAndTheEleventhLocksInputFor60Seconds() {
        prefs.edit().putString("lock_screen_type", "1").commit();
        new PinLockUtils(app).savePin(Arrays.asList(1, 2, 3, 4));
        View lock = lockNow();
        LockPinView pin = lock.findViewById(R.id.lockPin);
        TextView status = lock.findViewById(R.id.status1);
        layout(pin, 600, 800);

        typePin(pin, 9, 9, 9, 9);
        assertEquals(app.getString(R.string.lockscreen_pattern_wrong), status.getText().toString());
        assertEquals(1, windows().size());
        // The first wrong PIN plus these ten make eleven; the eleventh sets a lockout deadline in
        // the preferences between 55 and 60 s ahead of elapsedRealtime and disables the keypad.
        for (int i = 2; i <= 11; i++) {
            typePin(pin, 9, 9, 9, 9);
        }
        long deadline = prefs.getLong("lockscreen.lockoutattemptdeadline", 0);
        assertTrue(deadline > SystemClock.elapsedRealtime() + 55000);
        assertTrue(deadline <= SystemClock.elapsedRealtime() + 60000);
        assertFalse(pin.isEnabled());
        // the right PIN does nothing while input is locked
        typePin(pin, 1, 2, 3, 4);
        assertEquals(1, windows().size());

        // Once the 60 s pass, the keypad is enabled again, status1 asks for the PIN again, and the
        // right PIN then removes the lock.
        idle(60000);
        assertTrue(pin.isEnabled());
        assertEquals(app.getString(R.string.lockscreen_pin_instructions_again), status.getText().toString());
        typePin(pin, 1, 2, 3, 4);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void screenOnBeforeLockTimeCancelsThePendingLock() {
        prefs.edit().putString("lock_time", "5000").putString("lock_screen_type", "1").commit();
        receive(Intent.ACTION_SCREEN_OFF);
        idle(2000);
        // A screen-on at 2 s, before the 5 s lock_time, cancels the pending lock, so even 10 s
        // later no lock is shown or counted.
        receive(Intent.ACTION_SCREEN_ON);
        idle(10000);
        assertTrue(windows().isEmpty());
        assertFalse(MainReceiver.screenLocked);
        assertEquals(0, prefs.getInt("lock_counter", 0));
    }

    @Test
    public void trustedWifiRowRemovesTheLockAtScreenOn() {
        prefs.edit().putString("lock_screen_type", "1").putBoolean("wifi_registration_for_screen_lock_enabled", true).commit();
        WifiLockDatabase db = new WifiLockDatabase(app).open();
        // Two rows are stored, so the match must be made against the right row, by both name and
        // access point.
        db.insert("\"office\"", "a0:00:00:00:00:02", "office", 1, 1, 0);
        db.insert("\"home\"", "a0:00:00:00:00:01", "home", 1, 1, 0);
        db.close();

        // the same name from another access point keeps the lock
        connectWifi(app, "home", "a0:00:00:00:00:03");
        lockNow();
        receive(Intent.ACTION_SCREEN_ON);
        assertEquals(1, windows().size());

        connectWifi(app, "home", "a0:00:00:00:00:01");
        // Now both SSID and BSSID match, so the lock is removed and counted as an unlock.
        receive(Intent.ACTION_SCREEN_ON);

        assertTrue(windows().isEmpty());
        assertFalse(MainReceiver.screenLocked);
        assertEquals(1, prefs.getInt("unlock_counter", 0));
    }

    /** A connected Wi-Fi network of this name whose access point has this BSSID; the device keeps its own MAC. */
    static void connectWifi(Application app, String ssid, String bssid) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        // The WifiInfo reports the given SSID and BSSID, and a connected TYPE_WIFI network is
        // added so connectivity checks also see Wi-Fi.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setMacAddress("02:00:00:00:00:00");
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectedBluetoothAudioRemovesTheLockAtScreenOn() {
        // With the Bluetooth preference on and A2DP connected, a screen-on removes the lock and
        // counts an unlock.
        prefs.edit().putString("lock_screen_type", "1").putBoolean("bt_nolock_for_screen_lock", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);

        lockNow();
        receive(Intent.ACTION_SCREEN_ON);

        assertTrue(windows().isEmpty());
        assertFalse(MainReceiver.screenLocked);
        assertEquals(1, prefs.getInt("unlock_counter", 0));
    }

    @Test
    public void autoUnlockAppInFrontInterruptsTheWatcherAndRemovesTheLock() {
        String nav = "com.example.navigation";
        PackageInfo pi = new PackageInfo();
        pi.packageName = nav;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = nav;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // The navigation app was last used 1 s ago and is the second entry of the comma-separated
        // auto-unlock list.
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(nav)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now - 1000).setLastTimeUsed(now - 1000).build());
        prefs.edit().putString("lock_screen_type", "1").putString("autounlock_applist", "com.example.mail," + nav).commit();

        lockNow();
        receive(Intent.ACTION_SCREEN_ON);
        // The receiver only asks the service to interrupt the watcher (action spelled "interupt"
        // as the code has it); the lock stays until the service handles it.
        Intent interrupt = shadowOf(app).getNextStartedService();
        assertEquals(MS + "interupt_application_watcher", interrupt.getAction());
        assertEquals(1, windows().size());

        // Handling the interrupt removes the lock and sets appWatcherInterrupted.
        serviceBehindTheCheck().onStartCommand(interrupt, 0, 1);
        assertTrue(windows().isEmpty());
        assertFalse(MainReceiver.screenLocked);
        assertTrue(MainReceiver.appWatcherInterrupted);
    }

    @Test
    public void lockScreenOffTimeStartsLockNowActivityWhileStillLocked() {
        prefs.edit().putString("lock_screen_type", "1").putString("lock_screen_off_time", "3000").commit();
        lockNow();
        // Activities from locking are drained first, so the checks below see only LockNowActivity.
        startedActivities();
        receive(Intent.ACTION_SCREEN_ON);
        // lock_screen_off_time 3000: LockNowActivity is not started by 2.9 s after screen-on but
        // is by 3.1 s.
        idle(2900);
        assertFalse(hasComponent(startedActivities(), LockNowActivity.class));
        idle(200);
        assertTrue(hasComponent(startedActivities(), LockNowActivity.class));
    }

    private void phone(String state) {
        receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void ringingRemovesTheLockAndIdleLocksAgain() {
        prefs.edit().putString("lock_screen_type", "1").commit();
        lockNow();

        // A ringing call removes the lock at once.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(windows().isEmpty());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // the screen goes off during the call: no timer is armed
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        receive(Intent.ACTION_SCREEN_OFF);
        idle(1000);
        assertTrue(windows().isEmpty());

        // Returning to idle locks again within 10 ms; lock_counter reaches 2 because the first
        // lock counted too.
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        idle(10);
        assertEquals(1, windows().size());
        assertTrue(MainReceiver.screenLocked);
        assertEquals(2, prefs.getInt("lock_counter", 0));
    }

    @Test
    public void bootStartsTheServiceAndAppLockDetection() {
        prefs.edit().putBoolean("app_lock_start", true).commit();
        // Sent through sendBroadcast so the app's own registered receiver handles it;
        // start_service must come before applock_start_detection.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MS + "start_service", shadowOf(app).getNextStartedService().getAction());
        assertEquals(MS + "applock_start_detection", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void onlyAReplacementOfThisPackageRestartsTheService() {
        // The package name comes from the intent's data URI; a replacement of another package
        // starts nothing.
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertEquals(null, shadowOf(app).getNextStartedService());

        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertEquals(MS + "start_service", shadowOf(app).getNextStartedService().getAction());

        // Android 8 and later send the updated app only MY_PACKAGE_REPLACED
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MS + "start_service", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void bootDoesNothingWhileTheServiceIsOffOrABootLockNeedsRefresh() {
        // With service_start false, boot starts nothing.
        prefs.edit().putBoolean("service_start", false).commit();
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("service_start", true).commit();
        // With the service on but the controller flagged for refresh, boot still starts nothing.
        LockController.getInstance().setNeedRefresh(true);
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    private void png(String name, int size) throws Exception {
        // A square RGB image written with the host JVM's ImageIO into the app's files directory;
        // its width later shows which file was loaded.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", new File(app.getFilesDir(), name));
    }

    private android.graphics.drawable.Drawable background(View lock) {
        return ((android.widget.ImageView) lock.findViewById(R.id.imageViewBackground)).getDrawable();
    }

    @Test
    public void anEmergencyCodeThatCantBeDecodedNeverRemovesTheLock() throws Exception {
        final int up = android.view.KeyEvent.KEYCODE_VOLUME_UP, down = android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
        // kept under another account than this device's ("None")
        prefs.edit().putString("lock_screen_type", "1")
                .putString("emergency_code", BlowfishCipher.encrypt("someone@example.com+placeholder_salt", "43690")).commit();
        new PinLockUtils(app).savePin(Arrays.asList(1, 2, 3, 4));
        View lock = lockNow();
        AppLockTest.press(lock, up, up, down, up, down, down, up);
        // Sixteen presses follow entry into emergency mode; the lock and pin.key must both
        // survive.
        AppLockTest.press(lock, down, down, down, down, down, down, down, down, down, down, down, down, down, down, down, down);
        assertEquals(1, windows().size());
        assertTrue(new File(Environment.getDataDirectory(), "data/" + app.getPackageName() + "/files/pin.key").exists());
    }

    @Test
    public void userImageBackgroundIsShownWithTheChosenTransparency() throws Exception {
        png("lock_bg.png", 30);
        // Mode "2" loads the single user file; a transparency of 40 shows as alpha 153, which is
        // 60 % of 255.
        prefs.edit().putString("lock_screen_type", "1").putString("lock_background", "2")
                .putString("lock_background_user_file", "lock_bg.png").putInt("background_transparency", 40).commit();
        View lock = lockNow();
        android.graphics.drawable.BitmapDrawable bg = (android.graphics.drawable.BitmapDrawable) background(lock);
        assertEquals(30, bg.getBitmap().getWidth());
        assertEquals(153, bg.getAlpha());
    }

    @Test
    public void rotatingBackgroundSkipsEmptySlotsAndWrapsAround() throws Exception {
        png("slot1.png", 11);
        png("slot3.png", 33);
        // Mode "3" rotates over the numbered slots; slot 2 is empty, so the widths go 11, 33 and
        // then back to 11.
        prefs.edit().putString("lock_screen_type", "1").putString("lock_background", "3")
                .putString("lock_background_user_file_1", "slot1.png")
                .putString("lock_background_user_file_3", "slot3.png").commit();
        int[] expected = {11, 33, 11};
        for (int width : expected) {
            View lock = lockNow();
            assertEquals(width, ((android.graphics.drawable.BitmapDrawable) background(lock)).getBitmap().getWidth());
            // Each lock is removed before the next, so every lockNow builds a fresh overlay and
            // moves to the next slot.
            LockController.getInstance().stopLock();
        }
    }

    @Test
    public void lockTimeThatRanOutInDeepSleepLocksAtScreenOn() {
        prefs.edit().putString("lock_time", "5000").putString("lock_screen_type", "1").commit();
        receive(Intent.ACTION_SCREEN_OFF);
        // 6 s of wall-clock time pass in deep sleep, where the uptime-based runnable does not run
        // (System.currentTimeMillis is the host clock here, so the stored set time is moved back)
        prefs.edit().putLong("screen_lock_set_time", prefs.getLong("screen_lock_set_time", 0) - 6000).commit();
        idle(0);
        assertTrue(windows().isEmpty());

        receive(Intent.ACTION_SCREEN_ON);
        idle(0);
        // The screen-on notices that the time ran out and locks at once, then resets
        // screen_lock_set_time to 0.
        assertEquals(1, windows().size());
        assertTrue(MainReceiver.screenLocked);
        assertEquals(0, prefs.getLong("screen_lock_set_time", -1));
    }

    @Test
    public void serviceStartWithTheScreenOffLocksAfterTheRemainingTime() {
        // The lock was armed 20 s ago with a 60 s lock_time, so a start with the screen off must
        // lock after the remaining 40 s.
        long setTime = System.currentTimeMillis() - 20000;
        prefs.edit().putString("lock_time", "60000").putString("lock_screen_type", "1")
                .putLong("screen_lock_set_time", setTime).commit();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Overlay permission is granted so the service start can add the overlay.
        ShadowSettings.setCanDrawOverlays(true);

        serviceBehindTheCheck().onStartCommand(new Intent(MS + "start_service"), 0, 1);
        idle(39000);
        // No lock at 39 s, one lock by 40.2 s; the original set time is kept, not replaced by the
        // start time.
        assertTrue(windows().isEmpty());
        idle(1200);
        assertEquals(1, windows().size());
        assertEquals(setTime, prefs.getLong("screen_lock_set_time", 0));
    }
}
