/*
 * Exercises MainService's onStartCommand actions one at a time under Robolectric. setUp builds the
 * service without running onCreate, gives it a fresh MainReceiver, grants overlay permission and
 * marks the service as started in preferences. Each test sends actions through start() and
 * inspects what the shadows recorded: notifications, foreground state, started and bound services,
 * registered receivers and preference counters. Kids lock tests pair the service with a sleeping
 * watcher thread and fake the foreground app through usage stats and the task list. tearDown stops
 * both detection loops and clears the static running flag, so threads and state don't carry into
 * the next test.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.Time;

import org.robolectric.RuntimeEnvironment;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * MainService actions, driven through onStartCommand behind the signature check of onCreate
 * (which would end the JVM): the service gets the receiver onCreate would have made.
 */
@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    /**
     * Every MainService action is this prefix plus a suffix such as start_service.
     */
    private static final String MS = "com.lansator.unitylock.lockcontroller.MainService.";

    private Application app;
    private SharedPreferences prefs;
    private MainService service;
    private android.app.Activity under;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppConfig.getPrefs(app);
        prefs.edit().putBoolean("service_start", true).commit();
        // This is static shadow state, so the test that denies the permission only affects itself:
        // setUp grants it again before each test.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(MainService.class).get();
        // What onCreate does after its signature and permission checks.
        service.screenReceiver = new MainReceiver();
        // The background activity gets the same receiver instance as the service.
        BackGroundScreenLockActivity.setReceiver(service.screenReceiver);
        // running is static; it is reset so that isRunning reflects only what this test's
        // start_service did.
        MainService.running = false;
        // the activity under the overlay, which startLock starts and Robolectric doesn't launch;
        // held here, as its class keeps it only weakly
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        under = Robolectric.buildActivity(BackGroundScreenLockActivity.class).create().get();
        // Creating the activity can replace the JVM-wide default uncaught-exception handler;
        // restoring the saved one keeps that from reaching JUnit and later tests.
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @After
    public void tearDown() {
        // Ends the kids and app-lock watcher threads that some tests start, so none of them runs
        // on into the next test.
        service.onStartCommand(new Intent(MS + "kidslock_stop_detection"), 0, 9);
        service.onStartCommand(new Intent(MS + "applock_stop_detection"), 0, 9);
        MainService.running = false;
    }

    private int start(String action) {
        // Returns onStartCommand's result so a test can check the restart mode; startId is fixed
        // because nothing here depends on it.
        return service.onStartCommand(new Intent(app, MainService.class).setAction(action), 0, 1);
    }

    private List<Intent> startedServices() {
        List<Intent> list = new ArrayList<>();
        Intent i;
        // Drains Robolectric's queue of startService intents in order, so a later call sees only
        // services started after it.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            list.add(i);
        }
        return list;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> list = new ArrayList<>();
        for (Intent i : intents) {
            // An intent sent to a component without an action, such as the start of the helper
            // service, is listed by its class name.
            list.add(i.getAction() != null ? i.getAction() : i.getComponent().getClassName());
        }
        return list;
    }

    @Test
    public void startServicePostsNotificationWithChosenIconRegistersReceiverAndStartsAppLockDetection() {
        // Icon index 3 and app lock enabled, with kids lock left unset.
        prefs.edit().putInt("statusbar_icon_index", 3).putBoolean("app_lock_start", true).commit();

        // START_STICKY asks the system to recreate the service after it has been killed.
        assertEquals(android.app.Service.START_STICKY, start(MS + "start_service"));

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertNotNull(n);
        assertEquals(AppConfig.iconResIds[3], n.getSmallIcon().getResId());
        assertEquals("com.lansator.unitylock.Service", n.getChannelId());
        // The notification posted with id 1 is also the one the service runs in the foreground
        // with.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(MainService.isRunning());
        // the helper service is started (and bound), then app-lock detection, not kids lock
        List<String> started = actions(startedServices());
        assertEquals(MainHelperService.class.getName(), started.get(0));
        assertTrue(started.contains(MS + "applock_start_detection"));
        assertFalse(started.contains(MS + "kidslock_start_detection"));
        // One bound connection: the binding to MainHelperService made during start_service.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        boolean registered = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Only the wrapper for the service's own receiver counts, and its single filter must
            // carry the screen-off, phone-state and stop_service actions.
            if (w.getBroadcastReceiver() == service.screenReceiver) {
                registered = w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)
                        && w.getIntentFilter().hasAction("android.intent.action.PHONE_STATE")
                        && w.getIntentFilter().hasAction(MS + "stop_service");
            }
        }
        assertTrue(registered);
    }

    @Test
    public void startServiceWithKidsLockStartsKidsDetectionInstead() {
        // With both flags set, kids lock takes priority and app-lock detection is not started.
        prefs.edit().putBoolean("kids_lock_start", true).putBoolean("app_lock_start", true).commit();
        start(MS + "start_service");
        List<String> started = actions(startedServices());
        assertTrue(started.contains(MS + "kidslock_start_detection"));
        assertFalse(started.contains(MS + "applock_start_detection"));
    }

    @Test
    public void startServiceWithoutOverlayPermissionAsksForItAndPostsNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        start(MS + "start_service");
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:" + app.getPackageName(), asked.getDataString());
        assertFalse(MainService.isRunning());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1));
        // started in the foreground, it must still go there once before it stops itself
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stopServiceBroadcastReachesTheServiceWhichStopsItself() {
        // Starting the service registers the receiver; the drain empties the started-service
        // queue, so the forwarded stop is the next entry.
        start(MS + "start_service");
        startedServices();

        // the app's own stop request: a broadcast that the registered receiver forwards
        app.sendBroadcast(new Intent(MS + "stop_service"));
        // Delivers the broadcast to the registered receiver, which runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(MS + "stop_service", forwarded.getAction());

        // Fed back by hand, because Robolectric only records started services and doesn't run
        // their commands.
        service.onStartCommand(forwarded, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The helper connection bound during start_service is released on stop.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void showStatusbarIconUsesTheStoredIndexAndHideDropsTheNotification() {
        // Index 12 is a valid slot in AppConfig.iconResIds.
        prefs.edit().putInt("statusbar_icon_index", 12).commit();
        start(MS + "show_statusbar_icon");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(AppConfig.iconResIds[12], shadowOf(nm).getNotification(1).getSmallIcon().getResId());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        start(MS + "hide_statusbar_icon");
        assertTrue(shadowOf(service).isForegroundStopped());
        // Hiding the icon leaves the foreground and also removes the notification.
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void showStatusbarIconFallsBackForAnIndexOrIdThatDoesNotExist() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 16 maps to no icon, so the default ic_stb_key2 is shown.
        prefs.edit().putInt("statusbar_icon_index", 16).commit();
        start(MS + "show_statusbar_icon");
        assertEquals(R.drawable.ic_stb_key2, shadowOf(nm).getNotification(1).getSmallIcon().getResId());

        // an old stored resource id that no longer resolves
        prefs.edit().remove("statusbar_icon_index").putInt("statusbar_icon", 0x7f0fffff).commit();
        // Without an index the older statusbar_icon key is read, and an id that no longer resolves
        // gets the same default.
        start(MS + "show_statusbar_icon");
        assertEquals(R.drawable.ic_stb_key2, shadowOf(nm).getNotification(1).getSmallIcon().getResId());
    }

    private static int today() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // Julian day number of now in the local timezone, the same form as the date stored in
        // lock_unlock_counter_last_open_date.
        return Time.getJulianDay(now.toMillis(false), now.gmtoff);
    }

    @Test
    public void statisticsActionsCountTodayAndShiftTheWindowOnANewDay() {
        // Two screen-on records and one unlock record, all counted in today's day0 slot.
        start(MS + "screen_on_record_analysis");
        start(MS + "screen_on_record_analysis");
        start(MS + "screen_unlock_record_analysis");
        assertEquals(2, prefs.getInt("lock_screen_on_counter_day0", 0));
        assertEquals(1, prefs.getInt("lock_unlock_counter_day0", 0));
        assertEquals(today(), prefs.getInt("lock_unlock_counter_last_open_date", 0));

        // two days later: the old day moves to day2, the skipped day is 0, and the finished day's
        // total goes to its weekday sum
        int last = today() - 2;
        // Backdated by two days, with 5 unlocks on day0 and 3 on day1 at that time.
        prefs.edit().putInt("lock_unlock_counter_last_open_date", last).putInt("lock_unlock_counter_day0", 5)
                .putInt("lock_unlock_counter_day1", 3).commit();
        start(MS + "screen_unlock_record_analysis");
        // Worked example: a two-day gap shifts every slot by two, so the old day0 value 5 goes to
        // day2 and the old day1 value 3 to day3. The skipped day leaves day1 at 0, and today's new
        // unlock makes day0 1.
        assertEquals(1, prefs.getInt("lock_unlock_counter_day0", 0));
        assertEquals(0, prefs.getInt("lock_unlock_counter_day1", -1));
        assertEquals(5, prefs.getInt("lock_unlock_counter_day2", 0));
        assertEquals(3, prefs.getInt("lock_unlock_counter_day3", 0));
        Time t = new Time();
        t.setJulianDay(last);
        String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        // The old day0's weekday, taken from its Julian day, names the sum key; its total of 5 is
        // added there, and that weekday's _count becomes 1.
        assertEquals(5, prefs.getInt("lock_unlock_counter_day_" + days[t.weekDay], 0));
        assertEquals(1, prefs.getInt("lock_unlock_counter_day_" + days[t.weekDay] + "_count", 0));
    }

    /**
     * A per-instance counter, so each front call within a test gets a timestamp 10 ms later than
     * the one before.
     */
    private int frontCount = 0;

    /** Puts pkg in front: the newest usage stats entry and the top task. */
    private void front(String pkg) {
        // Example: the first call is stamped 1000 ms before now and the second 990 ms before now,
        // so the latest front call is the newest usage entry.
        long now = System.currentTimeMillis() - 1000 + 10 * frontCount++;
        shadowOf((android.app.usage.UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                android.app.usage.UsageStatsManager.INTERVAL_DAILY,
                org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 60000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        // The top task is set as well, so both the task list and usage stats name pkg as the app
        // in front.
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(pkg, pkg + ".Main");
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
    }

    @Test
    public void kidsLockStartLocksOnlyWhenTheAppInFrontIsNotAllowed() throws Exception {
        // the watcher thread finds no app in front and sleeps: only the check at start runs below
        MainService.kidsLockCheckInterval = 3600000L;
        AppLockTest.startWatcher(service, "kidslock_start_detection", "kidsWatchThread", System.currentTimeMillis() + 10000);
        // The game is in front before the list is written, so the check at start sees it.
        front("com.example.game");
        // the allowed app in front is the second entry: the first one must not queue a lock
        prefs.edit().putString("kids_lock_list_group1", "com.example.paint:Paint:1:0,com.example.game:Game:1:0").commit();
        // Sent while the watcher sleeps, so only the service's immediate check runs.
        start(MS + "kidslock_start_detection");
        shadowOf(Looper.getMainLooper()).idle();
        // No lock was queued: the counter is untouched and the manager is unlocked, while the app
        // in front is still recorded.
        assertEquals(0, prefs.getInt("kids_lock_counter", 0));
        assertFalse(KidsLockManager.getInstance().isLocked());
        assertEquals("com.example.game", service.currentPackage);

        // The game is now no longer in the group.
        prefs.edit().putString("kids_lock_list_group1", "com.example.paint:Paint:1:0").commit();
        // Makes the service read the stored list again before the next check.
        start(MS + "kidslock_update_reg_list");
        start(MS + "kidslock_start_detection");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KidsLockManager.getInstance().isLocked());
        // targetPackage holds the app the lock was raised against.
        assertEquals("com.example.game", service.targetPackage);
    }

    @Test
    public void kidsLockStartWithNoKnownAppInFrontKeepsCurrentPackageNonNull() {
        prefs.edit().putString("kids_lock_list_group1", "com.example.paint:Paint:1:0").commit();
        // No front call, so usage stats are empty and no foreground package is found.
        start(MS + "kidslock_start_detection");
        shadowOf(Looper.getMainLooper()).idle();
        // the watcher threads synchronise on currentPackage
        assertEquals("", service.currentPackage);
        assertFalse(KidsLockManager.getInstance().isLocked());
    }

    @Test
    public void siblingLauncherInFrontCountsAsNoForegroundApp() {
        front("com.example.mail");
        // An ordinary package is reported as the app in front.
        assertEquals("com.example.mail", MainService.queryForegroundPackage(app));
        front("com.lansator.sublauncher");
        // com.lansator.sublauncher is the newest entry here, yet queryForegroundPackage returns
        // null for it.
        assertNull(MainService.queryForegroundPackage(app));
    }

    @Test
    public void aRepeatedStartServiceStillDeliversEachScreenOffOnce() {
        // lock_time 0 locks right after screen off; type "1" is the PIN lock, on the plain tint
        // background.
        prefs.edit().putBoolean("screen_lock_start", true).putString("lock_time", "0")
                .putString("lock_screen_type", "1").putString("lock_background", "1").commit();
        // start_service comes again from the settings screens while the service runs
        start(MS + "start_service");
        start(MS + "start_service");

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // 200 ms of main-looper time is enough for a lock with lock_time 0.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // One screen-off gives one lock: the second start_service must not leave the screen-off
        // counted twice.
        assertEquals(1, prefs.getInt("lock_counter", 0));
        // tearDown doesn't remove the screen overlay, so it is taken down here.
        LockController.getInstance().stopLock();
    }
}
