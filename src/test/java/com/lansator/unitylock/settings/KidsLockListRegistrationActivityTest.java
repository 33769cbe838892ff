/*
 * Drives the kids-lock registration screen and checks what it writes to the kids_lock_list_group1
 * preference. That value is a comma-separated list of entries, each package:activity:field:colour
 * with the colour as a signed ARGB int. The tests pick apps through the add dialog, change a
 * colour through the swatch and remove a row by long press. Each one reads back the preference,
 * the row count and the add button, which must vanish once six apps are listed. setUp installs two
 * launcher apps, Alpha and Beta, before any screen opens.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lansator.unitylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class KidsLockListRegistrationActivityTest {
    /**
     * Action of the service intent the screen starts after the list has changed.
     */
    private static final String UPDATED =
            "com.lansator.unitylock.lockcontroller.MainService.kidslock_update_reg_list";
    /**
     * Four existing entries leave two free slots before the limit of six.
     */
    private static final String FOUR = "p0:p0.A:1:-1,p1:p1.A:1:-16732911,p2:p2.A:0:-16759553,p3:p3.A:1:-5618518";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Caches are reset before installing apps so the app list is built fresh against this
        // test's package manager.
        ListTestSupport.resetCaches();
        ListTestSupport.installLauncherApp("com.example.alpha", "Alpha");
        ListTestSupport.installLauncherApp("com.example.beta", "Beta");
        prefs = AppConfig.getPrefs(RuntimeEnvironment.getApplication());
    }

    private KidsLockListRegistrationActivity open() {
        return Robolectric.buildActivity(KidsLockListRegistrationActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private ListView openPicker(KidsLockListRegistrationActivity a) {
        a.findViewById(R.id.buttonNewAppAdd).performClick();
        // The app list is loaded through the looper before the picker dialog and its ListView
        // exist.
        ListTestSupport.idle();
        return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private void pick(KidsLockListRegistrationActivity a, String label) {
        ListView lv = openPicker(a);
        // Clicks the row view the adapter builds, so the row's own click listener runs rather than
        // a ListView item click.
        lv.getAdapter().getView(ListTestSupport.indexOfLabel(lv, label), null, lv).performClick();
    }

    @Test
    public void pickedAppsGetThePresetColoursUpToSixAndTheSwatchSetsAColour() {
        prefs.edit().putLong("applist_db_update_flag", 0).putString("kids_lock_list_group1", FOUR).commit();
        KidsLockListRegistrationActivity a = open();
        View add = a.findViewById(R.id.buttonNewAppAdd);
        pick(a, "Alpha");
        assertEquals(View.VISIBLE, add.getVisibility());
        pick(a, "Beta");
        // New entries are appended in pick order, each with the next preset colour, making six in
        // all.
        assertEquals(FOUR + ",com.example.alpha:com.example.alpha.Main:1:" + 0xFFAEAC15
                + ",com.example.beta:com.example.beta.Main:1:" + 0xFF00AACC, prefs.getString("kids_lock_list_group1", null));
        // At six entries the add button becomes invisible.
        assertEquals(View.INVISIBLE, add.getVisibility());
        assertEquals(UPDATED, shadowOf(a).getNextStartedService().getAction());

        // The first row's swatch: the colour picker's "default" gives the first preset colour.
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.layoutRegAppList);
        assertEquals(6, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.imageview_color).performClick();
        // The colour dialog's neutral button resets the colour to the first preset colour,
        // 0xFFFF4455, and only the first entry changes.
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getString("kids_lock_list_group1", null).startsWith("p0:p0.A:1:" + 0xFFFF4455 + ",p1:"));
    }

    @Test
    public void longPressDeletesOnlyAfterYesAndFreesTheAddButton() {
        // Six entries already fill the list, so the add button starts invisible.
        String six = FOUR + ",p4:p4.A:1:1,p5:p5.A:1:2";
        prefs.edit().putLong("applist_db_update_flag", 1).putString("kids_lock_list_group1", six).commit();
        KidsLockListRegistrationActivity a = open();
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.layoutRegAppList);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.buttonNewAppAdd).getVisibility());

        assertTrue(rows.getChildAt(2).performLongClick());
        // The long press opens a confirmation; answering no leaves the stored list untouched.
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(six, prefs.getString("kids_lock_list_group1", null));

        rows.getChildAt(2).performLongClick();
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Answering yes removes the third entry (p2) and keeps the rest in their order.
        assertEquals("p0:p0.A:1:-1,p1:p1.A:1:-16732911,p3:p3.A:1:-5618518,p4:p4.A:1:1,p5:p5.A:1:2",
                prefs.getString("kids_lock_list_group1", null));
        assertEquals(5, rows.getChildCount());
        // Dropping to five rows frees a slot, so the add button shows again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonNewAppAdd).getVisibility());
    }

    @Test
    public void pickerOfAnEmptyGroupLeavesOutThisApp() {
        // Without a stored group1 value the group starts empty.
        prefs.edit().putLong("applist_db_update_flag", 0).commit();
        ListView lv = openPicker(open());
        assertEquals(2, lv.getAdapter().getCount());   // Alpha and Beta, not this app's own launcher entry
        assertEquals(0, ListTestSupport.indexOfLabel(lv, "Alpha"));
        assertEquals(1, ListTestSupport.indexOfLabel(lv, "Beta"));
    }
}
