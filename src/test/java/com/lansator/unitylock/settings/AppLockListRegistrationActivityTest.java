package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.unitylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppLockListRegistrationActivityTest {
    /**
     * The service action the screen must send each time a group's list changes.
     */
    private static final String CHANGED =
            "com.lansator.unitylock.lockcontroller.MainService.applock_registered_app_changed";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Clears cached lists so each test starts from an empty state, then installs two launcher
        // apps the picker can offer.
        ListTestSupport.resetCaches();
        ListTestSupport.installLauncherApp("com.example.alpha", "Alpha");
        ListTestSupport.installLauncherApp("com.example.beta", "Beta");
        prefs = AppConfig.getPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the registration screen with a MAIN intent and runs it through setup, so its views
     * and the list of the selected group exist.
     */
    private AppLockListRegistrationActivity open() {
        return Robolectric.buildActivity(AppLockListRegistrationActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** Opens the picker (scanning the launcher apps first) and ticks the rows with these labels. */
    private AlertDialog pick(AppLockListRegistrationActivity a, String... labels) {
        a.findViewById(R.id.buttonNewAppAdd).performClick();
        // Runs the posted app scan to completion, so the picker dialog exists before it is looked
        // up.
        ListTestSupport.idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = (ListView) shadowOf(picker).getView();
        for (String label : labels) {
            int i = ListTestSupport.indexOfLabel(lv, label);
            // Builds each row through the adapter and clicks its first child to tick it. The label
            // is looked up rather than assumed to be at a fixed position, because the picker sorts
            // its rows.
            ViewGroup row = (ViewGroup) lv.getAdapter().getView(i, null, lv);
            row.getChildAt(0).performClick();
        }
        return picker;
    }

    private LinearLayout rows(AppLockListRegistrationActivity a) {
        return (LinearLayout) a.findViewById(R.id.layoutRegAppList);
    }

    @Test
    public void pickedAppsAreStoredPerGroupWithLockAndTrapFlags() {
        // With the flag at 0, opening the picker rescans the apps. The assert below shows the scan
        // sets the flag to 1.
        prefs.edit().putLong("applist_db_update_flag", 0).commit();
        AppLockListRegistrationActivity a = open();
        ListTestSupport.press(pick(a, "Alpha", "Beta"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1L, prefs.getLong("applist_db_update_flag", 0));
        // Each entry is stored as "package:x:y", joined by commas, under the group's key. The row
        // click below toggles the first number and the trap icon toggles the second. Both start as
        // 1:0 when an app is picked.
        assertEquals("com.example.alpha:1:0,com.example.beta:1:0", prefs.getString("app_lock_list_group1", null));
        assertEquals(CHANGED, shadowOf(a).getNextStartedService().getAction());

        LinearLayout rows = rows(a);
        assertEquals(2, rows.getChildCount());
        // For Alpha, the trap icon changes 1:0 to 1:1. For Beta, a click on the row itself changes
        // 1:0 to 0:0.
        rows.getChildAt(0).findViewById(R.id.imageview_trap).performClick();   // Alpha trapped
        rows.getChildAt(1).performClick();                                    // Beta unlocked
        assertEquals("com.example.alpha:1:1,com.example.beta:0:0", prefs.getString("app_lock_list_group1", null));

        // The selected-group preference is zero-based, while the key suffix is one-based: radio2
        // stores 1 and uses app_lock_list_group2.
        a.findViewById(R.id.radio2).performClick();
        assertEquals(1, prefs.getInt("app_lock_list_selected_group", -1));
        // Group 2 is still empty, so switching to it removes every row.
        assertEquals(0, rows.getChildCount());
        ListTestSupport.press(pick(a, "Beta"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.beta:1:0", prefs.getString("app_lock_list_group2", null));
        // Adding to group 2 leaves group 1's string untouched.
        assertEquals("com.example.alpha:1:1,com.example.beta:0:0", prefs.getString("app_lock_list_group1", null));

        a.findViewById(R.id.radio1).performClick();
        assertEquals(0, prefs.getInt("app_lock_list_selected_group", -1));
        // Switching back rebuilds group 1's two rows from its stored string.
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void longPressDeletesOnlyAfterYesAndNeverTogglesTheRow() {
        // Flag 1 together with a stored group lets the screen show the rows from preferences
        // alone, with no picker.
        prefs.edit().putLong("applist_db_update_flag", 1)
                .putString("app_lock_list_group1", "com.example.alpha:1:0,com.example.beta:1:1").commit();
        AppLockListRegistrationActivity a = open();
        LinearLayout rows = rows(a);

        // performLongClick returns true, so the long press is consumed. The unchanged string after
        // "no" shows the row's lock number was not toggled.
        assertTrue(rows.getChildAt(0).performLongClick());
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("com.example.alpha:1:0,com.example.beta:1:1", prefs.getString("app_lock_list_group1", null));
        assertEquals(2, rows.getChildCount());

        rows.getChildAt(0).performLongClick();
        // "Yes" removes only Alpha's entry and its row. Beta keeps its 1:1.
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.beta:1:1", prefs.getString("app_lock_list_group1", null));
        assertEquals(1, rows.getChildCount());
    }

    @Test
    public void pickerOffersOnlyAppsNotYetInTheGroup() {
        // Alpha is already in group 1, so the picker must leave it out.
        prefs.edit().putLong("applist_db_update_flag", 0)
                .putString("app_lock_list_group1", "com.example.alpha:1:0").commit();
        AppLockListRegistrationActivity a = open();
        AlertDialog picker = pick(a);
        ListView lv = (ListView) shadowOf(picker).getView();
        // A label that indexOfLabel cannot find gives -1.
        assertEquals(-1, ListTestSupport.indexOfLabel(lv, "Alpha"));
        assertTrue(ListTestSupport.indexOfLabel(lv, "Beta") >= 0);
    }

    /**
     * A 108×108 solid-colour bitmap, used as one layer of the AdaptiveIconDrawable below.
     */
    private static BitmapDrawable layer(int color) {
        Bitmap b = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), b);
    }

    @Test
    public void installedPackageInstallerWithAnAdaptiveIconIsOfferedFirstAndCanBePicked() throws Exception {
        // the installer has no launcher activity; the picker adds it by name
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The installer has no launcher entry, so its activity and label are registered directly
        // on the shadow package manager.
        spm.addActivityIfNotPresent(new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"));
        spm.getInternalMutablePackageInfo("com.android.packageinstaller").applicationInfo.nonLocalizedLabel = "Package installer";
        // Gives the installer an adaptive icon, so the picker must draw that kind of icon when it
        // builds the row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.android.packageinstaller",
                new AdaptiveIconDrawable(layer(Color.WHITE), layer(Color.BLACK)));
        prefs.edit().putLong("applist_db_update_flag", 0).commit();
        AppLockListRegistrationActivity a = open();
        AlertDialog picker = pick(a);
        ListView lv = (ListView) shadowOf(picker).getView();
        // sorted first (as ""), with the caption
        assertEquals(4, lv.getAdapter().getCount());   // Alpha, Beta, this app, the installer
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Package installer", ((TextView) row.findViewById(R.id.textViewAppName)).getText().toString());
        // Only the installer's row is checked for a visible caption here.
        assertEquals(View.VISIBLE, row.findViewById(R.id.textViewAppCaption).getVisibility());
        ((ViewGroup) row).getChildAt(0).performClick();
        ListTestSupport.press(picker, DialogInterface.BUTTON_POSITIVE);
        // Once ticked and confirmed, the installer is stored in the same "package:1:0" form as any
        // launcher app.
        assertEquals("com.android.packageinstaller:1:0", prefs.getString("app_lock_list_group1", null));
    }

    /** The progress dialog a scan showed: its bar after the last update, as "progress/max". */
    private static String lastScanBar() {
        // Keeps the last ProgressDialog among the shown dialogs. It stays null, and the next line
        // fails, if no scan showed one.
        ProgressDialog scan = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) scan = (ProgressDialog) d;
        return scan.getProgress() + "/" + scan.getMax();
    }

    @Test
    public void appListScansShowTheirProgressInPercent() {
        // three launcher apps (Alpha, Beta and this app): the last update is after 2 of 3, 66%
        prefs.edit().putLong("applist_db_update_flag", 0).commit();
        pick(open());
        // 2 × 100 / 3 is about 66.7. The bar shows 66, so the percentage is cut down, not rounded
        // to 67.
        assertEquals("66/100", lastScanBar());

        // Each screen gets a reset flag, so it scans again. It also gets a reset dialog list, so
        // lastScanBar reads only this screen's progress dialog.
        prefs.edit().putLong("applist_db_update_flag", 0).commit();
        ShadowDialog.reset();
        // The kids-lock list screen scans only after its add button is clicked, just like the
        // app-lock screen.
        Robolectric.buildActivity(KidsLockListRegistrationActivity.class).setup().get()
                .findViewById(R.id.buttonNewAppAdd).performClick();
        ListTestSupport.idle();
        assertEquals("66/100", lastScanBar());

        prefs.edit().putLong("applist_db_update_flag", 0).commit();
        ShadowDialog.reset();
        // The icon picker scans during setup, with no click needed.
        Robolectric.buildActivity(ApplicationIconPickerActivity.class).setup();
        ListTestSupport.idle();
        assertEquals("66/100", lastScanBar());
    }
}
