/*
 * Robolectric tests for the general settings tab, opened inside the tab launcher the way the app
 * opens it. openLauncher seeds the preferences and grants that let the tabs show at once, builds
 * the launcher and empties the queues of activities and services it started, so each test sees
 * only the intents, services and toasts its own taps cause. The helpers click, clickIn, tap and
 * press drive preference rows, dialog buttons and key presses, then idle the main looper so posted
 * work runs before any assertion; the kids and screen lock tests reuse them through static
 * imports. Tests read back tab visibility, service actions, broadcasts, dialogs and stored
 * preferences.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.TabContentShadows;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.locknow.MyDeviceReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs the TabContentShadows classes for this class only, because here the tab host, activity
 * group and tab activities are built for real through the launcher; the other settings tests build
 * their tab activity directly and install none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabContentShadows.RealTabActivity.class, TabContentShadows.RealActivityGroup.class,
        TabContentShadows.RealTabHost.class, TabContentShadows.RealTabSpec.class, TabContentShadows.TabActivities.class})
public class SettingsTabGeneralActivityTest {
    // Prefix of every action the settings send to the service. serviceActions strips it so
    // assertions compare bare names such as start_service, and the stop check appends a bare name
    // back onto it.
    static final String SERVICE = "com.lansator.unitylock.lockcontroller.MainService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    // Set by open so that tabs() can read the launcher's tab widget.
    private SettingsTabControllerActivity launcher;

    @Before
    public void setUp() {
        // Same preferences object the activities read, so values committed here before open() are
        // the ones the tabs start from.
        prefs = AppConfig.getPrefs(app);
    }

    /**
     * Opens the settings as the launcher does, with the terms accepted, the tutorial seen, the settings lock
     * skipped and the permissions granted, so the tabs show at once; what the launcher itself started is dropped.
     */
    static ActivityController<SettingsTabControllerActivity> openLauncher(Application app) {
        // These three flags let the launcher pass its terms, tutorial and settings lock steps and
        // go straight to the tabs.
        AppConfig.getPrefs(app).edit().putBoolean("agreed_terms_and_condition", true).putBoolean("need_tutrial", false)
                .putBoolean("settings_confirm_lock_disable", true).commit();
        // The storage grants and notification policy access are given before setup so the
        // launcher's permission step passes at once.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        // setup() runs create, start, resume and visible, so the tab activities exist when it
        // returns.
        ActivityController<SettingsTabControllerActivity> c = Robolectric.buildActivity(SettingsTabControllerActivity.class).setup();
        // Runs work the launcher posted during setup before the queues are emptied below.
        ShadowLooper.idleMainLooper();
        // Each getNextStartedActivity call removes one intent; looping until null empties the
        // queue so later reads, and serviceActions, only see what the test's own taps start.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        while (shadowOf(app).getNextStartedService() != null) { }
        return c;
    }

    // Kept so the volume key test can pause and resume the launcher.
    private ActivityController<SettingsTabControllerActivity> controller;

    private SettingsTabGeneralActivity open() {
        controller = openLauncher(app);
        launcher = controller.get();
        // The general tab is the activity the launcher's LocalActivityManager holds under "tab1";
        // the cast fails the test if another type is found there.
        return (SettingsTabGeneralActivity) launcher.getLocalActivityManager().getActivity("tab1");
    }

    /** Taps the row of a preference in the activity's list, as the user does. */
    static void click(PreferenceActivity a, String key) {
        clickIn(a.getListView(), key);
    }

    /** Taps the row of a preference in a list, also one shown in a dialog (a nested preference screen). */
    static void clickIn(ListView list, String key) {
        // A preference list adapter holds Preference items, also inside the dialog of a nested
        // screen, so rows are matched by key rather than by position, which would shift whenever
        // rows are added.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // performItemClick with a null view still reaches the list's item click listener,
                // through which the preference screen passes the tap on to that preference.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Lets the dialogs, toasts and preference listeners posted by the tap run before
                // the caller asserts.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key with no row fails the test here instead of letting it pass without tapping
        // anything.
        throw new AssertionError("no row " + key);
    }

    private List<String> tabs() {
        List<String> shown = new ArrayList<>();
        // Exactly four tabs are read. Tab 0 is shown in every test; the tests show tabs 1, 2 and 3
        // following the screen, app and kids lock switches.
        for (int i = 0; i < 4; i++) {
            shown.add(launcher.getTabHost().getTabWidget().getChildTabViewAt(i).getVisibility() == View.VISIBLE ? "shown" : "hidden");
        }
        return shown;
    }

    private List<String> serviceActions() {
        List<String> actions = new ArrayList<>();
        Intent i;
        // Reads the started-service queue in start order. Each call consumes what it reports, so a
        // second call only returns services started after the first.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            actions.add(i.getAction().replace(SERVICE, ""));
        }
        return actions;
    }

    static void tap(AlertDialog d, int which) {
        // Clicking the real button runs the dialog's own listener; idling afterwards runs what
        // that listener posted.
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void press(Activity a, int... keys) {
        for (int k : keys) {
            // Only key-down events are sent, one per key, and the looper is idled once after the
            // whole sequence rather than between keys.
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        }
        ShadowLooper.idleMainLooper();
    }

    // With the service on and no lock enabled only tab 0 shows. Screen lock shows tab 1 and a
    // conflict toast; app lock then shows tab 2, and the two service starts come back together in
    // that order. Kids lock hides tabs 1 and 2, starts kids detection before stopping app
    // detection, and disables both other switches.
    @Test
    public void lockSwitchesShowTheirTabsAndTellTheService() {
        prefs.edit().putBoolean("service_start_pre", true).putBoolean("service_start", true).commit();
        SettingsTabGeneralActivity g = open();
        assertEquals(List.of("shown", "hidden", "hidden", "hidden"), tabs());

        click(g, "screen_lock_start");
        assertEquals(List.of("shown", "shown", "hidden", "hidden"), tabs());
        assertEquals(app.getString(R.string.lockpattern_notice_conflict), ShadowToast.getTextOfLatestToast());
        click(g, "app_lock_start");
        assertEquals(List.of("shown", "shown", "shown", "hidden"), tabs());
        assertEquals(List.of("start_service", "applock_start_detection"), serviceActions());

        click(g, "kids_lock_start");
        assertEquals(List.of("shown", "hidden", "hidden", "shown"), tabs());
        assertEquals(List.of("kidslock_start_detection", "applock_stop_detection"), serviceActions());
        assertFalse(g.findPreference("screen_lock_start").isEnabled());
        assertFalse(g.findPreference("app_lock_start").isEnabled());
    }

    @Test
    public void switchingLocksOffHidesTabsAndClearsWhatTheyLeft() {
        // All three locks stored on: kids lock takes over the tabs, so only tabs 0 and 3 show
        // after opening.
        prefs.edit().putBoolean("service_start_pre", true).putBoolean("service_start", true)
                .putBoolean("screen_lock_start", true).putBoolean("app_lock_start", true).putBoolean("kids_lock_start", true)
                .putBoolean("set_boot_lock_home", true).putString("lock_semi_default_home", "x")
                .putString("app_unlock_history_list", "com.example").commit();
        SettingsTabGeneralActivity g = open();
        assertEquals(List.of("shown", "hidden", "hidden", "shown"), tabs());

        // Kids lock off gives back the screen and app lock tabs and app detection.
        click(g, "kids_lock_start");
        assertEquals(List.of("shown", "shown", "shown", "hidden"), tabs());
        assertEquals(List.of("kidslock_stop_detection", "applock_start_detection"), serviceActions());
        assertTrue(g.findPreference("screen_lock_start").isEnabled());

        // Turning app lock off also removes the stored unlock history key rather than leaving it
        // behind.
        click(g, "app_lock_start");
        assertEquals(List.of("shown", "shown", "hidden", "hidden"), tabs());
        assertFalse(prefs.contains("app_unlock_history_list"));
        assertEquals(List.of("applock_stop_detection"), serviceActions());

        // BootHomeActivity is switched on by hand here so that the return to
        // COMPONENT_ENABLED_STATE_DEFAULT below can only come from the screen lock switch.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, BootHomeActivity.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        click(g, "screen_lock_start");
        assertEquals(List.of("shown", "hidden", "hidden", "hidden"), tabs());
        assertFalse(prefs.getBoolean("set_boot_lock_home", true));
        // The semi-default home is overwritten with an empty string rather than removed; a removed
        // key would give back the null default.
        assertEquals("", prefs.getString("lock_semi_default_home", null));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootHomeActivity.class)));
    }

    @Test
    public void serviceIsNotStartedAfterTheFirstDayMark() {
        // The service must be on so that turning screen lock on asks the service to start.
        prefs.edit().putBoolean("service_start_pre", true).putBoolean("service_start", true).commit();
        SettingsTabGeneralActivity g = open();
        // the_first_day is PrefSetter's grace-day mark; set on an earlier day, the service is refused.
        prefs.edit().putInt("the_first_day", Time.getJulianDay(new Date().getTime(), 0) - 1).commit();

        click(g, "screen_lock_start");
        assertEquals("Service cannot be run!", ShadowToast.getTextOfLatestToast());
        // No service start at all is recorded; the refusal stops before anything is sent.
        assertEquals(List.of(), serviceActions());
    }

    @Test
    public void serviceSwitchRefusesWhenItsHelperCannotLoad() {
        // Nothing is seeded, so the service switch is off and the tap tries to turn the service
        // on.
        SettingsTabGeneralActivity g = open();
        click(g, "service_start_pre");
        // PrefSetter comes through DexClassLoader, which the JVM cannot load: the settings close with the error.
        assertEquals(app.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());
        // The stored service flag stays false after the refusal.
        assertFalse(prefs.getBoolean("service_start", false));
    }

    @Test
    public void stoppingTheServiceAsksFirst() {
        // Service, screen lock and boot-home flag all stored on, so stopping has something to
        // undo.
        prefs.edit().putBoolean("service_start_pre", true).putBoolean("service_start", true)
                .putBoolean("screen_lock_start", true).putBoolean("set_boot_lock_home", true).commit();
        SettingsTabGeneralActivity g = open();
        click(g, "service_start_pre");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_stop_service_question), shadowOf(ask).getMessage());

        // The negative answer leaves the switch ticked and nothing stopped.
        tap(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(((CheckBoxPreference) g.findPreference("service_start_pre")).isChecked());

        click(g, "service_start_pre");
        // The positive answer hides every lock tab, clears the boot-home flag and disables the
        // screen lock switch.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("shown", "hidden", "hidden", "hidden"), tabs());
        // getBroadcastIntents keeps every broadcast of the run, so only the last one is compared;
        // the stop goes out as a broadcast, not as a service start.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(SERVICE + "stop_service", sent.get(sent.size() - 1).getAction());
        assertFalse(prefs.getBoolean("set_boot_lock_home", true));
        assertFalse(g.findPreference("screen_lock_start").isEnabled());
    }

    @Test
    public void choosingALockTypeWithoutASecretOpensTheChooserAndCancelGoesBack() {
        SettingsTabGeneralActivity g = open();
        // Item 1 of the type list stores "1", shows PIN, relabels the set row to set_pin and, with
        // no PIN stored yet, starts ChooseLockPin with method "pin" and from_start_service set.
        click(g, "lock_screen_type");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();

        assertEquals("1", prefs.getString("lock_screen_type", null));
        assertEquals("PIN", g.findPreference("lock_screen_type").getSummary().toString());
        assertEquals(app.getString(R.string.set_pin), g.findPreference("set_pattern_pin").getTitle().toString());
        Intent choose = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseLockPin.class.getName(), choose.getComponent().getClassName());
        assertEquals("pin", choose.getStringExtra("key_lock_method"));
        assertTrue(choose.getBooleanExtra("from_start_service", false));

        // No PIN chosen: back to the pattern.
        shadowOf(g).receiveResult(choose, Activity.RESULT_CANCELED, null);
        assertEquals("0", prefs.getString("lock_screen_type", null));
        assertEquals("Pattern", g.findPreference("lock_screen_type").getSummary().toString());
        assertEquals(app.getString(R.string.set_pattern), g.findPreference("set_pattern_pin").getTitle().toString());

        // With the pattern type back, the set row opens ChooseLockPattern with confirm_credentials
        // set.
        click(g, "set_pattern_pin");
        Intent set = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseLockPattern.class.getName(), set.getComponent().getClassName());
        assertTrue(set.getBooleanExtra("confirm_credentials", false));
    }

    @Test
    public void deviceAdminIsAskedForAndFollowsTheAnswer() {
        // The admin component is MyDeviceReceiver; both the add request and the policy checks use
        // it.
        SettingsTabGeneralActivity g = open();
        ComponentName admin = new ComponentName(app, MyDeviceReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

        click(g, "device_adminstrator");
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.device_admin_notice_message), shadowOf(notice).getMessage());
        // Only the positive answer to the notice starts the system request to add the admin.
        tap(notice, DialogInterface.BUTTON_POSITIVE);
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.getAction());
        assertEquals(admin, add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The admin is made active in the shadow before the result arrives, so when RESULT_OK is
        // handled the policy manager reports it active and the box is ticked.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(g).receiveResult(add, Activity.RESULT_OK, null);
        assertTrue(((CheckBoxPreference) g.findPreference("device_adminstrator")).isChecked());

        // Tapping the ticked box removes the admin at once.
        click(g, "device_adminstrator");
        assertFalse(dpm.isAdminActive(admin));

        // Backing out of the notice leaves the box unticked.
        click(g, "device_adminstrator");
        // Cancelling the notice presses no button, so no request starts and the box stays clear.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckBoxPreference) g.findPreference("device_adminstrator")).isChecked());
    }

    @Test
    public void englishAsksForARestart() {
        SettingsTabGeneralActivity g = open();
        click(g, "change_to_english");
        // Declining stores false and leaves the box clear.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("change_to_english", true));
        assertFalse(((CheckBoxPreference) g.findPreference("change_to_english")).isChecked());
        // Only the question itself was ever shown; declining opens no further dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        click(g, "change_to_english");
        // Accepting stores true, toasts the restart notice and closes the settings.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("change_to_english", false));
        assertEquals(app.getString(R.string.restart_again), ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());
    }

    @Test
    public void secretVolumeKeysShowTheKeyAndTheStatistics() {
        SettingsTabGeneralActivity g = open();
        // Written after opening. Install day 10 days back with 25 locks, 20 unlocks and 5 app
        // locks gives per-day rates 25/10 = 2.5, 20/10 = 2.0 and 5/10 = 0.5, which the statistics
        // message below must contain.
        prefs.edit().putInt("the_first_installation_day", Time.getJulianDay(new Date().getTime(), 0) - 10)
                .putInt("lock_counter", 25).putInt("unlock_counter", 20).putInt("app_lock_counter", 5).commit();
        int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;

        // This sequence opens no dialog.
        press(g, up, down, up, up, down, up, up);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // The count starts again when the tab comes back.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        press(g, up, down, up, up, down, down, up);
        // The key is read from the stored "uuid" and must start with "ulock-".
        String key = prefs.getString("uuid", null);
        assertTrue(key.startsWith("ulock-"));
        // The key dialog is shown first and the statistics dialog last, so they are taken from
        // opposite ends.
        AlertDialog entrance = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertTrue(shadowOf(entrance).getMessage().toString().contains(key));
        AlertDialog statistics = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.statistics_content1, 10, 25, 20, 5)
                + app.getString(R.string.statistics_content2, "2.5", "2.0", "0.5")
                + "\n\n\nMODEL: " + Build.MODEL + app.getString(R.string.statistics_content3),
                shadowOf(statistics).getMessage().toString());
    }

    @Test
    public void informationRowsOpenTheirDialogs() throws Exception {
        SettingsTabGeneralActivity g = open();
        click(g, "about");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The about title is the app name with "\nver.1.0" on a second line.
        assertEquals(app.getString(R.string.app_name_main) + "\nver.1.0", shadowOf(about).getTitle().toString());
        // The about and intent info dialogs hold a WebView; the shadow records the last asset page
        // it loaded.
        assertEquals("file:///android_asset/about_this_app_en.html", shadowOf((WebView) shadowOf(about).getView()).getLastLoadedUrl());

        click(g, "intent_info");
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.intent_info_title), shadowOf(info).getTitle().toString());
        assertEquals("file:///android_asset/intent_info_en.html", shadowOf((WebView) shadowOf(info).getView()).getLastLoadedUrl());

        click(g, "terms_and_conditions");
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.terms_and_conditions_title), shadowOf(terms).getTitle().toString());
        // Terms and licence dialogs hold their text in TextViews of their layouts, so only the
        // opening words are compared.
        String text = ((TextView) shadowOf(terms).getView().findViewById(R.id.textview_terms_and_conditions)).getText().toString();
        assertTrue(text.startsWith("Terms and Conditions\n\nPlease read these terms"));

        click(g, "used_license");
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.used_license_title), shadowOf(licence).getTitle().toString());
        text = ((TextView) shadowOf(licence).getView().findViewById(R.id.used_lisence)).getText().toString();
        assertTrue(text.startsWith("Licenses of the software used in this app\n"));

        click(g, "tutorial");
        assertEquals(app.getString(R.string.tutorial_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void uninstallRemovesTheAdminAndShareSendsTheStoreLink() {
        SettingsTabGeneralActivity g = open();
        ComponentName admin = new ComponentName(app, MyDeviceReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin is active before uninstalling so its removal can be checked.
        shadowOf(dpm).setActiveAdmin(admin);

        click(g, "share");
        // Share starts ACTION_SEND whose text is the share message followed by the app's store
        // page on a new line.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_this_app) + "\nhttps://play.google.com/store/apps/details?id=com.lansator.unitylock",
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(g, "uninstall");
        // The neutral button of the uninstall question opens a mail with the uninstall reason text
        // instead of uninstalling.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.uninstall_reason_mail), mail.getStringExtra(Intent.EXTRA_TEXT));

        click(g, "uninstall");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.settings_uninstall_question), shadowOf(ask).getMessage());
        // Confirming sends uninstall_notification to the service, removes the device admin with a
        // toast, starts ACTION_DELETE for this package and closes the settings.
        tap(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("uninstall_notification"), serviceActions());
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(app.getString(R.string.settings_uninstall_dv_admin_unregistered), ShadowToast.getTextOfLatestToast());
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.lansator.unitylock", delete.getDataString());
        assertTrue(g.isFinishing());
    }
}
