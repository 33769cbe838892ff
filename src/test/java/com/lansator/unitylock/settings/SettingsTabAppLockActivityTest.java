/*
 * Exercises the app-lock settings screen: each test opens it fresh, acts on a preference row or
 * its dialog, then checks what landed in the AppConfig preferences, the row summaries, started
 * intents, toasts and the static interval on MainService. The single-image test runs the whole
 * pick, crop and copy path, with the crop result served by the CropResults provider from the
 * screen-lock tests. That provider's record of deleted entries is cleared after every test.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.click;
import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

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
public class SettingsTabAppLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Fetched before each test; tests commit values here before calling open so the screen
        // binds them.
        prefs = AppConfig.getPrefs(app);
    }

    @After
    public void tearDown() {
        // CropResults keeps this list in a static field shared with other test classes, so it is
        // emptied to keep one test's crop cleanup from showing up in another.
        SettingsTabScreenLockActivityTest.CropResults.deleted.clear();
    }

    private SettingsTabAppLockActivity open() {
        // setup takes the activity through create, start and resume and makes it visible; idling
        // then runs what it posted, so rows and summaries are bound before use.
        SettingsTabAppLockActivity a = Robolectric.buildActivity(SettingsTabAppLockActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static String summary(SettingsTabAppLockActivity a, String key) {
        // Throws if the key has no row or the row has no summary, which fails the test at once.
        return a.findPreference(key).getSummary().toString();
    }

    @Test
    public void registrationRowOpensTheAppList() {
        SettingsTabAppLockActivity a = open();
        assertEquals("Until the screen turns off", summary(a, "app_lock_autounlock_time"));
        // Cleared first so the final assertion proves the click set it.
        SettingsTabControllerActivity.returnedFromChild = false;
        click(a, "app_lock_list_reg");
        Intent list = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLockListRegistrationActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, list.getAction());
        assertTrue(SettingsTabControllerActivity.returnedFromChild);
    }

    @Test
    public void checkIntervalShowsAndPassesTheValuePlus100() {
        SettingsTabAppLockActivity a = open();
        assertEquals("1000ms", summary(a, "app_lock_check_interval"));
        Preference interval = a.findPreference("app_lock_check_interval");
        // getView with no old view inflates a row bound to this preference, whose up button is
        // then pressed directly.
        interval.getView(null, a.getListView()).findViewById(R.id.imageButtonUp).performClick();
        // The stored value is the shown one minus 100: 900 stored shows as 1000ms, one up step
        // stores 901 and shows 1001ms, and MainService receives the shown 1001.
        assertEquals(901, prefs.getInt("app_lock_check_interval", 0));
        assertEquals("1001ms", summary(a, "app_lock_check_interval"));
        assertEquals(1001, MainService.appLockCheckInterval);
    }

    @Test
    public void backgroundTypeAndLockTypeEnableTheirRows() {
        // Type "1" is the PIN lock (the launcher asks for a PIN under it), so the pattern colour
        // rows start off and the PIN colour rows on.
        prefs.edit().putString("lock_screen_type", "1").commit();
        SettingsTabAppLockActivity a = open();
        assertFalse(a.findPreference("app_lock_pattern_color_category").isEnabled());
        assertTrue(a.findPreference("app_lock_pin_text_color").isEnabled());
        assertTrue(a.findPreference("app_lock_pin_pressed_color").isEnabled());
        assertFalse(a.findPreference("app_lock_bg_animation_speed").isEnabled());

        click(a, "app_lock_background");
        // The fourth item, index 3, is the five-image mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Runs anything the choice posted before the rows are checked.
        ShadowLooper.idleMainLooper();
        assertEquals("Five images in turn", summary(a, "app_lock_background"));
        // Under this mode only the multi-image row can be picked, and the animation and brightness
        // rows turn on.
        assertTrue(a.findPreference("app_lock_background_user_multi").isSelectable());
        assertFalse(a.findPreference("app_lock_background_user_single").isSelectable());
        assertTrue(a.findPreference("app_lock_bg_animation_speed").isEnabled());
        assertTrue(a.findPreference("app_lock_bg_brightness").isEnabled());
        assertEquals(app.getString(R.string.lock_background_settings_choose_next), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void singleImageIsPickedCroppedAndCopied() throws Exception {
        File cropped = new File(app.getCacheDir(), "cropped.png");
        Files.write(cropped.toPath(), new byte[] {5, 6, 7});
        // CropResults answers for URIs under the crop.results authority with this file, so the
        // screen ends up copying its three bytes.
        SettingsTabScreenLockActivityTest.CropResults.path = cropped.getPath();
        Robolectric.setupContentProvider(SettingsTabScreenLockActivityTest.CropResults.class, "crop.results");
        // Set before open so the single-image row is bound with this background type.
        prefs.edit().putString("app_lock_background", "2").commit();
        SettingsTabAppLockActivity a = open();

        click(a, "app_lock_background_user_single");
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // Cancelling the gallery starts no crop and only shows this toast; otherwise the next
        // started activity below would not be the gallery.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.lock_settings_bg_image_cropping_not_selected), ShadowToast.getTextOfLatestToast());

        click(a, "app_lock_background_user_single");
        tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        gallery = shadowOf(app).getNextStartedActivity();
        // The picked URI is handed on to CropImageActivity rather than copied straight away.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop URI resolves through CropResults to the cropped file, which is copied into the
        // app's own files under a fixed name recorded in app_lock_background_user_file, and the
        // row's icon is set from it.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://crop.results/3")));

        assertEquals("app_lock_screen_image.png", prefs.getString("app_lock_background_user_file", null));
        assertArrayEquals(new byte[] {5, 6, 7}, Files.readAllBytes(app.getFileStreamPath("app_lock_screen_image.png").toPath()));
        assertNotNull(((IconPreferenceScreen) a.findPreference("app_lock_background_user_single")).getIconDrawable());
    }

    @Test
    public void memoRowStoresItsSwitchAndText() {
        SettingsTabAppLockActivity a = open();
        ListAdapter rows = a.getListView().getAdapter();
        int at = 0;
        while (!(rows.getItem(at) instanceof AppLockMemoPreference)) at++;
        View row = rows.getView(at, null, a.getListView());
        // Edit stays off while the memo is not shown.
        assertFalse(row.findViewById(R.id.button_edit_memo).isEnabled());

        row.findViewById(R.id.show_memo_on_lockscreen_checkbox).performClick();
        assertTrue(prefs.getBoolean("app_lock_memo_enabled", false));
        // Binding again with the old row as convertView shows the state after the checkbox click.
        row = rows.getView(at, row, a.getListView());
        assertTrue(row.findViewById(R.id.button_edit_memo).isEnabled());

        row.findViewById(R.id.button_edit_memo).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.lock_settings_show_memo_edit_memo), shadowOf(edit).getTitle().toString());
        ((EditText) shadowOf(edit).getView()).setText("back at 6");
        tap(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("back at 6", prefs.getString("app_lock_memo", null));
    }
}
