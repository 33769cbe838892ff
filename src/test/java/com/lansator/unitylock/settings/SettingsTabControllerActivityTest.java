/*
 * Robolectric tests of SettingsTabControllerActivity, the settings launcher. They cover the terms
 * and tutorial dialogs, what the first run and an update write to preferences, which tabs show for
 * which lock flags, the pattern or PIN gate and its result codes, and the refusal after the first
 * tab change. The tab shadows from TabContentShadows are registered so the real tab host runs
 * under Robolectric. Each test sets preference keys, starts the activity through launch(), and
 * then reads dialogs, toasts, started activities and started services from the shadows. reset
 * clears the keys and the activity's two static flags, which would otherwise outlive a single
 * test.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.LockTestSupport.app;
import static com.lansator.unitylock.settings.LockTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.TabContentShadows;
import com.lansator.unitylock.lockcontroller.MainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The launcher: terms, tutorial, version bookkeeping, the tabs shown, the lock gate and the integrity refusal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabContentShadows.RealTabActivity.class, TabContentShadows.RealActivityGroup.class,
        TabContentShadows.RealTabHost.class, TabContentShadows.RealTabSpec.class, TabContentShadows.TabActivities.class})
public class SettingsTabControllerActivityTest {
    // The same preferences the activity reads through AppConfig.getPrefs.
    private final SharedPreferences prefs = AppConfig.getPrefs(app());

    @Before
    @After
    public void reset() {
        LockTestSupport.removeKeys();
        SettingsTabControllerActivity.restartRequested = false;
        SettingsTabControllerActivity.returnedFromChild = false;
    }

    private static ActivityController<SettingsTabControllerActivity> launch() {
        // setup runs create, start, post-create, resume and visible; idle then runs what was
        // posted, such as the dialogs, before any assert.
        ActivityController<SettingsTabControllerActivity> c = Robolectric.buildActivity(SettingsTabControllerActivity.class).setup();
        idle();
        return c;
    }

    /** The terms agreed and the tutorial seen before, as on every start after the first. */
    private void agreed() {
        // With these two keys set, neither the terms dialog nor the tutorial appears, so launch
        // goes straight to the lock checks.
        prefs.edit().putBoolean("agreed_terms_and_condition", true).putBoolean("need_tutrial", false).commit();
    }

    /** The visibility of a tab's indicator: 0 General, 1 Screen Lock, 2 App Lock, 3 Kids Lock. */
    private static int tab(SettingsTabControllerActivity a, int index) {
        return a.getTabHost().getTabWidget().getChildTabViewAt(index).getVisibility();
    }

    /** The launcher is a TabActivity, whose own shadow TabContentShadows replaces with a plain ShadowActivity. */
    private static ShadowActivity shadow(Activity a) {
        return Shadow.extract(a);
    }

    /** The next lock screen started (the General tab opens permission screens of its own). */
    private static ShadowActivity.IntentForResult lockScreen(Activity a) {
        ShadowActivity.IntentForResult next;
        // Pops started activities until one is a Choose or Confirm Lock Pattern or Pin screen;
        // entries skipped on the way are consumed. An intent without a component reads as "" and
        // never matches, and an empty queue gives null.
        while ((next = shadow(a).getNextStartedActivityForResult()) != null) {
            String name = next.intent.getComponent() == null ? "" : next.intent.getComponent().getClassName();
            if (name.matches(".*\\.(Choose|Confirm)Lock(Pattern|Pin)")) return next;
        }
        return null;
    }

    private static String started(Activity a) {
        // Each call pops the next started service, so successive calls read the actions in start
        // order, then null.
        Intent next = shadow(a).getNextStartedService();
        return next == null ? null : next.getAction();
    }

    @Test
    public void firstStartShowsTheTermsAndAgreeGoesOnToChoosingAPattern() {
        SettingsTabControllerActivity a = launch().get();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("Terms and Conditions", shadowOf(terms).getTitle().toString());
        String text = ((TextView) terms.findViewById(R.id.textview_terms_and_conditions)).getText().toString();
        assertTrue(text, text.startsWith("Terms and Conditions\n\nPlease read these terms before using this app."));
        assertEquals("Agree", terms.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Disagree", terms.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The tab host stays invisible while the terms are open.
        assertEquals(View.INVISIBLE, a.getTabHost().getVisibility());

        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(terms.isShowing());
        assertTrue(prefs.getBoolean("agreed_terms_and_condition", false));
        assertTrue(prefs.getBoolean("agreed_terms_and_condition2", false));
        // Agreeing sets need_tutrial to true.
        assertTrue(prefs.getBoolean("need_tutrial", false));
        // No pattern saved yet (pattern is the default lock type): choosing one comes first.
        ShadowActivity.IntentForResult choose = lockScreen(a);
        assertEquals(ChooseLockPattern.class.getName(), choose.intent.getComponent().getClassName());
        // Choosing a lock uses request code 200; confirming one uses 100, as the later tests show.
        assertEquals(200, choose.requestCode);
        assertTrue(choose.intent.getBooleanExtra("confirm_credentials", false));
        assertTrue(choose.intent.getBooleanExtra("from_start_service", false));
        assertEquals(View.INVISIBLE, a.getTabHost().getVisibility());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheTermsAreTheJapaneseTextReadAsShiftJis() {
        launch();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) terms.findViewById(R.id.textview_terms_and_conditions)).getText().toString();
        assertTrue(text, text.startsWith("利用規約\n\nこのアプリをご利用になる前に"));
    }

    @Test
    public void disagreeClosesTheSettingsAndStoresNothing() {
        SettingsTabControllerActivity a = launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Disagreeing leaves the key absent, not stored as false.
        assertFalse(prefs.contains("agreed_terms_and_condition"));
        assertNull(lockScreen(a));
    }

    @Test
    public void theTutorialFollowsTheAgreementOnce() {
        prefs.edit().putBoolean("agreed_terms_and_condition", true).putBoolean("need_tutrial", true).commit();
        launch();
        AlertDialog tutorial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How to use", shadowOf(tutorial).getTitle().toString());
        tutorial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("need_tutrial", true));

        // Clears the latest dialog, so a null afterwards means the second launch showed none.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theFirstRunWritesTheVersionAndTheLockScreenTextDefaults() {
        // Taken before launch, so the stored installation time can be bounded on both sides.
        long before = System.currentTimeMillis();
        SettingsTabControllerActivity a = launch().get();
        assertEquals("com.lansator.unitylock", prefs.getString("package_name", null));
        assertEquals(1, prefs.getInt("app_version", 0));
        assertTrue(prefs.getString("app_sign_enc", "").startsWith("RS/sCpWcLGRX"));
        assertFalse(prefs.getBoolean("first_time_run", true));
        assertTrue(prefs.getBoolean("the_first_tracking", false));
        long installed = prefs.getLong("the_first_installation_time", 0);
        assertTrue(installed >= before && installed <= System.currentTimeMillis());
        // The Julian day is computed with a zero GMT offset.
        assertEquals(Time.getJulianDay(installed, 0), prefs.getInt("the_first_installation_day", 0));
        assertEquals("fonts/13.ttf", prefs.getString("lock_clock_font", null));
        assertEquals(110, prefs.getInt("lock_clock_text_size_factor", 0));
        assertEquals(0xFF44CD99, prefs.getInt("lock_clock_text_color", 0));
        assertEquals("fonts/11.ttf", prefs.getString("lock_text_font_date", null));
        assertEquals(7, prefs.getInt("lock_text_size_factor_date", 0));
        assertEquals("fonts/11.ttf", prefs.getString("lock_text_font_message", null));
        assertEquals(7, prefs.getInt("lock_text_size_factor_message", 0));
        assertEquals("Welcome to version 1.0", ShadowToast.getTextOfLatestToast());
        assertEquals(" ver.1.0", ((TextView) a.findViewById(R.id.app_version)).getText().toString());
        // The service was never started: only the General tab.
        assertEquals(View.VISIBLE, tab(a, 0));
        assertEquals(View.GONE, tab(a, 1));
        assertEquals(View.GONE, tab(a, 2));
        assertEquals(View.GONE, tab(a, 3));
    }

    @Test
    public void anUpdateOnlyWelcomesAndKeepsTheUsersSettings() {
        // A stored version of 0 with first_time_run false stands for an update; the font chosen by
        // the user must survive it.
        prefs.edit().putInt("app_version", 0).putBoolean("first_time_run", false)
                .putString("lock_clock_font", "fonts/2.ttf").commit();
        launch();
        assertEquals(1, prefs.getInt("app_version", 0));
        assertEquals("fonts/2.ttf", prefs.getString("lock_clock_font", null));
        // No installation time shows the first-install branch did not run.
        assertFalse(prefs.contains("the_first_installation_time"));
        assertEquals("Welcome to version 1.0", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        launch();
        // With version 1 already stored, a second launch shows no welcome.
        assertFalse(ShadowToast.showedToast("Welcome to version 1.0"));
    }

    @Test
    public void withTheServiceOnTheScreenAndAppLockTabsShowAndTheServiceIsStarted() {
        agreed();
        prefs.edit().putBoolean("service_start", true).putBoolean("screen_lock_start", true)
                .putBoolean("app_lock_start", true).commit();
        SettingsTabControllerActivity a = launch().get();
        assertEquals(View.VISIBLE, tab(a, 1));
        assertEquals(View.VISIBLE, tab(a, 2));
        assertEquals(View.GONE, tab(a, 3));
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.start_service", started(a));
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.applock_start_detection", started(a));
        // Exactly two services started, in this order.
        assertNull(started(a));
    }

    @Test
    public void withTheKidsLockOnlyItsTabShows() {
        agreed();
        prefs.edit().putBoolean("service_start", true).putBoolean("screen_lock_start", true)
                .putBoolean("app_lock_start", true).putBoolean("kids_lock_start", true).commit();
        SettingsTabControllerActivity a = launch().get();
        // The kids lock hides the Screen and App Lock tabs even though their flags are set.
        assertEquals(View.GONE, tab(a, 1));
        assertEquals(View.GONE, tab(a, 2));
        assertEquals(View.VISIBLE, tab(a, 3));
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.start_service", started(a));
    }

    @Test
    public void withTheServiceOnButNoLockOnlyTheGeneralTabShows() {
        agreed();
        prefs.edit().putBoolean("service_start", true).commit();
        SettingsTabControllerActivity a = launch().get();
        assertEquals(View.GONE, tab(a, 1));
        assertEquals(View.GONE, tab(a, 2));
        assertEquals(View.GONE, tab(a, 3));
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.start_service", started(a));
    }

    @Test
    public void aSavedPatternKeepsTheTabsHiddenUntilConfirmed() {
        agreed();
        LockTestSupport.savePattern(0, 1, 2, 5, 8);
        ActivityController<SettingsTabControllerActivity> c = launch();
        SettingsTabControllerActivity a = c.get();
        ShadowActivity.IntentForResult confirm = lockScreen(a);
        assertEquals(ConfirmLockPattern.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals(100, confirm.requestCode);
        assertEquals(View.INVISIBLE, a.getTabHost().getVisibility());

        // Back from the confirmation: restart, the result, resume.
        c.pause().stop().restart();
        shadow(a).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        c.resume();
        idle();
        assertEquals(View.VISIBLE, a.getTabHost().getVisibility());
        // the splash goes a second later, without holding the UI thread meanwhile
        assertEquals(View.VISIBLE, a.findViewById(R.id.linear_splash).getVisibility());
        // The splash is hidden by a delayed post, so advancing the looper clock by 1000 ms is
        // enough.
        LockTestSupport.idleFor(1000);
        assertEquals(View.GONE, a.findViewById(R.id.linear_splash).getVisibility());
        assertFalse(a.isFinishing());
        // The confirmed start asks for no second lock screen.
        assertNull(lockScreen(a));
    }

    @Test
    public void aSavedPinIsAskedForAndNotGivingItClosesTheSettings() {
        agreed();
        // Lock type "1" selects the PIN screens and "0" the pattern screens, as the choose test
        // below shows.
        prefs.edit().putString("lock_screen_type", "1").commit();
        LockTestSupport.savePin(1, 2, 3, 4);
        SettingsTabControllerActivity a = launch().get();
        ShadowActivity.IntentForResult confirm = lockScreen(a);
        assertEquals(ConfirmLockPin.class.getName(), confirm.intent.getComponent().getClassName());
        assertEquals(100, confirm.requestCode);

        // A cancelled confirmation finishes the activity with the tabs still hidden.
        shadow(a).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertEquals(View.INVISIBLE, a.getTabHost().getVisibility());
    }

    @Test
    public void results1000And1001FromChoosingSwitchTheLockType() {
        agreed();
        prefs.edit().putString("lock_screen_type", "1").commit();
        SettingsTabControllerActivity a = launch().get();
        ShadowActivity.IntentForResult choose = lockScreen(a);
        assertEquals(ChooseLockPin.class.getName(), choose.intent.getComponent().getClassName());
        assertEquals(200, choose.requestCode);
        // Result 1000 from choosing switches the type to "0", shows the toast and finishes; the
        // next launch then asks for a pattern.
        shadow(a).receiveResult(choose.intent, 1000, null);
        assertEquals("0", prefs.getString("lock_screen_type", null));
        assertEquals("Please open the settings again.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        SettingsTabControllerActivity b = launch().get();
        choose = lockScreen(b);
        assertEquals(ChooseLockPattern.class.getName(), choose.intent.getComponent().getClassName());
        // Result 1001 switches the type back to "1" and finishes as well.
        shadow(b).receiveResult(choose.intent, 1001, null);
        assertEquals("1", prefs.getString("lock_screen_type", null));
        assertTrue(b.isFinishing());
    }

    @Test
    public void skippingTheConfirmationIsRefusedWhileTheKidsLockRuns() {
        agreed();
        LockTestSupport.savePattern(0, 1, 2, 5, 8);
        // With confirmation disabled, the tabs show at once and no lock screen is started.
        prefs.edit().putBoolean("settings_confirm_lock_disable", true).commit();
        SettingsTabControllerActivity a = launch().get();
        assertEquals(View.VISIBLE, a.getTabHost().getVisibility());
        assertNull(lockScreen(a));

        // The same flag is ignored once the service and the kids lock run: the tabs stay hidden
        // and the pattern must be confirmed.
        prefs.edit().putBoolean("service_start", true).putBoolean("kids_lock_start", true).commit();
        SettingsTabControllerActivity b = launch().get();
        assertEquals(View.INVISIBLE, b.getTabHost().getVisibility());
        assertEquals(ConfirmLockPattern.class.getName(),
                lockScreen(b).intent.getComponent().getClassName());
    }

    @Test
    public void theFirstTabChangeChecksTheSignatureAndRefusesThisBuild() {
        agreed();
        prefs.edit().putBoolean("settings_confirm_lock_disable", true).putBoolean("service_start", true)
                .putBoolean("screen_lock_start", true).commit();
        SettingsTabControllerActivity a = launch().get();
        assertEquals(View.VISIBLE, a.getTabHost().getVisibility());

        // Index 1 is the Screen Lock tab; clicking it is the first tab change.
        a.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        idle();
        // The plug-in was copied out to be loaded, and every permission is there: the signature step refused.
        assertTrue(new File(a.getFilesDir(), "lansator_util.zip").length() > 0);
        assertTrue(MainService.getMissingPermissions(a, AppConfig.permissions).isEmpty());
        // This is the toast the activity shows before finishing.
        assertEquals("Permission error: this app cannot run.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
