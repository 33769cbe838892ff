/*
 * Robolectric tests of the image cropper and the image pickers, run against a fake MediaStore
 * provider whose rows point at real files under the app's cache directory. Each test seeds the
 * fake store or the package manager, drives an activity through Robolectric controllers and
 * clicks, and then decodes the file behind the returned content Uri to check its format and size.
 * allClosed then checks that every descriptor handed out by openFile was closed again. The gallery
 * test chains the Kids Lock tab, the picker and the cropper, passing each result back with
 * receiveResult. Native graphics mode makes pixel writes, PNG compression and decoding real, so
 * sizes and colours can be asserted.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;

import com.lansator.unitylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    /**
     * The part of the MediaStore provider the pickers and the cropper use: rows with an _id and the
     * DATA path of their file; insert picks the path (RELATIVE_PATH/DISPLAY_NAME) unless DATA is given,
     * files open through the row's Uri, delete removes row and file.
     */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Row id to absolute file path; insertion order is kept, so query lists rows in the order
         * they were added and ignores any sort argument.
         */
        final Map<Long, String> rows = new LinkedHashMap<>();
        /**
         * Every descriptor openFile hands out, kept so allClosed can check each one after the code
         * under test is done.
         */
        final List<ParcelFileDescriptor> opened = new ArrayList<>();
        /**
         * Only grows, so ids are never reused, even after a delete.
         */
        private long nextId = 1;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = nextId++;
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            if (path == null) {
                // Example: RELATIVE_PATH "DCIM", DISPLAY_NAME "photo.png" and id 1 give
                // <cacheDir>/storage/DCIM/1_photo.png; the id prefix keeps two inserts with the
                // same name from sharing one file.
                File dir = new File(getContext().getCacheDir(), "storage/" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                // The directory must exist before anything can create the file later; the result
                // is ignored because the directory may already be there.
                dir.mkdirs();
                path = new File(dir, id + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath();
            }
            rows.put(id, path);
            // The returned Uri is always built on the external images collection, whatever Uri was
            // passed in, so results carry MediaStore.AUTHORITY.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        /**
         * Writes the PNG straight to the row's path at quality 100, without going through
         * openFile, so seeding an image adds nothing to opened.
         */
        Uri addImage(Bitmap bitmap) throws Exception {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM");
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.png");
            Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            try (FileOutputStream out = new FileOutputStream(rows.get(ContentUris.parseId(uri)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection, the cursor has the _id and DATA columns.
            MatrixCursor c = new MatrixCursor(projection != null ? projection
                    : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            for (Map.Entry<Long, String> row : rows.entrySet()) {
                if (uri.getPathSegments().size() > 3 && ContentUris.parseId(uri) != row.getKey()) continue;
                Object[] values = new Object[c.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    // Every column except _id gets the file path, so DATA, or any other column
                    // asked for, reads as the path.
                    values[i] = c.getColumnName(i).equals(MediaStore.MediaColumns._ID) ? row.getKey() : row.getValue();
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // An unknown id gives a null path, and the File constructor then throws; that
                // failure, like an open failure, surfaces as IllegalStateException.
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(rows.get(ContentUris.parseId(uri))), ParcelFileDescriptor.parseMode(mode));
                opened.add(pfd);
                return pfd;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String path = rows.remove(ContentUris.parseId(uri));
            // The row goes even when deleting the file fails; 1 is returned only when both the row
            // and the file were removed.
            return path != null && new File(path).delete() ? 1 : 0;
        }

        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        /** Whether every file handed out has been closed again. */
        boolean allClosed() {
            // A descriptor stays valid until it is closed.
            for (ParcelFileDescriptor pfd : opened) if (pfd.getFileDescriptor().valid()) return false;
            // False when nothing was opened, so a passing allClosed also proves at least one file
            // went through openFile.
            return !opened.isEmpty();
        }
    }

    private Application app;
    private FakeMediaStore media;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The authority "media" equals MediaStore.AUTHORITY, so the app's resolver calls on
        // MediaStore Uris reach this fake.
        media = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** width x height, left half red and right half blue. */
    private static Bitmap halves(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Example for width 400: columns 0 to 199 are red and 200 to 399 blue.
            for (int y = 0; y < height; y++) b.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
        }
        return b;
    }

    /** Presses OK and lets the save thread and its posted finish run. */
    private static void cropAndWait(CropImageActivity crop) throws InterruptedException {
        // The click starts a background save. Each pass sleeps 10 ms and then runs the main
        // looper, so the posted finish can happen. The 500 passes give it about five seconds, and
        // the final assert turns a timeout into a failure.
        crop.findViewById(R.id.crop_image_ok).performClick();
        for (int i = 0; i < 500 && !crop.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(crop.isFinishing());
    }

    private String dataOf(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
            // Null when no row matches the Uri.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void resultIsAMediaStoreUriWhoseDataIsTheCroppedPng() throws Exception {
        Uri source = media.addImage(halves(400, 300));
        // A 400x300 source cropped at 16:9 into a 160x90 PNG, with the result delivered as a Uri
        // rather than as data.
        Intent intent = new Intent(app, CropImageActivity.class).setData(source)
                .putExtra("outputX", 160).putExtra("outputY", 90).putExtra("aspectX", 16).putExtra("aspectY", 9)
                .putExtra("scale", true).putExtra("return-data", false).putExtra("output", "")
                .putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        cropAndWait(crop);

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Uri result = shadowOf(crop).getResultIntent().getData();
        assertEquals("content", result.getScheme());
        assertEquals(MediaStore.AUTHORITY, result.getAuthority());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        Bitmap png = BitmapFactory.decodeFile(dataOf(result), bounds);
        assertEquals("image/png", bounds.outMimeType);
        // With a centred frame, the source's middle column (x=200) lands at the result's middle,
        // x=80, so x=10 and x=150 fall on opposite colours.
        assertEquals(160, png.getWidth());
        assertEquals(90, png.getHeight());
        // the first frame is centred: red on the left of the result, blue on the right
        assertEquals(Color.RED, png.getPixel(10, 45));
        assertEquals(Color.BLUE, png.getPixel(150, 45));
        // Both the read of the source and the write of the result went through openFile, and every
        // descriptor was closed.
        assertTrue(media.allClosed());
    }

    @Test
    public void galleryPickThroughCropBecomesTheKidsLockBackgroundFile() throws Exception {
        // A first 64x64 image makes the grid hold two entries, so the tapped photo is the one at
        // position 1.
        media.addImage(halves(64, 64));
        Uri photo = media.addImage(halves(300, 500));
        AppConfig.getPrefs(app).edit().putString("kids_lock_background", "2").commit();
        PreferenceActivity tab = Robolectric.buildActivity(SettingsTabKidsLockActivity.class).setup().get();
        android.preference.Preference image = tab.findPreference("kids_lock_background_user_image");
        image.getOnPreferenceClickListener().onPreferenceClick(image);
        // The negative button of the dialog opened by the click is the choice that, per the assert
        // below, starts CropImagePickerActivity.
        ListTestSupport.press(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), android.content.DialogInterface.BUTTON_NEGATIVE);

        // the built-in gallery: two photos, the second one tapped
        ShadowActivity.IntentForResult pick = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(CropImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());
        CropImagePickerActivity picker = Robolectric.buildActivity(CropImagePickerActivity.class, pick.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.cropPicerGridView);
        assertEquals(2, grid.getAdapter().getCount());
        // The picker's result Uri is checked against the second row added.
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        assertEquals(photo, shadowOf(picker).getResultIntent().getData());
        // Feeding the picker's result to the tab makes it start the cropper, with request code
        // 211.
        shadowOf(tab).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ShadowActivity.IntentForResult cropRequest = shadowOf(tab).getNextStartedActivityForResult();
        assertEquals(211, cropRequest.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        cropAndWait(crop);
        Uri cropped = shadowOf(crop).getResultIntent().getData();
        // Once the tab takes the crop result, it writes kids_lock_screen_image.png at the default
        // display's size and removes the temporary MediaStore row.
        shadowOf(tab).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        assertEquals("kids_lock_screen_image.png", AppConfig.getPrefs(app).getString("kids_lock_background_user_file", null));
        Display display = ((WindowManager) app.getSystemService(WindowManager.class)).getDefaultDisplay();
        Bitmap saved = BitmapFactory.decodeFile(app.getFileStreamPath("kids_lock_screen_image.png").getPath());
        assertNotNull(saved);
        assertEquals(display.getWidth(), saved.getWidth());
        assertEquals(display.getHeight(), saved.getHeight());
        assertFalse(media.rows.containsKey(android.content.ContentUris.parseId(cropped)));   // the temporary row is gone
    }

    @Test
    public void appIconPickerReturnsTheTappedIconAsAMediaStorePng() throws Exception {
        ListTestSupport.resetCaches();
        ListTestSupport.installLauncherApp("com.example.alpha", "Alpha");
        AppConfig.getPrefs(app).edit().putLong("applist_db_update_flag", 0).commit();
        ApplicationIconPickerActivity picker = Robolectric.buildActivity(ApplicationIconPickerActivity.class).setup().get();
        ListTestSupport.idle();
        // gridView is a private field, read by reflection.
        GridView grid = ReflectionHelpers.getField(picker, "gridView");
        int alpha = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The cast pins the generic getField result to Object, so String.valueOf(Object) is
            // used; a null label then compares as "null". If no entry matches, alpha stays -1 and
            // getItem fails.
            if ("Alpha".equals(String.valueOf((Object) ReflectionHelpers.getField(grid.getAdapter().getItem(i), "label")))) alpha = i;
        }
        Bitmap icon = ((BitmapDrawable) ReflectionHelpers.getField(grid.getAdapter().getItem(alpha), "icon")).getBitmap();
        // The icon's size is taken before the tap, because the returned PNG must have the same
        // dimensions.
        int w = icon.getWidth(), h = icon.getHeight();
        grid.performItemClick(null, alpha, alpha);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri result = shadowOf(picker).getResultIntent().getData();
        assertEquals(MediaStore.AUTHORITY, result.getAuthority());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        Bitmap png = BitmapFactory.decodeFile(dataOf(result), bounds);
        assertEquals("image/png", bounds.outMimeType);
        assertEquals(w, png.getWidth());
        assertEquals(h, png.getHeight());
        assertTrue(picker.isFinishing());
        assertTrue(media.allClosed());   // the written image is closed before it is published
    }

    @Test
    public void extractImagePickerReturnsTheConfirmedImageOfAnAppAsAMediaStorePng() {
        ListTestSupport.resetCaches();
        AppConfig.getPrefs(app).edit().putLong("applist_db_update_flag", 1).commit();
        ApplicationExtractImagePickerActivity picker =
                Robolectric.buildActivity(ApplicationExtractImagePickerActivity.class).setup().get();
        ListTestSupport.idle();

        // the app list: this app's own entry, whose drawables are the images offered
        List<?> apps = ReflectionHelpers.getField(picker, "appEntries");
        // Stays -1 if no entry belongs to this app's package.
        int self = -1;
        for (int i = 0; i < apps.size(); i++) {
            Intent intent = ReflectionHelpers.getField(apps.get(i), "intent");
            if (app.getPackageName().equals(intent.getComponent().getPackageName())) self = i;
        }
        // pickerList lays out the dialog's list first, so the click has rows to act on.
        pickerList().performItemClick(null, self, self);
        ListTestSupport.idle();

        GridView grid = ReflectionHelpers.getField(picker, "gridView");
        assertTrue(grid.getAdapter().getCount() > 0);
        // Tapping the first image opens a confirmation dialog; only its positive button makes the
        // picker finish with a result.
        grid.performItemClick(null, 0, 0);
        ListTestSupport.press(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(),
                android.content.DialogInterface.BUTTON_POSITIVE);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A non-null decode proves the published file is a readable image.
        assertNotNull(BitmapFactory.decodeFile(dataOf(shadowOf(picker).getResultIntent().getData()), bounds));
        assertEquals("image/png", bounds.outMimeType);
        assertTrue(media.allClosed());
    }

    /** The picker's list after the tasks: the rows of the latest dialog, laid out. */
    private static ListView pickerList() {
        // The dialog's ListView is measured and laid out at an exact 1080x1920, so it creates the
        // child rows that getChildCount and label lookups read.
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void extractImagePickerShowsARowWithoutAnImageAndLeavesAnInstalledAppsIconUsable() throws Exception {
        ListTestSupport.resetCaches();
        AppConfig.getPrefs(app).edit().putLong("applist_db_update_flag", 1).commit();
        AppListDatabase db = new AppListDatabase(app).open();
        // "Blank" is stored with null as its second argument; the assert below expects it as the
        // list's first row.
        db.insertApp("Blank", null, new Intent().setClassName("com.example.blank", "com.example.blank.Main"));
        db.close();
        PackageInfo painted = new PackageInfo();
        painted.packageName = "com.example.painted";
        painted.applicationInfo = new ApplicationInfo();
        painted.applicationInfo.packageName = painted.packageName;
        shadowOf(app.getPackageManager()).installPackage(painted);
        // the package manager hands out this bitmap to whoever asks for the app's icon
        Bitmap shared = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The same Bitmap object backs the icon of every lookup, so any recycling done by the
        // picker would show on shared.
        shadowOf(app.getPackageManager()).setApplicationIcon(painted.packageName, new BitmapDrawable(app.getResources(), shared));

        ActivityController<ApplicationExtractImagePickerActivity> c =
                Robolectric.buildActivity(ApplicationExtractImagePickerActivity.class).setup();
        ListTestSupport.idle();
        ListView list = pickerList();
        // The row without an image is still listed, at position 0, and the list has rows laid out.
        assertEquals(0, ListTestSupport.indexOfLabel(list, "Blank"));
        assertTrue(list.getChildCount() > 0);

        // After pausing the picker, the package manager's bitmap must still be usable.
        c.pause();
        assertFalse(shared.isRecycled());
    }

    @Test
    public void extractImagePickerListsTheAppsOfARefresh() throws Exception {
        ListTestSupport.resetCaches();
        AppConfig.getPrefs(app).edit().putLong("applist_db_update_flag", 1).commit();
        ApplicationExtractImagePickerActivity picker =
                Robolectric.buildActivity(ApplicationExtractImagePickerActivity.class).setup().get();
        ListTestSupport.idle();
        assertEquals(-1, ListTestSupport.indexOfLabel(pickerList(), "Fresh"));

        ListTestSupport.installLauncherApp("com.example.fresh", "Fresh");
        // Menu item 0 makes the picker reload its list; the app installed just before must then
        // appear.
        shadowOf(picker).clickMenuItem(0);
        ListTestSupport.idle();

        ListView list = pickerList();
        List<?> apps = ReflectionHelpers.getField(picker, "appEntries");
        // The adapter's count matches appEntries, so a list position indexes appEntries directly.
        assertEquals(apps.size(), list.getAdapter().getCount());
        int fresh = ListTestSupport.indexOfLabel(list, "Fresh");
        assertEquals("Fresh", String.valueOf((Object) ReflectionHelpers.getField(apps.get(fresh), "label")));
    }
}
