/*
 * Tests for the immediate screen lock and screen off shortcut. The trigger activity returns a
 * launcher shortcut result that points at the shortcut activity. With the service and screen lock
 * both enabled, the shortcut activity starts LockNowActivity at once and finishes. Once the main
 * looper advances 500 ms, the lock window is shown, the background lock activity and the
 * configured top action are started, and lock_counter goes up by one. With screen lock off, it
 * only shows an error toast. LockController's instance, BackGroundScreenLockActivity's lock and
 * the static MainReceiver.screenLocked carry over between tests, so the @After method clears all
 * three.
 */
package com.lansator.unitylock.originalshortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.MainReceiver;
import com.lansator.unitylock.lockscreen.LockScreenView;
import com.lansator.unitylock.locknow.LockNowActivity;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.topaction.StartNotificationBarActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImmediateScreenLockAndOffShortcutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preference store the shortcut and lock code read, set per test before the activity is
     * built.
     */
    private final SharedPreferences prefs = AppConfig.getPrefs(app);

    @After
    public void unlock() {
        // Robolectric does not reset these singletons and statics between tests, so a lock left by
        // one test would otherwise be seen by the next.
        LockController.getInstance().stopLock();
        BackGroundScreenLockActivity.closeLock();
        MainReceiver.screenLocked = false;
    }

    @Test
    public void triggerGivesTheShortcut() {
        Activity t = Robolectric.buildActivity(ImmediateScreenLockAndOffShortcutTriggerActivity.class).create().get();
        // The trigger answers with RESULT_OK and a result in the launcher shortcut form: name,
        // target intent and icon resource extras.
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        Intent result = shadowOf(t).getResultIntent();
        assertEquals(app.getString(R.string.additional_shortcut_immediate_screenlock_off_title),
                result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ImmediateScreenLockAndOffShortcutActivity.class.getName(), target.getComponent().getClassName());
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is given by its full resource name, including the package and type, so it is
        // compared against getResourceName.
        assertEquals(app.getResources().getResourceName(R.drawable.ic_screen_off), icon.resourceName);
        assertTrue(t.isFinishing());
    }

    @Test
    public void shortcutTurnsTheScreenOffAndLocks() {
        Intent top = new Intent(app, StartNotificationBarActivity.class);
        // lock_counter starts at 4, so a single lock should leave it at 5.
        prefs.edit().putBoolean("service_start", true).putBoolean("screen_lock_start", true)
                .putString("lock_top_action_standing_by_intent", top.toUri(0)).putInt("lock_counter", 4)
                .putString("lock_background", "1").commit(); // "0" (wallpaper) needs WallpaperManager, which Robolectric 4.18 can't load on sdk 35

        Activity a = Robolectric.buildActivity(ImmediateScreenLockAndOffShortcutActivity.class).setup().get();
        Intent lockNow = shadowOf(app).getNextStartedActivity();
        assertEquals(LockNowActivity.class.getName(), lockNow.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, lockNow.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Still false right after the activity is built: the lock itself is delayed, unlike the
        // LockNowActivity start.
        assertFalse(MainReceiver.screenLocked);

        // Advancing the looper 500 ms runs the delayed lock.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertTrue(MainReceiver.screenLocked);
        // Exactly one LockScreenView window, so the shortcut adds the lock only once.
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .filter(v -> v instanceof LockScreenView).count());
        Intent background = shadowOf(app).getNextStartedActivity(); // the latest first
        assertEquals(BackGroundScreenLockActivity.class.getName(), background.getComponent().getClassName());
        assertTrue(background.getBooleanExtra("lockActivityRequest", false));
        // The next entry is the top action stored in lock_top_action_standing_by_intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartNotificationBarActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(5, prefs.getInt("lock_counter", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void shortcutRefusesWithoutServiceOrScreenLock() {
        // The service is on but screen lock is off, which is enough for the shortcut to refuse.
        prefs.edit().putBoolean("service_start", true).putBoolean("screen_lock_start", false).commit();
        Activity a = Robolectric.buildActivity(ImmediateScreenLockAndOffShortcutActivity.class).setup().get();
        assertEquals(app.getString(R.string.additional_shortcut_immediate_screenlock_off_error), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The looper advances a full second, twice the delay that produces the lock in the test
        // above, to show that no delayed lock was queued.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertFalse(MainReceiver.screenLocked);
        // 0 is the default read back, so the counter was never written.
        assertEquals(0, prefs.getInt("lock_counter", 0));
    }

}
