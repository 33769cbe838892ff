/*
 * Drives the screen that replaces ringer switch icons under Robolectric. Each test taps an icon
 * and answers its settings dialog through tapIcon. It then follows the requests the activity
 * starts for a result, answering them with receiveResult: a gallery pick (request 210), a crop
 * (211), or CropImagePickerActivity. A custom icon leaves two traces: a private file named like
 * its preference key, and a true boolean under that key in the default prefs. Resetting clears the
 * flag and shows the built-in drawable again. A last test checks which ringer rows
 * lock_ringer_mode hides.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lansator.unitylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SwitchIconSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by click handlers is done
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the icon and answers its dialog with the given button. */
    private void tapIcon(Activity a, int viewId, int button) {
        a.findViewById(viewId).performClick();
        // Takes the newest alert dialog as the icon's dialog, so no other dialog may open between
        // the click and this lookup.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.switch_icon_settings_title), shadowOf(d).getTitle().toString());
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void pickedAndCroppedImageBecomesTheVibrateIcon() throws Exception {
        Activity a = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        tapIcon(a, R.id.imageView_vibrate_on, AlertDialog.BUTTON_POSITIVE);

        // The positive button shows dialog id 0, whose view is a list of four image sources;
        // position 0 starts the gallery.
        ListView sources = (ListView) shadowOf((AlertDialog) shadowOf(a).getDialogById(0)).getView();
        assertEquals(4, sources.getCount());
        sources.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("image/*", gallery.intent.getType());
        // 210 is the request code of the pick; the crop that follows uses 211.
        assertEquals(210, gallery.requestCode);

        Uri picked = Uri.parse("content://com.example.gallery/images/5");
        // Returns RESULT_OK with the picked URI; the activity must react by starting the crop on
        // that same URI.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(211, crop.requestCode);
        assertEquals(picked, crop.intent.getData());
        // The crop is asked for a 128 by 128 PNG with a matching aspect; the width check near the
        // end shows the result reaches the ImageView at that size.
        assertEquals(128, crop.intent.getIntExtra("outputX", 0));
        assertEquals(128, crop.intent.getIntExtra("outputY", 0));
        assertEquals(128, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(128, crop.intent.getIntExtra("aspectY", 0));
        assertEquals("PNG", crop.intent.getStringExtra("outputFormat"));

        // CropImageActivity's result: a MediaStore image row holding the cropped 128x128 PNG
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "crop.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/unitylock");
        Uri cropped = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 128x128 ARGB bitmap at quality 100; these exact bytes are compared later with
        // the stored copy.
        Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file;
        try (Cursor row = app.getContentResolver().query(cropped, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(0));
        }
        // Files.write creates no directories, so the folder of the DATA path is made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png.toByteArray()); // (openOutputStream needs --add-opens java.io under Robolectric)
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(cropped));

        // The activity must copy the cropped bytes unchanged into a private file named after the
        // same key as the boolean pref checked below.
        assertArrayEquals(png.toByteArray(),
                Files.readAllBytes(app.getFileStreamPath("switch_icon_ringer_sound_vibrate").toPath()));
        try (Cursor row = app.getContentResolver().query(cropped, null, null, null, null)) {
            assertEquals(0, row.getCount()); // the caller deletes the crop once copied
        }
        assertTrue(prefs.getBoolean("switch_icon_ringer_sound_vibrate", false));
        assertEquals(app.getString(R.string.sidelauncher_icon_change_done), ShadowToast.getTextOfLatestToast());
        ImageView vibrate = a.findViewById(R.id.imageView_vibrate_on);
        assertEquals(128, ((BitmapDrawable) vibrate.getDrawable()).getBitmap().getWidth());
        // A successful change also dismisses the source list dialog.
        assertFalse(shadowOf(a).getDialogById(0).isShowing());
    }

    @Test
    public void setDefaultBringsBackTheBuiltInIcon() {
        // Starts with the sound-on icon marked as custom, so the reset has a flag to clear.
        prefs.edit().putBoolean("switch_icon_ringer_sound_on", true).commit();
        Activity a = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        // The neutral button asks for confirmation; the positive button of that second dialog
        // confirms it.
        tapIcon(a, R.id.imageView_sound_on, AlertDialog.BUTTON_NEUTRAL);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean("switch_icon_ringer_sound_on", true));
        assertEquals(app.getString(R.string.image_cropping_image_settings_done), ShadowToast.getTextOfLatestToast());
        ImageView soundOn = a.findViewById(R.id.imageView_sound_on);
        // getCreatedFromResId shows the drawable was loaded from the built-in resource and not
        // from a stored file.
        assertEquals(R.drawable.ic_jog_dial_sound_on, shadowOf(soundOn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancelledPickLeavesTheIcon() {
        Activity a = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        tapIcon(a, R.id.imageView_sound_on, AlertDialog.BUTTON_POSITIVE);
        ((ListView) shadowOf((AlertDialog) shadowOf(a).getDialogById(0)).getView()).performItemClick(null, 1, 1);
        // Position 1 of the source list opens CropImagePickerActivity instead of the gallery.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // A cancelled result with null data must toast the failure and leave neither the flag nor
        // the private file.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.sidelauncher_icon_change_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("switch_icon_ringer_sound_on", false));
        assertFalse(app.getFileStreamPath("switch_icon_ringer_sound_on").exists());
    }

    /** lock_ringer_mode "1" (the default) has no silent mode, "2" no vibration, anything else all three. */
    @Test
    public void ringerModeHidesTheUnusedRow() {
        // With no lock_ringer_mode stored, the silent row is hidden and the vibration row shown.
        Activity a = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.layout_ringer_silent).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ringer_vibration).getVisibility());

        // Each mode is written before a fresh activity is built, so it is in the prefs when setup
        // lays out the rows.
        prefs.edit().putString("lock_ringer_mode", "2").commit();
        a = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ringer_silent).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_ringer_vibration).getVisibility());
        // In mode "2" the visible silent row shows the built-in sound-off drawable.
        assertEquals(R.drawable.ic_jog_dial_sound_off,
                shadowOf(((ImageView) a.findViewById(R.id.imageView_sound_off)).getDrawable()).getCreatedFromResId());

        // "0" is neither "1" nor "2", so both rows must be visible.
        prefs.edit().putString("lock_ringer_mode", "0").commit();
        a = Robolectric.buildActivity(SwitchIconSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ringer_silent).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ringer_vibration).getVisibility());
    }
}
