/*
 * Shows a translucent grid of launchable apps and hands back the chosen app's icon as an image
 * Uri. On resume, a preference flag decides the path: either LoadAppsTask rebuilds the cached app
 * list in the background, or loadEntries reads the cached rows straight away. LoadAppsTask queries
 * launcher activities, turns their icons into bitmaps and writes rows into AppListDatabase.
 * IconAdapter renders the loaded entries, passing each icon through scaleIcon at the size computed
 * in onCreate. A tap saves the icon through saveIcon and finishes; pausing also finishes and
 * recycles the bitmaps, so entries only live while the screen is in front.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansator.unitylock.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own item-click listener, so grid taps arrive in onItemClick with the adapter
 * position.
 */
public class ApplicationIconPickerActivity extends Activity
        implements AdapterView.OnItemClickListener {

    /**
     * Rebuilds the app-list database off the UI thread and drives a horizontal progress dialog
     * from 0 toward 100; every exit path returns 123L, and onPostExecute only looks at the resumed
     * flag.
     */
    public class LoadAppsTask extends AsyncTask<String, Integer, Long> {
        public LoadAppsTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            // The dialog is skipped when the activity is already finishing; onProgressUpdate then
            // sees a null dialog and does nothing.
            if (isFinishing() == false) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Please wait");
                progressDialog.setMessage("Updating info...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        @Override
        protected Long doInBackground(String... params) {
            // Lists every activity that answers MAIN with the LAUNCHER category, sorted by display
            // label before any row is inserted.
            final PackageManager pm = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));

            PackageManager pkmg = context.getPackageManager();

            if (appList == null) {
                return 123L;
            }

            if (database == null) {
                database = new AppListDatabase(getApplicationContext());
            }
            // Old rows are deleted first, and all inserts share one transaction that is only
            // marked successful after the loop and the flag write.
            if (database != null) {
                database.open();
                database.deleteAll();
                database.beginTransaction();

                int total_entry = appList.size();

                for (int i = 0; i < total_entry; i++) {
                    // get appinfo
                    ResolveInfo info = appList.get(i);
                    // Null entries still advance the progress bar, so the percentage stays in step
                    // with the index.
                    if (info == null) {
                        publishProgress(new Integer[] {
                                (i * 100) / total_entry
                        });
                        continue;
                    }

                    // get info
                    ActivityInfo ai = info.activityInfo;
                    String title = ai == null ? null : ai.loadLabel(pkmg).toString();
                    String packageName = ai == null ? null : ai.packageName;
                    String className = ai == null ? null : ai.name;
                    Drawable appIcon = null;
                    // On API 26 and above the application-level icon is preferred, and adaptive
                    // icons are flattened into a plain bitmap.
                    if (Build.VERSION.SDK_INT >= 26 && packageName != null) {
                        boolean useActivityIcon = false;
                        try {
                            // Retrieve the drawable associated with the app icon.
                            appIcon = pkmg.getApplicationIcon(packageName);
                            // Check if it's an AdaptiveIconDrawable.
                            if (appIcon instanceof AdaptiveIconDrawable) {
                                // Background comes first in the layer array, so the foreground
                                // draws on top of it.
                                Drawable[] backgroundIcon = {
                                        ((AdaptiveIconDrawable) appIcon).getBackground(),
                                        ((AdaptiveIconDrawable) appIcon).getForeground()
                                };
                                Drawable composedIcon = new LayerDrawable(backgroundIcon);
                                // If allocation fails here, appIcon stays the adaptive drawable;
                                // that is not a BitmapDrawable, so the row later falls back to the
                                // bundled default bitmap.
                                try {
                                    // The canvas is sized to the layered drawable's intrinsic
                                    // size, and the uncropped bitmap is recycled once
                                    // BitmapUtils.cropToCircle has produced the round version.
                                    Bitmap bitmap = Bitmap.createBitmap(
                                            composedIcon.getIntrinsicWidth(),
                                            composedIcon.getIntrinsicHeight(),
                                            Bitmap.Config.ARGB_8888);
                                    Canvas canvas = new Canvas(bitmap);
                                    composedIcon.setBounds(0, 0, canvas.getWidth(),
                                            canvas.getHeight());
                                    composedIcon.draw(canvas);
                                    Bitmap circleBitmap = BitmapUtils.cropToCircle(bitmap);
                                    bitmap.recycle();

                                    appIcon = new BitmapDrawable(
                                            context.getResources(), circleBitmap);
                                } catch (OutOfMemoryError e) {

                                }

                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // An unknown package or a null result falls back to the activity's own
                            // icon below.
                            useActivityIcon = true;
                        } catch (NullPointerException e) {
                            useActivityIcon = true;
                        } catch (OutOfMemoryError e) {
                            // keep whatever icon was obtained so far
                        }

                        // Both fallbacks need activityInfo; without it appIcon stays null and the
                        // default bitmap is used.
                        if (useActivityIcon && ai != null) {
                            appIcon = ai.loadIcon(pkmg); // get icon drawable
                        }
                    } else if (ai != null) {
                        appIcon = ai.loadIcon(pkmg); // get icon drawable
                    }

                    BitmapDrawable icon_bitmap = null;
                    // Only BitmapDrawable icons can supply a Bitmap, so vector and other drawable
                    // types get the bundled default icon instead.
                    if (appIcon instanceof BitmapDrawable) {
                        icon_bitmap = (BitmapDrawable) appIcon;
                    }
                    // Rows without activityInfo always use the default icon, even if an icon was
                    // somehow obtained.
                    if (ai == null) {
                        icon_bitmap = null; // clear if icon didn't exist
                    }
                    // The stored launch intent is explicit, built from package and class name, and
                    // carries new-task flags so it can be started from outside an activity.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClassName(packageName, className);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    Bitmap bitmap;
                    if (icon_bitmap == null) {
                        // default
                        bitmap = BitmapFactory.decodeResource(
                                getResources(), R.drawable.ic_launcher_application);
                    } else {
                        bitmap = icon_bitmap.getBitmap();
                    }

                    // The 200×200 cap matches the 40000-pixel threshold below.
                    int bitmap_size_w = 200;
                    int bitmap_size_h = 200;
                    if (bitmap != null) {
                        int size = bitmap.getWidth() * bitmap.getHeight();
                        // Only icons with more than 40000 pixels are resized, and always to
                        // exactly 200×200: a 432×432 icon (186624 px) becomes 200×200, a 100×500
                        // icon (50000 px) is stretched square, and a 192×192 icon (36864 px) is
                        // stored as is.
                        if (40000 < size) {
                            bitmap = Bitmap.createScaledBitmap(
                                    bitmap, bitmap_size_w, bitmap_size_h, true);
                        }
                    }

                    // append entry
                    database.insertApp(title,
                            bitmap, intent);

                    // update progress dialog
                    int progress = (i * 100) / total_entry;
                    Integer[] updateVal = {
                            progress
                    };
                    publishProgress(updateVal);

                }

                // set flag
                SharedPreferences sharedPrefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = null;
                edit = sharedPrefs.edit();
                // A nonzero flag makes the next onResume read the cached rows instead of starting
                // this task again.
                long update_flag = 1; // successfully already updated
                edit.putLong("applist_db_update_flag", update_flag);
                edit.commit();
                // The transaction is committed after the flag, so the rows and the flag are
                // written together in the normal path.
                database.setTransactionSuccessful();
                database.endTransaction();
                database.close();
            }

            return 123L;
        }

        @Override
        protected void onPostExecute(Long result) {
            // update UI if opened
            if (resumed == true) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Reloads from the freshly written database and attaches a new adapter so the grid
                // shows the new rows.
                loadEntries();
                gridView.setAdapter(new IconAdapter(getApplicationContext()));
                gridView.invalidateViews();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values arrive as one-element arrays from publishProgress.
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Filled in onCreate; getView reads scaledDensity from it to size each icon view.
     */
    DisplayMetrics displayMetrics;

    private Context context;
    /**
     * Target icon size in pixels, set in onCreate to 1.85 times the platform app icon size;
     * scaleIcon fits icons into it.
     */
    private int iconWidth;
    private int iconHeight;

    private GridView gridView;

    /**
     * Null until loadEntries runs and again after recycleEntries, which the adapter handles by
     * reporting zero items.
     */
    private ArrayList<AppEntry> entries;
    /**
     * True only between onResume and the next onPause or onDestroy; LoadAppsTask checks it before
     * touching the UI.
     */
    private boolean resumed = false;
    private ProgressDialog progressDialog = null;

    /**
     * Static, so it is shared by every instance of this activity; it is created lazily by
     * whichever of LoadAppsTask or loadEntries needs it first.
     */
    static AppListDatabase database;

    /**
     * One grid cell: the stored app label and its decoded icon, which may be null.
     */
    public class AppEntry {
        public CharSequence label;
        public Drawable icon;
    }

    /**
     * Serves the entries list to the grid, reading the outer field on every call so a reloaded
     * list shows up once a new adapter is set.
     */
    public class IconAdapter extends BaseAdapter {
        private Context context;
        private final LayoutInflater inflater;

        public IconAdapter(Context c) {
            context = c;
            inflater = (LayoutInflater)c.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return entries != null ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list has no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated once and their child views cached in a ViewHolder tag;
            // recycled cells reuse it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_list_itemview, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView)convertView.findViewById(R.id.add_list_text);
                holder.icon = (ImageView)convertView.findViewById(R.id.add_list_imageview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Caps the image at 50 scaled pixels; with scaledDensity 2.0 that is 100 px square.
            float scale = displayMetrics.scaledDensity;
            int icon_view_size = (int)(scale * 50.0F);
            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(icon_view_size);
            holder.icon.setMaxHeight(icon_view_size);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

            if (entries != null) {
                holder.label.setText(entries.get(position).label);

                // scaleIcon draws a fresh bitmap on every bind, so scrolling creates new bitmaps
                // rather than reusing the stored ones.
                holder.icon.setImageDrawable(scaleIcon(entries.get(position).icon));
            }
            return convertView;
        }
    }

    /**
     * Rebuilds entries from every row of the database, decoding each stored PNG blob into a
     * BitmapDrawable; it opens the database itself and closes it at the end.
     */
    private void loadEntries() {
        if (database == null) {
            database = new AppListDatabase(getApplicationContext());
        }
        database.open();

        // Bitmaps of the previous list are recycled before the list is replaced.
        recycleEntries();
        entries = null;
        entries = new ArrayList<AppEntry>();

        AppEntry listEntry;

        Cursor cursor = database.queryAll();

        // add all entries
        if (cursor != null) {
            if (cursor.moveToFirst() == true) {

                int cc = cursor.getCount();
                // Walks the rows by count, advancing the cursor at the end of each iteration after
                // moveToFirst positioned it on the first row.
                for (int i = 0; i < cc; i++) {
                    try {
                        String title = cursor.getString(cursor
                                .getColumnIndex("app_name"));
                        String intent_str = cursor.getString(cursor
                                .getColumnIndex("intent"));
                        byte[] icon = cursor.getBlob(cursor
                                .getColumnIndex("icon"));

                        BitmapDrawable icon_bitmap = null;
                        // A null blob leaves icon_bitmap null; scaleIcon then returns null and the
                        // cell shows no image.
                        if (icon != null) {
                            Bitmap bmp = null;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            try {
                                // A failed decode or an out-of-memory error leaves bmp null, which
                                // is handled like a missing icon.
                                bmp = BitmapFactory.decodeByteArray(icon, 0,
                                        icon.length, options);
                            } catch (OutOfMemoryError e) {

                            }
                            if (bmp != null) {
                                icon_bitmap = new BitmapDrawable(bmp);
                                // Bounds are set to the bitmap's own size, so scaleIcon saves and
                                // restores its natural bounds.
                                icon_bitmap.setBounds(0, 0, icon_bitmap.getBitmap().getWidth(),
                                        icon_bitmap.getBitmap().getHeight());
                            }

                        }

                        // A malformed intent string is only logged; the entry is still added with
                        // its label and icon.
                        if (intent_str != null) {
                            try {
                                Intent.parseUri(intent_str, 0);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }

                        listEntry = new AppEntry();
                        listEntry.label = title;
                        listEntry.icon = icon_bitmap;
                        entries.add(listEntry);

                        cursor.moveToNext();
                    } catch (Throwable e) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        throw e;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (database != null) {
            database.close();
        }
    }

    /**
     * Recycles each entry's bitmap and drops the list, so nothing may still draw these bitmaps
     * afterwards.
     */
    private void recycleEntries() {
        if (entries != null) {
            int cc = entries.size();
            for (int i = 0; i < cc; i++) {
                AppEntry entry = entries.get(i);
                if (entry != null) {
                    Drawable icon = entry.icon;
                    if (icon != null && icon instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
            entries.clear();
            entries = null;
        }
    }

    /**
     * Fits an icon into iconWidth×iconHeight, keeping its aspect ratio, by drawing it into a new
     * bitmap; it returns null for null, and the original drawable when the target size is not
     * positive or no bitmap can be allocated.
     */
    private Drawable scaleIcon(Drawable icon) {
        int w = iconWidth;
        int h = iconHeight;
        if (icon == null) {
            return null;
        }
        // These locals shadow the fields; the target size was already copied into w and h.
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();

        if (w > 0 && h > 0) {
            float ratio = (float)iconWidth / iconHeight;

            // For a 148×148 target, a 200×100 icon has ratio 2.0, so h becomes 74 and the
            // thumbnail is 148×74; square icons keep the full target.
            if (iconWidth > iconHeight) {
                h = (int)(w / ratio);
            } else if (iconHeight > iconWidth) {
                w = (int)(h * ratio);
            }

            // Opaque icons use RGB_565, half the memory of ARGB_8888, because they need no alpha
            // channel.
            Bitmap.Config c = (icon.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.RGB_565;
            Bitmap thumb = null;
            try {
                // On out-of-memory it asks for a collection and retries once; if that also fails,
                // the unscaled drawable is returned.
                thumb = Bitmap.createBitmap(w, h, c);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    thumb = Bitmap.createBitmap(w, h, c);
                } catch (OutOfMemoryError e1) {
                }
            }
            if (thumb != null) {
                Canvas canvas = new Canvas(thumb);
                // Clears dithering on the canvas when the icon is drawn into it.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                // Copy the old bounds to restore them later
                // If we were to do oldBounds = icon.getBounds(),
                // the call to setBounds() that follows would
                // change the argument, and the clean-up would
                // be a no-op
                Rect oldBounds = new Rect();
                oldBounds.set(icon.getBounds());
                icon.setBounds(0, 0, w, h);
                icon.draw(canvas);
                // Restore the original bounds
                icon.setBounds(oldBounds);
                // The caller gets a new drawable that wraps the thumbnail, while the source
                // drawable keeps its restored bounds.
                icon = new BitmapDrawable(thumb);
            }
        }

        return icon;
    }

    static class ViewHolder {
        TextView label;
        ImageView icon;
    }

    /**
     * Uses LinearLayout parameters because the grid's parent is the LinearLayout built in
     * onCreate.
     */
    private static void setViewSize(View view, int w, int h) {
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(w, h);
        view.setLayoutParams(para);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // theme
        setTheme(R.style.Theme_Transparent);
        // setTheme runs before this call so the transparent theme applies to the window, and
        // requestWindowFeature must precede setContentView.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        context = this;

        // set main layout
        LinearLayout layout = new LinearLayout(context);
        // Alpha 190 of 255 dims what lies behind the transparent window.
        layout.setBackgroundColor(Color.argb(190, 31, 31, 31));
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int display_w = displayMetrics.widthPixels;

        // determine icon information
        Resources resources = getResources();
        // With a 48 dp app icon size at density 3.0, that is 144 px × 1.85 = 266 px.
        iconWidth = (int)(resources.getDimension(android.R.dimen.app_icon_size) * 1.85);
        iconHeight = (int)(resources.getDimension(android.R.dimen.app_icon_size) * 1.85);

        // create gridview
        gridView = new GridView(context);
        // Columns are the display width divided by the icon size; 1080 px wide with 266 px icons
        // gives 4 columns.
        int columns = display_w / Math.min(iconWidth, iconHeight);
        gridView.setNumColumns(columns);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10, 10);

        gridView.setOnItemClickListener(this);

        setViewSize(gridView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        layout.addView(gridView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu.NONE is 0, which is the id that onOptionsItemSelected handles as the update
        // request.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE,
                R.string.lock_top_action_applauncher_applist_update);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        resumed = false;
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppEntry entry = (AppEntry)parent.getItemAtPosition(position);
        // The position is checked against entries before use, and the item from the adapter is
        // replaced by the list entry.
        if (position < entries.size()) {
            entry = entries.get(position);

            if (entry != null) {
                Drawable icon = entry.icon;

                // Only bitmap icons are saved; entries without an icon just close the picker.
                if (icon != null && icon instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
                    Bundle bundle = new Bundle();
                    // Every pick uses this same display name.
                    String icon_tempfilename = "switch_icon_app_icon_temp_filename.png";
                    ContentResolver cr = getContentResolver();
                    try {
                        // On any failure no result is set, so the caller receives the default
                        // RESULT_CANCELED with no data.
                        Uri uri = saveIcon(cr, "", 0, icon_tempfilename, bitmap);
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(RESULT_OK, intent);
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The picker closes after every tap, whether or not a result was set.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Starts a fresh rebuild of the app list; the task shows its own progress dialog.
            case 0: {
                // update apps info
                LoadAppsTask task = new LoadAppsTask(this);
                task.execute(
                        "Param1");
                break;
            }

            default: {

            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Leaving the screen dismisses the dialog, frees the bitmaps and finishes the activity, so
        // it never comes back from the background; a running task then skips its UI update.
        super.onPause();
        resumed = false;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        recycleEntries();

        finish();

        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        // 0 means the list has never been built, or the flag was never written.
        long update_flag = sharedPrefs.getLong("applist_db_update_flag", 0);

        // When the preference is set, resources of the base context are switched to English before
        // the grid is filled.
        if (sharedPrefs.getBoolean("change_to_english", false)) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // The first visit builds the list in the background; later visits read the cached rows.
        if (update_flag == 0) {
            LoadAppsTask task = new LoadAppsTask(this);
            task.execute("Param1");
        } else {
            loadEntries();
            gridView.setAdapter(new IconAdapter(getApplicationContext()));
        }
    }

    /**
     * Writes the bitmap as PNG and returns a MediaStore Uri for it, or null when the output cannot
     * be opened; dateTaken and title are stored as given.
     */
    public Uri saveIcon(ContentResolver cr, String title,
            long dateTaken, String filename, Bitmap bitmap) {
        if (29 <= Build.VERSION.SDK_INT) {// API 29
            // On API 29 and above the image goes into Pictures/unitylock through MediaStore, with
            // no direct file path.
            String relativePath = Environment.DIRECTORY_PICTURES + "/unitylock";
            ContentValues valuesE = new ContentValues(7);
            valuesE.put(MediaStore.Images.Media.TITLE, title);
            valuesE.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            valuesE.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            valuesE.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            valuesE.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 keeps the new row hidden from other apps until it is cleared after
            // writing.
            valuesE.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valuesE);
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(uri);
                if (bitmap != null) {
                    // PNG is lossless, so the quality value 75 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
                }
            } catch (FileNotFoundException e) {
                // A null return becomes the result intent's data, so the caller gets RESULT_OK
                // with a null Uri.
                return null;
            } catch (Throwable t) {
                throw (t);
            } finally {
                // Closed before IS_PENDING is cleared below, so the published file is complete.
                BitmapUtils.closeStream(outputStream);
            }

            // Mark entry valid.
            valuesE.put(MediaStore.Images.Media.IS_PENDING, 0);
            // The update reuses valuesE, so every column is written again along with the cleared
            // pending flag.
            cr.update(uri, valuesE, null, null);
            return uri;
        } else {
            FileOutputStream outputStream = null;
            try {
                // Below API 29 the PNG is written to app-private storage, and a MediaStore row
                // that points at that path is inserted afterwards.
                outputStream = openFileOutput(filename, MODE_PRIVATE);
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
                }
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                BitmapUtils.closeStream(outputStream);
            }
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // The DATA column holds the absolute path of the file just written under
            // getFilesDir().
            values.put(MediaStore.Images.Media.DATA, getFilesDir() + "/" + filename);
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
