/*
 * Robolectric tests of the extras on the pattern lock screen, each run on the real LockScreenView
 * that LockController adds as a window. Each test first writes its settings into the shared
 * preferences, then calls showLock, which starts the lock and picks the view out of the shadowed
 * WindowManager. showLock then lays the view out at 1080 by 1920 pixels and gives it window focus.
 * Synthetic touch or key events follow, and the test checks what resulted: started intents,
 * broadcasts, the ringer mode, stored counters, toasts or widget views. setUp fixes the lock type
 * and a non-wallpaper background for every test, and tearDown stops whatever lock showLock
 * started.
 */
package com.lansator.unitylock.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.locknow.LockNowActivity;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.settings.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen-lock extras on the pattern screen lock that LockController shows: the
 * clock, the ringer button, the double tap, media keys and the memory cleaner.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreenExtrasTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same preference store the lock code reads, so values written here take effect when
        // showLock starts the lock.
        prefs = AppConfig.getPrefs(app);
        // the wallpaper background ("0") can't be had under Robolectric
        prefs.edit().putString("lock_screen_type", "0").putString("lock_background", "1").commit();
    }

    @After
    public void tearDown() {
        LockController.getInstance().stopLock();
    }

    /** The screen lock as LockController shows it, laid out, then with its window focused. */
    private LockScreenView showLock() {
        LockController.getInstance().startLock(app);
        // Runs anything startLock posted to the main looper before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getViews lists every view added through the WindowManager; the first LockScreenView
        // found is used.
        for (View v : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof LockScreenView) {
                // Windows are not laid out under Robolectric, so this sets the size by hand;
                // without it the grid's width and height stay 0, and the cell positions in
                // memoryCleanerRunsOnEveryThirdUnlock would collapse.
                v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                v.layout(0, 0, 1080, 1920);
                // Focus is needed because the focused lock is what gives the pattern grid the
                // padding that doubleTapBesideTheGridStartsTheChosenApp taps into.
                v.onWindowFocusChanged(true);
                return (LockScreenView) v;
            }
        }
        throw new AssertionError("no screen lock window");
    }

    /**
     * One tap: a down and an up at the same point, sharing the down time, with the up 50 ms later.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void touchingTheClockTurnsTheScreenOff() {
        prefs.edit().putBoolean("screenoff_on_lockscreen", true).commit();
        LockScreenView lock = showLock();

        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, so the screen-off start must come from the press itself, not
        // from a completed click.
        lock.findViewById(R.id.time).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockNowActivity.class.getName(), started.getComponent().getClassName());
        // Masking with both flags ignores any other flags but requires both NEW_TASK and
        // REORDER_TO_FRONT to be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                started.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    @Test
    public void withAutoBrightnessOnAClockTapTurnsTheScreenOffOnce() {
        prefs.edit().putBoolean("screenoff_on_lockscreen", true).putBoolean("change_auto_brightness_on_lockscreen", true).commit();
        LockScreenView lock = showLock();

        tap(lock.findViewById(R.id.time), 5, 5);
        // Runs any follow-up work the tap posted, so a second screen-off start, if one were made,
        // would already be recorded.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(LockNowActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes what it returns, so null here means LockNowActivity was
        // started exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void ringerButtonCyclesSoundVibrateSilent() {
        prefs.edit().putString("lock_ringer_mode", "3").putString("lock_ringer_button_press_type", "0").commit();
        // Notification-policy access is granted so that a missing grant does not block the switch
        // into silent mode.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from normal, three taps are expected to go vibrate, silent, then back to
        // normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        View button = showLock().findViewById(R.id.imagebutton_sound_setting);

        List<Integer> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tap(button, 5, 5);
            // past the double-tap time, so each tap counts alone
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The ringer mode is recorded after each idle, so each entry shows the effect of one
            // tap.
            modes.add(audio.getRingerMode());
        }
        assertEquals(Arrays.asList(AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT,
                AudioManager.RINGER_MODE_NORMAL), modes);
    }

    @Test
    public void doubleTapBesideTheGridStartsTheChosenApp() {
        Intent app2 = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example.music", "com.example.music.Main"));
        // The target app is stored as an intent URI string, which the lock turns back into the
        // intent it starts.
        prefs.edit().putString("double_click_start_app_intent", app2.toUri(0)).commit();
        LockScreenView lock = showLock();
        LockPatternView grid = (LockPatternView) lock.findViewById(R.id.lockPattern);

        // in the padding the focused lock gives the grid (20 % of each side)
        long t = SystemClock.uptimeMillis();
        // Two taps at the same padded point: the first lasts 50 ms, and the second starts 150 ms
        // after the first down, close enough together to count as a double tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 5, 5, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 5, 5, 0));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.music", "com.example.music.Main"), started.getComponent());
        // The intent must carry FLAG_ACTIVITY_NEW_TASK, since it is started outside any existing
        // task of the lock.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mediaKeysGoToThePlayerButPlayPauseWaitsDuringACall() {
        LockScreenView lock = showLock();

        // True means the lock consumed the key; the media key is then expected to be re-sent as an
        // ACTION_MEDIA_BUTTON broadcast.
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast is checked, because earlier entries may come from starting the
        // lock.
        Intent media = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, media.getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, ((KeyEvent) media.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());

        // OFFHOOK marks a call in progress, the case in which play/pause is consumed without being
        // forwarded.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        int before = shadowOf(app).getBroadcastIntents().size();
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Consumed but not broadcast: the broadcast count is unchanged.
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void memoryCleanerRunsOnEveryThirdUnlock() {
        // The counter starts at 2, so the unlock below is the third, and with the cleaner set to
        // every third unlock it should run.
        prefs.edit().putString("unlock_memory_cleaner", "3").putInt("unlock_counter", 2).commit();
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "com.example.background";
        // A single other process gives the cleaner something to pass to killBackgroundProcesses.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other));
        LockScreenView lock = showLock();
        LockPatternView grid = (LockPatternView) lock.findViewById(R.id.lockPattern);

        // no pattern saved: any pattern of the grid unlocks (the third unlock); top row here
        float w = (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight()) / 3f;
        // Half of one row height (a third of the content height) below the top padding: the centre
        // line of the top row.
        float y = grid.getPaddingTop() + (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 6f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, grid.getPaddingLeft() + w / 2, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, grid.getPaddingLeft() + w * 1.5f, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, grid.getPaddingLeft() + w * 2.5f, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, grid.getPaddingLeft() + w * 2.5f, y, 0));
        assertEquals(3, prefs.getInt("unlock_counter", 0));
        // The shadowed ActivityManager records the package last passed to killBackgroundProcesses.
        assertEquals("com.example.background",
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());

        // The result toast is expected only after the main looper advances; one second is allowed
        // for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every figure in the expected text is 0MB, as the shadowed memory figures yield here.
        assertEquals(app.getString(R.string.memory_cleaner_free_mem) + ": 0MB --> 0MB\n"
                + app.getString(R.string.memory_cleaner_released_mem) + ": 0MB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void widgetStripKeepsOneWidgetWhenTheLockRegainsFocus() {
        // the activity under the lock hosts the widgets
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default uncaught-exception handler is saved before creating the activity and put
        // back right after, so whatever the activity's creation installs does not stay in place
        // for the rest of the test.
        Activity under = Robolectric.buildActivity(BackGroundScreenLockActivity.class).create().get();
        Thread.setDefaultUncaughtExceptionHandler(handler);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.ClockWidget");
        info.minWidth = 100;
        info.minHeight = 100;
        // Binds widget id 7 with a 100 by 100 minimum size in the shadowed AppWidgetManager for
        // the activity that hosts the widgets.
        shadowOf(AppWidgetManager.getInstance(under)).addBoundWidget(7, info);
        // The registered list names the same widget id 7 that was just bound.
        prefs.edit().putString("lock_widget_registered_list", "7:120:-1:1").commit();

        LockScreenView lock = showLock();
        shadowOf(Looper.getMainLooper()).idle();
        // A second focus gain, as when the lock regains focus; the check below is that this does
        // not add the widget again.
        lock.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup sheet = (ViewGroup) lock.findViewById(R.id.layoutWidgetSheet);
        int widgets = 0;
        // Only AppWidgetHostView children are counted, so other views in the sheet don't affect
        // the total.
        for (int i = 0; i < sheet.getChildCount(); i++) {
            if (sheet.getChildAt(i) instanceof AppWidgetHostView) {
                widgets++;
            }
        }
        assertEquals(View.VISIBLE, lock.findViewById(R.id.widgetLayout).getVisibility());
        assertEquals(1, widgets);
    }
}
