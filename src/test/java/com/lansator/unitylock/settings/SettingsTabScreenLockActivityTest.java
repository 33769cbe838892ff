/*
 * Robolectric tests for the screen lock settings tab, built directly as its own activity.
 * CropResults is a content provider whose query always returns one _data row naming a file the
 * test wrote, and which records every delete; the kids lock test reuses it. addLauncherApp and
 * rowOf register fake launcher apps and find their rows in app list dialogs, and
 * ShadowPausedAsyncTask runs app loading inline in the test that needs it. Tests cover summaries
 * worked out from stored numbers, rows enabled by other settings, fonts, background images,
 * auto-unlock apps, alternate secrets, unlock statistics, the boot home component and the memo
 * row.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.click;
import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.clickIn;
import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.settings.topaction.TopActionMenuDialogActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabScreenLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    /** Stands in for the media store row the cropper leaves: one _data column naming the cropped file. */
    public static class CropResults extends ContentProvider {
        /**
         * Read by every query; tests set it before registering the provider.
         */
        static String path;
        /**
         * Every deleted URI is recorded so the crop test can check its result row was removed;
         * both lock test classes empty it in tearDown.
         */
        static final List<Uri> deleted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores URI, projection and selection: every query returns the same single row, so any
         * URI under the authority resolves to path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_data"});
            c.addRow(new Object[] {path});
            return c;
        }
        /**
         * Reports one row deleted for any URI.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { deleted.add(uri); return 1; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        prefs = AppConfig.getPrefs(app);
    }

    @After
    public void tearDown() {
        CropResults.deleted.clear();
        // Undoes the inline executor the auto-unlock test installs, so later tests run AsyncTasks
        // on the default executor again.
        ShadowPausedAsyncTask.reset();
    }

    private ActivityController<SettingsTabScreenLockActivity> controller;

    private SettingsTabScreenLockActivity open() {
        controller = Robolectric.buildActivity(SettingsTabScreenLockActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static String summary(PreferenceActivity a, String key) {
        CharSequence s = a.findPreference(key).getSummary();
        // A row with no summary gives null instead of failing on toString.
        return s == null ? null : s.toString();
    }

    private static void pick(PreferenceActivity a, String key, int item) {
        click(a, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a fresh row view with nothing to reuse, so each call returns a new View bound to that
     * position; clicks on it run that row's own listeners.
     */
    private static View row(AlertDialog d, int position) {
        ListView list = (ListView) shadowOf(d).getView();
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listAndSeekBarChangesShowTheirValues() {
        // Stored 110 shows "1.60"; the assertions fit (value + 50) / 100 to two places, so 111
        // shows 1.61 and 109 shows 1.59.
        prefs.edit().putInt("lock_clock_text_size_factor", 110).commit();
        SettingsTabScreenLockActivity s = open();
        assertEquals("Immediately", summary(s, "lock_time"));
        assertEquals("1.60", summary(s, "lock_clock_text_size_factor"));

        // Item 3 of the lock time list stores "30000" and shows "30 seconds"; the default shows
        // "Immediately".
        pick(s, "lock_time", 3);
        assertEquals("30000", prefs.getString("lock_time", null));
        assertEquals("30 seconds", summary(s, "lock_time"));

        Preference size = s.findPreference("lock_clock_text_size_factor");
        View sizeRow = size.getView(null, s.getListView());
        // Up adds 1 to the stored factor and down subtracts 1, each click saving and refreshing
        // the summary at once.
        sizeRow.findViewById(R.id.imageButtonUp).performClick();
        assertEquals(111, prefs.getInt("lock_clock_text_size_factor", 0));
        assertEquals("1.61", summary(s, "lock_clock_text_size_factor"));
        sizeRow.findViewById(R.id.imageButtonDown).performClick();
        sizeRow.findViewById(R.id.imageButtonDown).performClick();
        assertEquals(109, prefs.getInt("lock_clock_text_size_factor", 0));
        assertEquals("1.59", summary(s, "lock_clock_text_size_factor"));
    }

    @Test
    public void summariesAreWorkedOutFromTheStoredValues() {
        // Brightness shows value minus 255 with a sign (300 gives +45), date size shows value plus
        // 10 (7 gives 17), and the unset message size and swipe pixels show 15 and 100. A lock
        // time of "999" matches no entry, so its summary is empty. Ringer mode "0" reads Off and
        // disables the icon and button-press rows.
        prefs.edit().putInt("lock_bg_brightness", 300).putInt("lock_text_size_factor_date", 7)
                .putString("lock_time", "999").putString("lock_ringer_mode", "0").commit();
        SettingsTabScreenLockActivity s = open();
        assertEquals("+45", summary(s, "lock_bg_brightness"));
        assertEquals("17", summary(s, "lock_text_size_factor_date"));
        assertEquals("15", summary(s, "lock_text_size_factor_message"));
        assertEquals("100", summary(s, "lock_widget_swipe_pixels"));
        assertEquals(app.getString(R.string.out_of_support), summary(s, "background_transparency"));
        assertEquals("", summary(s, "lock_time"));
        assertEquals("Off", summary(s, "lock_ringer_mode"));
        assertFalse(s.findPreference("switch_icon_settings").isEnabled());
        assertFalse(s.findPreference("lock_ringer_button_press_type").isEnabled());

        // Written after opening: summaries and enabled rows change without reopening, so the
        // activity follows preference changes as they happen. 200 gives 200 - 255 = -55.
        prefs.edit().putInt("lock_bg_brightness", 200).putString("lock_ringer_mode", "2").commit();
        assertEquals("-55", summary(s, "lock_bg_brightness"));
        assertEquals("Sound / silent", summary(s, "lock_ringer_mode"));
        assertTrue(s.findPreference("switch_icon_settings").isEnabled());
        assertTrue(s.findPreference("lock_ringer_button_press_type").isEnabled());
    }

    @Test
    public void fontsArePickedFromTheirLists() {
        prefs.edit().putString("lock_text_font_date", "fonts/12.ttf").commit();
        SettingsTabScreenLockActivity s = open();
        click(s, "lock_clock_font");
        AlertDialog clockFonts = ShadowAlertDialog.getLatestAlertDialog();
        // The clock font list has 21 entries; item 3 stores fonts/13.ttf and the dialog closes
        // itself.
        assertEquals(21, clockFonts.getListView().getAdapter().getCount());
        shadowOf(clockFonts).clickOnItem(3);
        ShadowLooper.idleMainLooper();
        assertEquals("fonts/13.ttf", prefs.getString("lock_clock_font", null));
        assertFalse(clockFonts.isShowing());

        // The date list starts with DroidSans and marks the stored font.
        click(s, "lock_text_font_date");
        AlertDialog dateFonts = ShadowAlertDialog.getLatestAlertDialog();
        // The stored fonts/12.ttf is marked at position 2 of the date list, after DroidSans at
        // position 0.
        assertEquals(2, dateFonts.getListView().getCheckedItemPosition());
        shadowOf(dateFonts).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("fonts/DroidSans.ttf", prefs.getString("lock_text_font_date", null));
    }

    @Test
    public void hidingClockDateOrMessageDisablesTheirSettings() {
        // With the date hidden, its size and font rows and the battery icon and counter rows start
        // disabled.
        prefs.edit().putBoolean("lock_hide_date", true).commit();
        SettingsTabScreenLockActivity s = open();
        for (String key : new String[] {"lock_text_size_factor_date", "lock_text_font_date", "lock_hide_battery_icon", "lock_counter_hide"}) {
            assertFalse(key, s.findPreference(key).isEnabled());
        }
        String[] clock = {"lock_clock_font", "lock_clock_text_size_factor", "screenoff_on_lockscreen",
                "change_auto_brightness_on_lockscreen", "lock_show_second"};
        // Hiding the clock disables its font, size, screen-off, auto-brightness and seconds rows;
        // showing it again enables all five.
        click(s, "lock_hide_clock");
        for (String key : clock) {
            assertFalse(key, s.findPreference(key).isEnabled());
        }
        click(s, "lock_hide_clock");
        for (String key : clock) {
            assertTrue(key, s.findPreference(key).isEnabled());
        }
        // Hiding the message disables its size, font and memo rows.
        click(s, "lock_hide_message");
        for (String key : new String[] {"lock_text_size_factor_message", "lock_text_font_message", "lock_memo"}) {
            assertFalse(key, s.findPreference(key).isEnabled());
        }
    }

    @Test
    public void backgroundTypeOpensOnlyItsImageRows() {
        SettingsTabScreenLockActivity s = open();
        // The default type leaves the single image row unselectable and brightness disabled.
        assertFalse(s.findPreference("lock_background_user_single").isSelectable());
        assertFalse(s.findPreference("lock_bg_brightness").isEnabled());

        // Type 2 (One image) makes only the single image row selectable, enables the animation and
        // brightness rows and toasts to choose next; type 3 switches to the multi-image row; type
        // 0 closes both again and disables brightness.
        pick(s, "lock_background", 2);
        assertEquals("One image", summary(s, "lock_background"));
        assertTrue(s.findPreference("lock_background_user_single").isSelectable());
        assertFalse(s.findPreference("lock_background_user_multi").isSelectable());
        for (String key : new String[] {"lock_bg_animation_pivot_type", "lock_bg_animation_speed", "lock_bg_brightness"}) {
            assertTrue(key, s.findPreference(key).isEnabled());
        }
        assertEquals(app.getString(R.string.lock_background_settings_choose_next), ShadowToast.getTextOfLatestToast());

        pick(s, "lock_background", 3);
        assertFalse(s.findPreference("lock_background_user_single").isSelectable());
        assertTrue(s.findPreference("lock_background_user_multi").isSelectable());

        pick(s, "lock_background", 0);
        assertFalse(s.findPreference("lock_background_user_multi").isSelectable());
        assertFalse(s.findPreference("lock_bg_brightness").isEnabled());
    }

    @Test
    public void emptyImageSlotIsPickedCroppedAndCopiedThenReset() throws Exception {
        File cropped = new File(app.getCacheDir(), "cropped.png");
        Files.write(cropped.toPath(), new byte[] {1, 2, 3, 4});
        CropResults.path = cropped.getPath();
        Robolectric.setupContentProvider(CropResults.class, "crop.results");
        // Type "3" makes the multi-image row selectable so its slots can be reached.
        prefs.edit().putString("lock_background", "3").commit();
        SettingsTabScreenLockActivity s = open();

        click(s, "lock_background_user_multi");
        // The multi-image row opens a nested screen in a dialog; its ListView is found by the
        // platform list id and its slots are tapped with clickIn.
        ListView slots = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        clickIn(slots, "lock_background_user_file_3");
        // For an empty slot the negative button of the source dialog opens the internal
        // CropImagePickerActivity.
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImagePickerActivity.class.getName(), picker.getComponent().getClassName());

        Uri picked = Uri.parse("content://picked/7");
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is given the picked URI, asked for PNG and not to return the bitmap in its
        // result, so the image comes back as a URI to read.
        assertEquals(picked, crop.getData());
        assertEquals("PNG", crop.getStringExtra("outputFormat"));
        assertFalse(crop.getBooleanExtra("return-data", true));

        Uri result = Uri.parse("content://crop.results/9");
        // The cropped file is copied to lock_screen_image_3.png, that name is stored in slot 3,
        // the result row is deleted and the slot gets a preview icon.
        shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(result));
        assertEquals("lock_screen_image_3.png", prefs.getString("lock_background_user_file_3", null));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(app.getFileStreamPath("lock_screen_image_3.png").toPath()));
        assertEquals(List.of(result), CropResults.deleted);
        IconPreferenceScreen slot = (IconPreferenceScreen) s.findPreference("lock_background_user_file_3");
        assertNotNull(slot.getIconDrawable());

        // A filled slot asks first; reset empties it and drops the preview.
        clickIn(slots, "lock_background_user_file_3");
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.lock_settings_bg_image_question), shadowOf(question).getTitle().toString());
        // The negative button of the filled-slot question is the reset: the slot's stored name
        // becomes empty, the icon is dropped and a toast confirms.
        tap(question, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", prefs.getString("lock_background_user_file_3", null));
        assertNull(slot.getIconDrawable());
        assertEquals(app.getString(R.string.lock_settings_bg_image_reset_done), ShadowToast.getTextOfLatestToast());
    }

    private void addLauncherApp(String pkg, String label) {
        // Registers one launcher activity so queries for MAIN with the LAUNCHER category return
        // it; its class name is the package plus ".Main" and its label is the given text.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    /**
     * Finds an app list row by its shown label, building each row with row(); a missing label
     * fails the test.
     */
    private static int rowOf(AlertDialog d, String label) {
        ListView list = (ListView) shadowOf(d).getView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = row(d, i).findViewById(R.id.textViewAppName);
            if (label.contentEquals(name.getText())) return i;
        }
        throw new AssertionError("no app " + label);
    }

    @Test
    public void autoUnlockAppsNeedUsageAccessAndFeedTheDoubleTapList() throws Exception {
        addLauncherApp("com.example.alpha", "Alpha");
        addLauncherApp("com.example.beta", "Beta");
        // Runs AsyncTask work on the calling thread, so the app list is loaded before the click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsTabScreenLockActivity s = open();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Usage access is denied first: the tap only toasts and opens the usage access settings.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);

        click(s, "autounlock_applist");
        assertEquals(app.getString(R.string.please_set_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        click(s, "autounlock_applist");
        // With access allowed, opening the list sets applist_db_update_flag to 1.
        assertEquals(1, prefs.getLong("applist_db_update_flag", 0));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking Beta's checkbox and confirming stores the chosen packages as a comma-terminated
        // list, one entry per package.
        row(list, rowOf(list, "Beta")).findViewById(R.id.checkBox1).performClick();
        tap(list, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.beta,", prefs.getString("autounlock_applist", null));

        // The double-tap list holds "No action" and the auto-unlock apps only.
        click(s, "double_click_start_app_intent");
        AlertDialog doubleTap = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, ((ListView) shadowOf(doubleTap).getView()).getAdapter().getCount());
        assertEquals(app.getString(R.string.no_action), ((TextView) row(doubleTap, 0).findViewById(R.id.textViewAppName)).getText().toString());
        // Tapping the row itself chooses that app: its launch intent is stored as an intent URI
        // string, parsed back here with flags 0, and the dialog closes.
        row(doubleTap, rowOf(doubleTap, "Beta")).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = Intent.parseUri(prefs.getString("double_click_start_app_intent", ""), 0);
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), start.getComponent());
        assertFalse(doubleTap.isShowing());
    }

    @Test
    public void topActionOpensItsMenuAndShowsTheChosenName() {
        SettingsTabScreenLockActivity s = open();
        // With nothing chosen the row shows no_action.
        assertEquals(app.getString(R.string.no_action), summary(s, "lock_top_action_standing_by"));
        click(s, "lock_top_action_standing_by");
        Intent menu = shadowOf(app).getNextStartedActivity();
        assertEquals(TopActionMenuDialogActivity.class.getName(), menu.getComponent().getClassName());

        prefs.edit().putString("lock_top_action_standing_by_name", "Flashlight").commit();
        // On the menu's result the summary is read from lock_top_action_standing_by_name.
        shadowOf(s).receiveResult(menu, Activity.RESULT_OK, null);
        assertEquals("Flashlight", summary(s, "lock_top_action_standing_by"));
    }

    @Test
    public void secondPatternIsChosenFirstAndSecondPinWaitsForPinType() {
        SettingsTabScreenLockActivity s = open();
        // With the default pattern type both alternate-secret rows that depend on a choice start
        // disabled.
        assertFalse(s.findPreference("enabled_another_pin").isEnabled());
        assertFalse(s.findPreference("set_another_pattern").isEnabled());

        click(s, "enabled_another_pattern");
        // Ticking the second pattern first opens ChooseLockPattern asking for another pattern
        // without confirming the current one.
        Intent choose = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseLockPattern.class.getName(), choose.getComponent().getClassName());
        assertTrue(choose.getBooleanExtra("get_another_pattern", false));
        assertFalse(choose.getBooleanExtra("confirm_credentials", true));
        // A cancelled chooser unticks the switch and leaves set_another_pattern disabled.
        shadowOf(s).receiveResult(choose, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("enabled_another_pattern", true));
        assertFalse(s.findPreference("set_another_pattern").isEnabled());

        // With the PIN type stored and the tab reopened, the pattern switch is disabled and the
        // PIN switch enabled; ticking it opens ChooseLockPin asking for another PIN.
        prefs.edit().putString("lock_screen_type", "1").commit();
        s = open();
        assertFalse(s.findPreference("enabled_another_pattern").isEnabled());
        assertTrue(s.findPreference("enabled_another_pin").isEnabled());
        click(s, "enabled_another_pin");
        Intent choosePin = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseLockPin.class.getName(), choosePin.getComponent().getClassName());
        assertTrue(choosePin.getBooleanExtra("get_another_pin", false));
    }

    @Test
    public void unlockStatisticsShowTheWeekAndResetOnlyTheWeekdays() {
        // Day 0 holds 3 unlocks and no screen-on count; days 1 to 7 hold unlocks 1 to 7 with 10
        // screen-ons each; Monday holds a total of 10 over a count of 2.
        SharedPreferences.Editor e = prefs.edit().putInt("lock_unlock_counter_day0", 3);
        for (int day = 1; day <= 7; day++) {
            e.putInt("lock_unlock_counter_day" + day, day).putInt("lock_screen_on_counter_day" + day, 10);
        }
        e.putInt("lock_unlock_counter_day_monday", 10).putInt("lock_unlock_counter_day_monday_count", 2).commit();
        SettingsTabScreenLockActivity s = open();

        click(s, "lock_counter_analysis_week");
        AlertDialog week = ShadowAlertDialog.getLatestAlertDialog();
        // Row 7 shows day 0 alone, 3 / 0. Row 8 sums days 1 to 7: 1 + … + 7 = 28 and 7 × 10 = 70.
        // Row 9 is the per-day average, 28 / 7 = 4 and 70 / 7 = 10.
        assertEquals("3 / 0", ((TextView) row(week, 7).findViewById(R.id.textViewCount)).getText().toString());
        assertEquals("28 / 70", ((TextView) row(week, 8).findViewById(R.id.textViewCount)).getText().toString());
        assertEquals("4 / 10", ((TextView) row(week, 9).findViewById(R.id.textViewCount)).getText().toString());

        click(s, "lock_counter_analysis_total");
        AlertDialog total = ShadowAlertDialog.getLatestAlertDialog();
        // Row 0 divides Monday's total by its count, 10 / 2 = 5, with nothing stored for its
        // screen-on side.
        assertEquals("5 / 0", ((TextView) row(total, 0).findViewById(R.id.textViewCount)).getText().toString());
        // The negative button asks for confirmation; its positive button zeroes the weekday totals
        // and counts while the day 0 counter stays 3.
        tap(total, DialogInterface.BUTTON_NEGATIVE);
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("lock_unlock_counter_day_monday", -1));
        assertEquals(0, prefs.getInt("lock_unlock_counter_day_monday_count", -1));
        assertEquals(3, prefs.getInt("lock_unlock_counter_day0", -1));
    }

    @Test
    public void bootLockHomeTurnsTheHomeComponentOn() {
        ComponentName home = new ComponentName(app, BootHomeActivity.class);
        SettingsTabScreenLockActivity s = open();
        assertFalse(((CheckBoxPreference) s.findPreference("set_boot_lock_home")).isChecked());
        // Ticking enables BootHomeActivity, toasts, starts a HOME intent so a default home can be
        // chosen and closes the tab.
        click(s, "set_boot_lock_home");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(home));
        assertEquals(app.getString(R.string.lock_set_boot_lock_home_default), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(s.isFinishing());

        // Opened again, the box follows the component, not the stored value.
        controller.pause().stop().destroy();
        // Written false after the activity is gone, yet the reopened box is ticked, because its
        // state is read from the enabled component.
        prefs.edit().putBoolean("set_boot_lock_home", false).commit();
        assertTrue(((CheckBoxPreference) open().findPreference("set_boot_lock_home")).isChecked());
    }

    @Test
    public void memoSwitchTurnsItsEditButtonOnAndOff() {
        SettingsTabScreenLockActivity s = open();
        click(s, "lock_memo");
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // One row is built and kept; the edit button on it is checked after each checkbox tap, so
        // the same view is updated in place.
        View row = list.getAdapter().getView(0, null, list);
        View edit = row.findViewById(R.id.button_edit_memo);
        assertFalse(edit.isEnabled());

        // Ticking stores lock_memo_enabled and enables the edit button; unticking disables it
        // again.
        row.findViewById(R.id.show_memo_on_lockscreen_checkbox).performClick();
        assertTrue(prefs.getBoolean("lock_memo_enabled", false));
        assertTrue(edit.isEnabled());
        row.findViewById(R.id.show_memo_on_lockscreen_checkbox).performClick();
        assertFalse(edit.isEnabled());
    }
}
