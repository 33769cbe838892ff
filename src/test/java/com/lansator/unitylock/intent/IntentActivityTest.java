/*
 * Drives IntentActivity with one action string per launch. Each test then checks what that launch
 * left behind: preference flags, MainService start requests, the keyguard state, the boot-home
 * component setting and toasts. The helper send builds the activity and requires it to finish at
 * once. It then drains every service start queued on the application shadow, so each call sees
 * only the starts of its own launch. All tests share the default SharedPreferences.
 * eachActionHasItsEffect depends on the order of its steps: each send starts from the state the
 * previous one left, for example app lock running before kids lock swaps it out.
 */
package com.lansator.unitylock.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntentActivityTest {
    /**
     * Prefix of the MainService action strings; send strips it so the expected lists read as short
     * names such as "start_service".
     */
    private static final String MS = "com.lansator.unitylock.lockcontroller.MainService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The component whose enabled setting enableBootHome turns on and assertBootHomeReset expects
     * to be back at COMPONENT_ENABLED_STATE_DEFAULT.
     */
    private final ComponentName bootHome = new ComponentName(app, BootHomeActivity.class);

    /** Starts IntentActivity with the action and returns the MainService actions it started, in order. */
    private List<String> send(String action) {
        // create() alone is enough because the assert below requires IntentActivity to have called
        // finish during onCreate.
        Activity a = Robolectric.buildActivity(IntentActivity.class, new Intent(action)).create().get();
        assertTrue(a.isFinishing());
        List<String> actions = new ArrayList<>();
        Intent s;
        // getNextStartedService removes each intent it returns, so this loop empties the queue and
        // the next send starts from nothing. A start aimed at any service other than MainService
        // fails the component check.
        while ((s = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(MainService.class.getName(), s.getComponent().getClassName());
            // For example, an action of MS + "applock_start_detection" is recorded as
            // "applock_start_detection".
            actions.add(s.getAction().replace(MS, ""));
        }
        return actions;
    }

    private boolean keyguardEnabled() {
        // Reads LockController's private keyguardLock field by reflection, so renaming that field
        // breaks this helper.
        KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(LockController.getInstance(), "keyguardLock");
        return shadowOf(lock).isEnabled();
    }

    private void enableBootHome() {
        app.getPackageManager().setComponentEnabledSetting(bootHome, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        // Seeds the two preferences that the stop actions are expected to clear; "p/p.Home" only
        // needs to be non-empty so that its change to "" can be seen.
        prefs.edit().putBoolean("set_boot_lock_home", true).putString("lock_semi_default_home", "p/p.Home").commit();
    }

    private void assertBootHomeReset() {
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.getPackageManager().getComponentEnabledSetting(bootHome));
        // The getter defaults (true, null) are the opposite of the expected values, so these
        // asserts also fail if the keys were removed instead of written as false and "".
        assertFalse(prefs.getBoolean("set_boot_lock_home", true));
        assertEquals("", prefs.getString("lock_semi_default_home", null));
    }

    @Test
    public void eachActionHasItsEffect() {
        // the state PrefSetter leaves once the service prefs are loaded
        prefs.edit().putBoolean("service_start_pre", true).putBoolean("service_start", true).commit();

        // With service_start_pre and service_start already set, StartScreenLock only sends
        // start_service. The disabled keyguard and the absence of a toast show the request was
        // accepted.
        assertEquals(List.of("start_service"), send("StartScreenLock"));
        assertTrue(prefs.getBoolean("screen_lock_start", false));
        assertFalse(keyguardEnabled());
        assertNull(ShadowToast.getLatestToast());

        enableBootHome();
        // StopScreenLock starts no service; it re-enables the keyguard and undoes the boot-home
        // setup made just before.
        assertEquals(List.of(), send("StopScreenLock"));
        assertFalse(prefs.getBoolean("screen_lock_start", true));
        assertTrue(keyguardEnabled());
        assertBootHomeReset();

        assertEquals(List.of("applock_start_detection"), send("StartAppLock"));
        assertTrue(prefs.getBoolean("app_lock_start", false));

        // Starting kids lock while app lock runs asks for kids detection first and then stops app
        // detection; StopKidsLock reverses both in the mirrored order.
        assertEquals(List.of("kidslock_start_detection", "applock_stop_detection"), send("StartKidsLock"));
        assertTrue(prefs.getBoolean("kids_lock_start", false));

        assertEquals(List.of("kidslock_stop_detection", "applock_start_detection"), send("StopKidsLock"));
        assertFalse(prefs.getBoolean("kids_lock_start", true));

        // A non-empty unlock history lets the assert below show that StopAppLock removes the key
        // entirely (null), not just blanks it.
        prefs.edit().putString("app_unlock_history_list", "com.example.a,").commit();
        assertEquals(List.of("applock_stop_detection"), send("StopAppLock"));
        assertFalse(prefs.getBoolean("app_lock_start", true));
        assertNull(prefs.getString("app_unlock_history_list", null));

        prefs.edit().putString("app_unlock_history_list", "com.example.a,").commit();
        enableBootHome();
        // StopService goes out as a broadcast, not a service start, so the start queue stays empty
        // and stop_service is the first broadcast recorded.
        assertEquals(List.of(), send("StopService"));
        assertFalse(prefs.getBoolean("service_start_pre", true));
        assertEquals(MS + "stop_service", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNull(prefs.getString("app_unlock_history_list", null));
        assertBootHomeReset();
        assertNull(ShadowToast.getLatestToast());

        // An unknown action starts nothing and names itself in the error toast.
        assertEquals(List.of(), send("StartCoffee"));
        assertEquals("Description is invalid. Please confirm the action name StartCoffee.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionsAgainstTheCurrentStateAreRejected() {
        // kids_lock_start is false, so StopKidsLock contradicts the stored state and is refused
        // with a toast.
        prefs.edit().putBoolean("service_start_pre", true).putBoolean("kids_lock_start", false).commit();
        assertEquals(List.of(), send("StopKidsLock"));
        assertEquals("The request is invalid. Please confirm current state.", ShadowToast.getTextOfLatestToast());

        prefs.edit().putBoolean("app_lock_start", true).commit();
        assertEquals(List.of(), send("StartAppLock"));
        // A count of two shows the second refusal produced its own toast rather than leaving the
        // first one as the latest.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("The request is invalid. Please confirm current state.", ShadowToast.getTextOfLatestToast());
    }

    /** The service starts only on the_first_day (unset or today); later days are refused. */
    @Test
    public void serviceIsNotStartedAfterTheFirstDay() {
        // Julian day of the current time with offset 0, the unit the_first_day is stored in here;
        // today - 3 puts the first day three days back.
        int today = android.text.format.Time.getJulianDay(System.currentTimeMillis(), 0);
        prefs.edit().putBoolean("service_start_pre", true).putInt("the_first_day", today - 3).commit();
        assertEquals(List.of(), send("StartScreenLock"));
        assertEquals("Service cannot be run!", ShadowToast.getTextOfLatestToast());

        // screen_lock_start is cleared so that the_first_day is the only change from the refused
        // attempt.
        prefs.edit().putBoolean("screen_lock_start", false).putInt("the_first_day", today).commit();
        assertEquals(List.of("start_service"), send("StartScreenLock"));
    }

    /** StartService always loads the service prefs through the signed plug-in; when that fails nothing starts. */
    @Test
    public void startServiceStopsAtTheIntegrityCheck() {
        // Nothing besides the defaults is seeded. service_start_pre is set, service_start stays
        // false, no start is queued, and permission_error is the toast that shows the stop.
        assertEquals(List.of(), send("StartService"));
        assertTrue(prefs.getBoolean("service_start_pre", false));
        assertFalse(prefs.getBoolean("service_start", false));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.permission_error)));
    }
}
