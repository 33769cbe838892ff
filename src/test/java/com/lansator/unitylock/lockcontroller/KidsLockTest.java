/*
 * Drives kids lock detection in MainService under Robolectric and checks the overlay it raises.
 * setUp installs two labelled activities, allows the usage-stats app op and stores a selected
 * group of app tiles in preferences. startDetectionWith builds the service without onCreate and
 * starts its watcher with a one-hour interval. It then puts the chosen app in front and sends
 * start_detection again, so a single immediate check decides the lock. The tests read the overlay
 * window, the started activities and the tiles' state. tearDown restores the static interval,
 * stops detection, waits for the watcher and unlocks the shared KidsLockManager.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockscreen.KidsLockLayout;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.SettingsTabControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Kids lock: an app outside the selected group in front gets KidsLockManager's
 * overlay with KidsLockLayout's tiles; a tile starts its app; the settings button opens the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class KidsLockTest {
    private static final ComponentName ALLOWED = new ComponentName("com.example.allowed", "com.example.allowed.Main");
    private static final ComponentName PAINT = new ComponentName("com.example.paint", "com.example.paint.Start");
    private static final ComponentName GAME = new ComponentName("com.example.game", "com.example.game.Main");

    private Application app;
    private SharedPreferences prefs;
    private MainService service;
    private Thread watcher;
    /**
     * JUnit makes a new instance for every test, so this holds the static interval as it was
     * before this test raised it; tearDown writes it back.
     */
    private final long checkInterval = MainService.kidsLockCheckInterval;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = AppConfig.getPrefs(app);
        // The labels are what tiles one and three must show; the hidden package gets no activity
        // here.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(ALLOWED).nonLocalizedLabel = "Allowed";
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(PAINT).nonLocalizedLabel = "Paint";
        // Allowing the usage-stats app op for this uid and package lets foreground detection query
        // UsageStatsManager.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode("android:get_usage_stats", Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // group 2 selected: the allowed app, a hidden one (red tile), then a visible blue one
        prefs.edit().putInt("kids_lock_list_selected_group", 1)
                .putString("kids_lock_list_group1", GAME.getPackageName() + ":" + GAME.getClassName() + ":1:0")
                .putString("kids_lock_list_group2", ALLOWED.getPackageName() + ":" + ALLOWED.getClassName() + ":1:-16776961,"
                        + "com.example.hidden:com.example.hidden.Main:0:-65536,"
                        + PAINT.getPackageName() + ":" + PAINT.getClassName() + ":1:-16711936")
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        MainService.kidsLockCheckInterval = checkInterval;
        if (service != null) {
            // need_to_unlock makes the stop action also take down any kids overlay; the watcher is
            // only waited for when a test built a service.
            service.onStartCommand(new Intent("com.lansator.unitylock.lockcontroller.MainService.kidslock_stop_detection")
                    .putExtra("need_to_unlock", true), 0, 1);
            // the old watcher must end before the next test sets the static thread field again
            if (watcher != null) {
                // The wait is bounded, so a watcher that never ends can't hang the whole suite.
                watcher.join(10000);
            }
        }
        // KidsLockManager is a singleton shared by every test in the JVM; unlocking here also
        // clears an overlay left by a failed assertion.
        KidsLockManager.getInstance().unlock();
    }

    /**
     * Kids detection runs (its watcher thread found no app in front and sleeps for
     * kidsLockCheckInterval); then the given app is in front (usage stats and top task) and
     * kidslock_start_detection comes again, as at screen on: MainService checks the app at once.
     */
    private void startDetectionWith(ComponentName front) throws Exception {
        // One hour: the watcher's periodic check can't come round during a test, so only the
        // explicit check below decides the lock.
        MainService.kidsLockCheckInterval = 3600000L;
        service = Robolectric.buildService(MainService.class).get();
        watcher = AppLockTest.startWatcher(service, "kidslock_start_detection", "kidsWatchThread",
                System.currentTimeMillis() + 10000);
        AppLockTest.putInFront(app, front.getPackageName());
        // Sent after the app is put in front, so the immediate check sees that package.
        service.onStartCommand(new Intent("com.lansator.unitylock.lockcontroller.MainService.kidslock_start_detection"), 0, 1);
        // Runs the main-looper work the check posts, such as adding the overlay window and
        // starting activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        return AppLockTest.windows(app);
    }

    @Test
    public void appOutsideTheGroupGetsTheTilesAndATileStartsItsApp() throws Exception {
        startDetectionWith(GAME);

        assertEquals(1, windows().size());
        KidsLockLayout lock = (KidsLockLayout) windows().get(0);
        // The overlay comes with BackGroundKidsLockActivity started underneath it.
        assertEquals(BackGroundKidsLockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Allowed", ((TextView) lock.findViewById(R.id.textViewApp1)).getText().toString());
        // The second entry's flag is 0, so its tile keeps its place in the row but is invisible.
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.app_individual2).getVisibility());
        assertEquals("Paint", ((TextView) lock.findViewById(R.id.textViewApp3)).getText().toString());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.app_individual3).getVisibility());
        // The stored color -16711936 is 0xff00ff00 read as a signed 32-bit int, and the tile
        // background carries it unchanged.
        assertEquals(0xff00ff00, ((ColorDrawable) lock.findViewById(R.id.app_individual3).getBackground()).getColor());

        // Tile three is the Paint entry; clicking it starts PAINT with ACTION_MAIN and removes the
        // overlay.
        lock.findViewById(R.id.app_individual3).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(PAINT, started.getComponent());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void settingsButtonRemovesTheLockAndOpensTheSettings() throws Exception {
        startDetectionWith(GAME);
        // Drains the BackGroundKidsLockActivity start, so the next started activity is the one the
        // button opens.
        shadowOf(app).getNextStartedActivity();

        windows().get(0).findViewById(R.id.imageButtonGoToSettings).performClick();

        assertTrue(windows().isEmpty());
        assertEquals(SettingsTabControllerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allowedAppInFrontIsNotLockedWhereverItStandsInTheGroup() throws Exception {
        // PAINT is the third entry, behind a hidden one, so the group lookup has to scan past the
        // first two entries.
        startDetectionWith(PAINT);

        assertTrue(windows().isEmpty());
        // No lock means not even the background activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
