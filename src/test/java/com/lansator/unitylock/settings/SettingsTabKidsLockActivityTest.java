/*
 * Robolectric tests for the kids lock settings tab, built directly as its own activity rather than
 * inside the launcher. They reuse click and tap from the general tab test and the CropResults
 * provider from the screen lock test. Each test seeds preferences, opens the tab, taps rows or
 * dialog items and checks stored values, summaries, which rows can be selected and which
 * activities start. The image test follows the whole chain from the source dialog through the
 * picker and the cropper to the copied file.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.click;
import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.MainService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabKidsLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = AppConfig.getPrefs(app);
    }

    @After
    public void tearDown() {
        // CropResults.deleted is static and shared with the screen lock tests, so it is emptied
        // after every test here too.
        SettingsTabScreenLockActivityTest.CropResults.deleted.clear();
    }

    private SettingsTabKidsLockActivity open() {
        SettingsTabKidsLockActivity k = Robolectric.buildActivity(SettingsTabKidsLockActivity.class).setup().get();
        // Runs what the activity posted while starting, so summaries and selectable states are
        // final before a test reads them.
        ShadowLooper.idleMainLooper();
        return k;
    }

    private static String summary(SettingsTabKidsLockActivity k, String key) {
        return k.findPreference(key).getSummary().toString();
    }

    /**
     * Opens a list preference's dialog, taps one item by position and idles, so the change
     * listener has updated summaries and rows before returning.
     */
    private static void pick(SettingsTabKidsLockActivity k, String key, int item) {
        click(k, key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registrationRowOpensTheKidsList() {
        SettingsTabKidsLockActivity k = open();
        // Stored nothing: the defaults show "Single colour" and "100%".
        assertEquals("Single colour", summary(k, "kids_lock_background"));
        assertEquals("100%", summary(k, "kids_lock_background_transparency"));
        click(k, "kids_lock_list_reg");
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(KidsLockListRegistrationActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, list.getAction());
    }

    @Test
    public void checkIntervalShowsAndPassesTheValuePlus100() {
        SettingsTabKidsLockActivity k = open();
        // The interval row shows the stored value plus 100. One step down from the 1000ms default
        // stores 899 and shows 999ms, and MainService.kidsLockCheckInterval receives the shown
        // 999, not the stored 899.
        assertEquals("1000ms", summary(k, "kids_lock_check_interval"));
        // getView builds the row so its down button can be clicked without scrolling the list.
        k.findPreference("kids_lock_check_interval").getView(null, k.getListView()).findViewById(R.id.imageButtonDown).performClick();
        assertEquals(899, prefs.getInt("kids_lock_check_interval", 0));
        assertEquals("999ms", summary(k, "kids_lock_check_interval"));
        assertEquals(999, MainService.kidsLockCheckInterval);
    }

    @Test
    public void backgroundTypeChoosesTheColourOrTheImageRow() {
        SettingsTabKidsLockActivity k = open();
        assertTrue(k.findPreference("kids_lock_background_color").isSelectable());
        assertFalse(k.findPreference("kids_lock_background_user_image").isSelectable());

        // Index 2 (Image) makes only the image row selectable and toasts to choose it next; index
        // 0 leaves neither row selectable; index 1 makes only the colour row selectable and toasts
        // to choose a colour.
        pick(k, "kids_lock_background", 2);
        assertEquals("Image", summary(k, "kids_lock_background"));
        assertTrue(k.findPreference("kids_lock_background_user_image").isSelectable());
        assertFalse(k.findPreference("kids_lock_background_color").isSelectable());
        assertEquals(app.getString(R.string.lock_background_settings_choose_next), ShadowToast.getTextOfLatestToast());

        pick(k, "kids_lock_background", 0);
        assertFalse(k.findPreference("kids_lock_background_user_image").isSelectable());
        assertFalse(k.findPreference("kids_lock_background_color").isSelectable());

        pick(k, "kids_lock_background", 1);
        assertTrue(k.findPreference("kids_lock_background_color").isSelectable());
        assertEquals(app.getString(R.string.kids_lock_background_settings_choose_color), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundColourIsSetInTheColourDialog() {
        prefs.edit().putInt("kids_lock_background_color", 0xFF336699).commit();
        SettingsTabKidsLockActivity k = open();
        click(k, "kids_lock_background_color");
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Background colour", shadowOf(colours).getTitle().toString());
        // The negative button leaves the stored colour as it was.
        tap(colours, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0xFF336699, prefs.getInt("kids_lock_background_color", 0));

        // "Default" stores the colour the preference declares.
        click(k, "kids_lock_background_color");
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        // The neutral button stores 0xFF000000 and repaints the row's colour box to match.
        assertEquals(0xFF000000, prefs.getInt("kids_lock_background_color", 0));
        View box = k.findPreference("kids_lock_background_color").getView(null, k.getListView())
                .findViewById(R.id.colorpicker_pref_widget_kotak);
        assertEquals(0xFF000000, ((ColorDrawable) box.getBackground()).getColor());
    }

    @Test
    public void imageComesFromTheInternalPickerThroughTheCropper() throws Exception {
        File cropped = new File(app.getCacheDir(), "kids.png");
        Files.write(cropped.toPath(), new byte[] {9, 8});
        // The cropper's result row will name this file; its two bytes must end up in the app's own
        // files.
        SettingsTabScreenLockActivityTest.CropResults.path = cropped.getPath();
        Robolectric.setupContentProvider(SettingsTabScreenLockActivityTest.CropResults.class, "crop.results");
        // Stored type "2" makes the image row selectable so it can be tapped.
        prefs.edit().putString("kids_lock_background", "2").commit();
        SettingsTabKidsLockActivity k = open();

        click(k, "kids_lock_background_user_image");
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // The source dialog hides its positive button; the negative one opens the internal picker.
        assertEquals(View.GONE, source.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        tap(source, DialogInterface.BUTTON_NEGATIVE);
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImagePickerActivity.class.getName(), picker.getComponent().getClassName());

        shadowOf(k).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/2")));
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop result URI uses the crop.results authority, so the activity's query reads the
        // cached file's path from CropResults.
        shadowOf(k).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://crop.results/4")));

        // The copy is saved under the fixed name kids_lock_screen_image.png and that name is
        // stored.
        assertEquals("kids_lock_screen_image.png", prefs.getString("kids_lock_background_user_file", null));
        assertArrayEquals(new byte[] {9, 8}, Files.readAllBytes(app.getFileStreamPath("kids_lock_screen_image.png").toPath()));
        assertEquals(app.getString(R.string.lock_settings_bg_image_new_bg_done), ShadowToast.getTextOfLatestToast());
    }
}
