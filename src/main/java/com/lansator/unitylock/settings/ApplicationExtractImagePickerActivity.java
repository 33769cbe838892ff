/*
 * Lets the user pick one image out of another app's drawable resources and returns it as the
 * activity result. On resume it either rebuilds the app-list database with AppListAsyncTask or
 * reads it with loadAppEntries. loadAppEntries then starts AddIconPackAsyncTask, which appends
 * installed non-system apps and shows the picker dialog (id 0). Choosing a row starts
 * LoadIconAsyncTask, which probes that package's drawables into iconDrawables and shows them in
 * the grid; tapping a cell opens a confirm dialog whose OK listener saves the image. appEntries,
 * iconDrawables and progressDialog are shared by the UI thread and the tasks, and onPause drops
 * both lists and finishes the activity.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansator.unitylock.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ApplicationExtractImagePickerActivity extends Activity
    implements
        android.widget.AdapterView.OnItemClickListener
{

    /**
     * Static, so it outlives a single instance; it is created lazily by loadAppEntries or
     * AppListAsyncTask and opened and closed around each use.
     */
    static AppListDatabase appDatabase = null;
    private GridView gridView;
    private Button returnButton;
    /**
     * Drawables found in the chosen package and shown by IconGridAdapter. loadIconsFromPackage
     * replaces the whole list in one step and recycleIcons empties it and sets it to null.
     */
    private ArrayList<Drawable> iconDrawables;
    /**
     * Rows of the picker dialog, by position: stored database rows first, then installed apps
     * appended by AddIconPackAsyncTask.
     */
    private ArrayList<AppEntry> appEntries;
    /**
     * Set in onCreate to 1.35 times the platform app icon size; iconWidth and iconHeight bound
     * every scaled icon and the preview in the confirm dialog.
     */
    private int iconWidth;
    private int iconHeight;
    DisplayMetrics displayMetrics;
    Context activityContext;
    /**
     * True only while the grid of a loaded package is on screen; it gates the back key and the
     * return button. It is cleared when the picker dialog is built and when an icon is saved.
     */
    boolean iconsLoaded = false;
    /**
     * Each task's onPostExecute touches the UI only while this is true, so a task finishing after
     * onPause does nothing.
     */
    private boolean resumed = false;
    /**
     * A single slot shared by all three tasks and ConfirmIconClickListener; whichever set it last
     * is the one that gets dismissed here or in onPause.
     */
    ProgressDialog progressDialog = null;
    /**
     * Looked up by the same id as the main layout in onCreate. It stays hidden while a dialog is
     * in front and is shown once a grid is loaded.
     */
    LinearLayout contentLayout;

    /**
     * View holder kept as the tag of a recycled grid cell, so findViewById runs once per inflated
     * cell.
     */
    static class IconHolder
    {
        ImageView imageView;
    }

    // アプリ一覧の1項目
    public class AppEntry {
        /**
         * The picker shows label. Only intent's component package is used to choose which
         * resources to scan. icon is null when the stored blob is missing or failed to decode.
         * iconDecoded is true when icon was decoded here from a stored row; only such a bitmap is
         * this activity's to recycle, as the package manager shares an installed app's icon.
         */
        public CharSequence label;
        public Drawable icon;
        public Intent intent;
        public boolean iconDecoded;
    }

    /**
     * Only the label is kept. AppIconAdapter takes the row's image from appEntries at the same
     * position.
     */
    public class LabeledIcon {
        private String label;

        public LabeledIcon(Drawable image, String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    // リスト表示用アダプタ
    public class AppIconAdapter extends ArrayAdapter<LabeledIcon> {
        private LayoutInflater inflater;
        private int layoutRsrc;
        private List<LabeledIcon> items;

        /**
         * Rows are inflated from layoutRsrc and must hold views tagged "icon" and "text". Because
         * the icon is read from appEntries by position, items must line up with appEntries, as
         * createIconPickerDialog builds them.
         */
        public AppIconAdapter(Context context, int layoutRsrc, List<LabeledIcon> items) {
            super(context, layoutRsrc, items);
            this.layoutRsrc = layoutRsrc;
            this.items = items;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; both views are overwritten below.
            if ( convertView == null ) {
                convertView = inflater.inflate(layoutRsrc, null);
            }
            LabeledIcon item = items.get(position);

            ImageView imageView = (ImageView) convertView.findViewWithTag("icon");
            // Each bind draws a new scaled bitmap with scaleIconToFit; a null icon leaves the
            // ImageView empty.
            imageView.setImageDrawable(scaleIconToFit(appEntries.get(position).icon));

            TextView textView = (TextView) convertView.findViewWithTag("text");
            textView.setText(item.getLabel());

            return convertView;
        }
    }

    /**
     * Grid adapter that reads iconDrawables live at each call. A null list means an empty grid.
     */
    public class IconGridAdapter extends BaseAdapter {
        private Context context;
        private final LayoutInflater inflater;

        public IconGridAdapter(Context context) {
            super();
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return(iconDrawables != null ? iconDrawables.size() : 0);
        }

        @Override
        public Object getItem(int position) {
            return(iconDrawables != null ? iconDrawables.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IconHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.add_list_imageview, parent, false);
                holder = new IconHolder();
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.add_list_imageview);
                convertView.setTag(holder);
            } else {
                holder = (IconHolder) convertView.getTag();
            }
            // Each cell is capped at a square of 50 scaled pixels; for example, scaledDensity 2.0
            // gives 100 px.
            final int maxWidth = (int) (50 * displayMetrics.scaledDensity);
            final int maxHeight = maxWidth;
            holder.imageView.setAdjustViewBounds(true);
            holder.imageView.setMaxWidth(maxWidth);
            holder.imageView.setMaxHeight(maxHeight);
            holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            if ( iconDrawables != null ) {
                // The drawable is first fitted to iconWidth x iconHeight by scaleIconToFit, and
                // the ImageView then shrinks it within the cap above.
                holder.imageView.setImageDrawable(scaleIconToFit(iconDrawables.get(position)));
            }
            return convertView;
        }
    }

    /**
     * Returns the square root of the ratio of image pixels to the budget, rounded up. For example,
     * 1000x1000 against 62500 gives sqrt(16) = 4.
     */
    private int estimateSampleSize(BitmapFactory.Options options, int maxNumOfPixels) {
        final double bitmapWidthHeightProduct = (double) options.outWidth * options.outHeight;
        return (int) Math.ceil(Math.sqrt(bitmapWidthHeightProduct / maxNumOfPixels));
    }

    /**
     * Rounds the estimate up to a power of two while it is at most 8, and above that to a multiple
     * of 8. Estimates 3 → 4, 10 → 16 and 0 → 1, since the loop does not run for 0.
     */
    public int computeSampleSize(BitmapFactory.Options options, int maxNumOfPixels) {
        final int initialEstimatedSampleSize = estimateSampleSize(options, maxNumOfPixels);

        final int sampleSize;
        if (initialEstimatedSampleSize <= 8)
        {
            int powerOfHalf = 1;
            while (powerOfHalf < initialEstimatedSampleSize)
            {
                powerOfHalf <<= 1;
            }
            sampleSize = powerOfHalf;
        }
        else
        {
            sampleSize = 8 * ((initialEstimatedSampleSize + 7) / 8);
        }
        return sampleSize;
    }

    /**
     * Rebuilds appEntries from every stored row, first recycling the bitmaps decoded for the
     * previous list. It must finish filling the list before AddIconPackAsyncTask is created,
     * because that task copies appEntries in its constructor.
     */
    private void loadAppEntries() {
        if ( appDatabase == null ) {
            appDatabase = new AppListDatabase(getApplicationContext());
        }
        // The database stays open only while the cursor is read, and is closed after the cursor.
        appDatabase.open();
        recycleAppEntries();
        appEntries = null;
        appEntries = new ArrayList<AppEntry>();
        // 全てのアイコンのDB情報一覧を取得
        Cursor cursor = appDatabase.queryAll();
        try {
            if ( cursor != null && cursor.moveToFirst() ) {
                // The loop walks the row count from the first row and advances with moveToNext at
                // the end of each pass.
                int rows = cursor.getCount();
                for ( int i = 0; i < rows; i++ ) {
                    String label = cursor.getString(cursor.getColumnIndex("app_name"));
                    String intentUri = cursor.getString(cursor.getColumnIndex("intent"));
                    // The column names must match those the database stores; getColumnIndex gives
                    // -1 for a column that is absent.
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon"));
                    BitmapDrawable iconDrawable = null;
                    if ( blob != null ) {
                        Bitmap bitmap = null;
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        try {
                            // If decoding returns null or throws OutOfMemoryError, the row is
                            // still added, with a null icon.
                            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
                        } catch (OutOfMemoryError e) {
                            System.gc();
                        }

                        if (bitmap != null) {
                            iconDrawable = new BitmapDrawable(bitmap);
                            // The bounds are set to the bitmap's size. scaleIconToFit saves and
                            // restores them, so the entry draws at its own size elsewhere.
                            iconDrawable.setBounds(0, 0,
                                    iconDrawable.getBitmap().getWidth(),
                                    iconDrawable.getBitmap().getHeight());
                        } else {
                            iconDrawable = null;
                        }
                    }
                    Intent intent = null;
                    if ( intentUri != null ) {
                        try {
                            // Intents are stored as URI strings. A string that fails to parse
                            // leaves intent null, and LoadIconAsyncTask then loads nothing for
                            // that row.
                            intent = Intent.parseUri(intentUri, 0);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    AppEntry appEntry = new AppEntry();
                    appEntry.label = label;
                    appEntry.intent = intent;
                    appEntry.icon = iconDrawable;
                    // Marks the bitmap as decoded here, so recycleAppEntries will recycle it.
                    appEntry.iconDecoded = true;
                    if ( appEntries != null ) {
                        appEntries.add(appEntry);
                    }
                    cursor.moveToNext();
                }
            }
        }
        finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }
        appDatabase.close();

        // インストール済みアプリも一覧に追加する
        AddIconPackAsyncTask task = new AddIconPackAsyncTask(this);
        task.execute("Param1") ;
    }

    /**
     * Called from LoadIconAsyncTask.doInBackground. Probes drawable IDs upward from the base. It
     * keeps every drawable whose aspect fit to iconWidth x iconHeight stays at least 1 px on both
     * sides. Drawables are stored unscaled. They are gathered in a list of their own that becomes
     * iconDrawables at the end, so a pause that clears iconDrawables meanwhile does not race them.
     */
    private void loadIconsFromPackage(String packageName) {
        // 現在の描画用の配列を初期化する
        ArrayList<Drawable> icons = new ArrayList<Drawable>();
        // 指定されたパッケージのDrawableリソースを読み込む
        PackageManager pm = this.getPackageManager();
        Resources rsrc = null;
        String iconPackage = packageName;
        try {
            // A package that cannot be found leaves rsrc null, and the resource probe is skipped.
            if ( iconPackage != null )
                rsrc = pm.getResourcesForApplication(iconPackage);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if ( rsrc != null ) {
            // firstNotfound holds the last missing index and notfoundScore counts how long the run
            // of misses has gone on. A run that starts after a hit resets the score to 0 and adds
            // 1 per further miss, so its 12th consecutive miss breaks the loop (a run starting at
            // index 0 breaks at its 11th miss). A hit or an out-of-memory index breaks the run,
            // because i-1 no longer equals firstNotfound.
            int firstNotfound = -1;
            int notfoundScore = 0;
            final int resBaseAddress = 0x7F020000; // Drawable Resource ID Integer Base Address
            // At most 65535 IDs above the base are tried.
            final int resIdLimit = 65535;
            final int notfoundLimit = 10;
            for ( int i = 0; i < resIdLimit; ++i ) {
                Drawable iconDrawable = null;
                try {
                    iconDrawable = rsrc.getDrawable(resBaseAddress + i);
                } catch (OutOfMemoryError e) {
                    // After OutOfMemoryError the drawable stays null and the index is skipped
                    // without counting as a miss.
                    System.gc();
                } catch (Resources.NotFoundException e) {
                    // 連続で見つからなかったら切り上げる
                    if ( (i-1) == firstNotfound )
                        notfoundScore ++;
                    else
                        notfoundScore = 0;

                    if ( notfoundScore > notfoundLimit ) {
                        break;
                    }
                    firstNotfound = i; // この前回notfound値と一致していると、連続とみなす
                    continue;
                }
                if ( iconDrawable == null )
                    continue; // メモリ不足で読み込めなかった

                final int intrinsicWidth = iconDrawable.getIntrinsicWidth();
                final int intrinsicHeight = iconDrawable.getIntrinsicHeight();
                // Drawables with no intrinsic size are skipped; a ColorDrawable, for example,
                // reports -1.
                if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                    continue;
                }
                int iconResizeWidth = iconWidth;
                int iconResizeHeight = iconHeight;
                // Fits the longer side to the box. For example, 300x30 in a 129-px box gives ratio
                // 10 and height 12, so it is kept; 1000x1 gives height 0, so it is rejected.
                final float ratio = (float) intrinsicWidth / intrinsicHeight;
                if (intrinsicWidth > intrinsicHeight) {
                    iconResizeHeight = (int) (iconResizeWidth / ratio);
                } else if (intrinsicHeight > intrinsicWidth) {
                    iconResizeWidth = (int) (iconResizeHeight * ratio);
                }

                // 縦または横のどちらかが0以下のサイズとなるとき、つまり1<>0とかのときはアイコンとみなさない
                if ( iconResizeWidth <= 0 || iconResizeHeight <= 0 ) {
                    // Bitmapが含まれる場合はこれを解放する
                    if (iconDrawable instanceof BitmapDrawable) {
                        // Only a rejected BitmapDrawable has its bitmap recycled; a kept one goes
                        // into the list unscaled.
                        Bitmap bitmap = ((BitmapDrawable) iconDrawable).getBitmap();
                        if (bitmap != null) bitmap.recycle();
                    }
                } else {
                    icons.add(iconDrawable);
                }
            }
        }

        // LINE用追加アイコン! アイコンではないのでリサイズ不要!!
        if ( iconPackage.equals("jp.naver.line.android") ) {
            final File extDir = new File (Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+ iconPackage +"/stickers");
            if (extDir.exists() && extDir.listFiles() != null) {
                for ( File file : extDir.listFiles()) {
                    if ( file == null ) {
                        continue;
                    }
                    if ( file.isDirectory() ) {
                        for ( File file2 : file.listFiles()) {
                            if ( file2 == null ) {
                                continue;
                            }
                            if ( file2.isFile()) {
                                String filename = file2.getName();
                                if ( filename != null ) {
                                    // Any name containing a dot is skipped, so only extension-less
                                    // files are decoded.
                                    if ( filename.contains(".") ) {
                                        continue;
                                    }
                                    // ロード処理
                                    try {
                                        // 1. 読み込み対象のIMAGEファイルのサイズを取得
                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        // The first pass reads only the header, to get the size
                                        // without allocating pixels.
                                        options.inJustDecodeBounds = true;
                                        Bitmap bitmap = null;
                                        BitmapFactory.decodeFile( file2.getAbsolutePath(), options );
                                        // The decoder sets outWidth and outHeight to -1 when the
                                        // header cannot be read.
                                        if ( options.mCancel || options.outWidth == -1 || options.outHeight == -1 )
                                            continue;

                                        // 2. 指定された画素数に収まる縮小率を求めて読み込む
                                        final int IMAGE_SIZE_MAX       = 250 * 250;
                                        // The image is held to roughly 250x250 pixels. For
                                        // example, 1000x800 gives sqrt(800000/62500) = 3.58 → 4 →
                                        // decoded at 250x200.
                                        options.inSampleSize         = computeSampleSize( options, IMAGE_SIZE_MAX );
                                        options.inJustDecodeBounds = false;
                                        options.inDither             = true;
                                        options.inPreferredConfig    = android.graphics.Bitmap.Config.ARGB_8888;//Set Bitmap Config for receiving Alpha data.
                                        bitmap = BitmapFactory.decodeFile( file2.getAbsolutePath(), options );
                                        if ( bitmap != null ) {
                                            // Each image is inserted at index 0, so sticker images
                                            // come before the resource drawables, in reverse order
                                            // of reading.
                                            icons.add(0, new BitmapDrawable(bitmap));
                                        }
                                    } catch (OutOfMemoryError e) {
                                        System.gc();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Publishes the finished list in one assignment; the grid adapter reads it once
        // LoadIconAsyncTask binds it.
        iconDrawables = icons;
    }

    /**
     * Recycles only bitmaps marked iconDecoded, then empties appEntries and sets it to null.
     * Callers that need a list afterwards create a new one.
     */
    private void recycleAppEntries() {
        if ( appEntries != null ) {
            int size = appEntries.size();
            for ( int i = 0; i < size; ++i ) {
                AppEntry entry = appEntries.get(i);
                if ( entry == null )
                    continue;
                Drawable drawable = entry.icon;
                if ( drawable == null || !entry.iconDecoded )
                    continue;
                // Bitmapが含まれる場合はこれを解放する
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) bitmap.recycle();
                }
            }
            appEntries.clear();
            appEntries = null;
        }
    }

    /**
     * Empties iconDrawables and sets it to null, so IconGridAdapter reports zero items. It is
     * called from onPause and before a new package is probed.
     */
    private void recycleIcons() {
        if ( iconDrawables != null ) {
            int size = iconDrawables.size();
            for ( int i = 0; i < size; ++i ) {
                Drawable drawable = iconDrawables.get(i);
                if ( drawable == null )
                    continue;
                if (drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).getBitmap();
                }
            }
            iconDrawables.clear();
            iconDrawables = null;
        }
    }

    /**
     * Returns a new BitmapDrawable that fits iconWidth x iconHeight and keeps the aspect ratio. It
     * returns src unchanged when it is null, a size is unknown, the bitmap is recycled, or
     * allocation fails twice.
     */
    private Drawable scaleIconToFit(Drawable src) {
        if (src == null) {
            return null;
        }
        final int maxHeight = iconHeight;
        final int maxWidth = iconWidth;

        // アイコンのサイズを取得・判定
        final int intrinsicWidth = src.getIntrinsicWidth();
        final int intrinsicHeight = src.getIntrinsicHeight();
        if ((maxWidth <= 0) || (maxHeight <= 0)
                || (intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
            return src;
        }
        // 既にrecycled Bitmapだったら何もしない
        if (src instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) src).getBitmap();
            if (bitmap == null
                    || (bitmap != null && bitmap.isRecycled())) {
                return src;
            }
        }

        // For example, a 96x48 icon in a 129x129 box gives ratio 2 and a 129x64 result; a square
        // icon fills the whole box.
        final float ratio = (float) intrinsicWidth / intrinsicHeight;
        int iconResizeWidth = maxWidth;
        int iconResizeHeight = maxHeight;
        if (intrinsicWidth > intrinsicHeight) {
            iconResizeHeight = (int) (iconResizeWidth / ratio);
        } else if (intrinsicHeight > intrinsicWidth) {
            iconResizeWidth = (int) (iconResizeHeight * ratio);
        }

        // Opaque sources use RGB_565 at half the memory; anything with transparency keeps
        // ARGB_8888 so alpha survives.
        final Bitmap.Config config =
                src.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

        // An extreme aspect ratio can truncate one side to 0; in that case src is returned
        // unscaled.
        if (iconResizeWidth > 0 && iconResizeHeight > 0) {
            Bitmap canvasBitmap = null;
            try {
                canvasBitmap = Bitmap.createBitmap( iconResizeWidth, iconResizeHeight, config );
            } catch ( OutOfMemoryError e ) {
                System.gc();
                try
                {
                    // 再度、試行させる
                    canvasBitmap = Bitmap.createBitmap( iconResizeWidth, iconResizeHeight, config );
                }
                catch ( OutOfMemoryError ignore )
                {
                }
            }
            if (canvasBitmap != null) {
                // アイコンを適切なサイズで描画
                Canvas canvas = new Canvas(canvasBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
                final Rect oldRect = new Rect();
                // src is the shared drawable in appEntries or iconDrawables, so its bounds are
                // saved before drawing and restored after. Later draws then still use its own
                // size.
                oldRect.set(src.getBounds());
                src.setBounds(0, 0, iconResizeWidth, iconResizeHeight);
                src.draw(canvas);
                // 明示的にsrcの寸法を復元させる
                src.setBounds(oldRect);
                src = new BitmapDrawable(canvasBitmap);
            }
        }
        return src;
    }

    /**
     * A BitmapDrawable gives back its own bitmap, not a copy. Any other drawable is rendered at
     * its intrinsic size into a new ARGB_4444 bitmap, which the caller owns.
     */
    public Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            final int width = drawable.getIntrinsicWidth();
            final int height = drawable.getIntrinsicHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Builds the picker. Row i holds the label of appEntries[i], so the clicked index goes
     * straight to LoadIconAsyncTask. Both the button and a back-cancel finish the activity.
     */
    private Dialog createIconPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.image_cropping_extract_appimage_picker));

        // AppInfoをPick用リストとして構築
        List<LabeledIcon> list = new ArrayList<LabeledIcon>();
        if ( this.appEntries != null ) {
            for ( int i = 0; i < appEntries.size(); i++ ) {
                list.add(new LabeledIcon(
                        this.appEntries.get(i).icon, this.appEntries.get(i).label.toString()));
            }
        }
        AppIconAdapter adapter = new AppIconAdapter(this, R.layout.add_list_itemview_horizontal2, list);

        ListView listView = new ListView(getApplicationContext());
        if ( Build.VERSION.SDK_INT < 11 ) {
            listView.setBackgroundColor(0xFFFFFFFF);
            listView.setCacheColorHint(0);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // The index is checked against the current list; the task then copies appEntries
                // in its constructor, so the index is valid in its copy.
                if ( appEntries != null && which < appEntries.size() ) {
                    LoadIconAsyncTask task = new LoadIconAsyncTask(activityContext);
                    task.execute(which);
                }
            }
        });

        // The positive slot carries the cancel label. It finishes without setting a result, as
        // does onCancel.
        builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            }
        );
        AlertDialog dialog = builder.create();
        dialog.setView(listView);

        return dialog;
    }

    /**
     * On API 29 and up, inserts a pending row under Pictures/unitylock, writes the PNG through
     * that row's stream, then publishes it. Below that, writes a private file and inserts a row
     * whose DATA points at that file. Returns null when the output stream cannot be opened.
     */
    public Uri saveBitmapToMediaStore(ContentResolver resolver, String title, long dateTaken,
            String fileName, Bitmap bitmap) {
        FileOutputStream fileStream = null;
        if ( Build.VERSION.SDK_INT >= 29 ) {
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/unitylock");
            // While IS_PENDING is 1, the media store keeps the row from other apps until the bytes
            // are written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream outputStream = null;
            try {
                outputStream = getContentResolver().openOutputStream(uri);
                if ( bitmap != null ) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 75, outputStream);
                }
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                if ( outputStream != null ) {
                    try {
                        outputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
            // 書き込み完了後に公開する
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        try {
            // MODE_PRIVATE replaces any existing file of that name, so each save with the same
            // name overwrites the last one.
            fileStream = openFileOutput(fileName, Context.MODE_PRIVATE);
            if ( bitmap != null ) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 75, fileStream);
            }
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            BitmapUtils.closeStream(fileStream);
        }
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATA, getFilesDir() + "/" + fileName);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The activity never survives going to the background. The progress dialog is dismissed, both
     * lists are dropped and the activity finishes; pending tasks see resumed false and skip their
     * UI work.
     */
    protected void onPause() {
        super.onPause();
        resumed = false;
        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        recycleAppEntries();
        recycleIcons();
        finish();
        System.gc();
    }

    /**
     * Applies the optional English locale first. The database is rebuilt when its update flag is
     * still 0 (AppListAsyncTask sets it to 1 and then calls loadAppEntries); otherwise the stored
     * rows are loaded directly.
     */
    protected void onResume() {
        super.onResume();
        resumed = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if (prefs.getBoolean("change_to_english", false)) {
            Locale locale = Locale.ENGLISH;
            // setDefault is static, so this changes the process-wide default locale, not only this
            // object.
            locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(
                    config, getBaseContext().getResources().getDisplayMetrics());
        }
        if (prefs.getLong("applist_db_update_flag", 0) == 0) {
            AppListAsyncTask task = new AppListAsyncTask(this);
            task.execute("Param1") ;
        } else {
            loadAppEntries();
        }
    }

    /**
     * requestWindowFeature has to come before setContentView. The layout starts hidden and is
     * shown only once a package's drawables are in the grid.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // タイトル表示しないようにして領域確保する
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activityContext = this;
        setContentView(R.layout.add_list_gridview_button);
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.layout);
        mainLayout.setBackgroundColor(Color.argb(190,0x1F,0x1F,0x1F));
        displayMetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(displayMetrics);
        final int screenWidth = displayMetrics.widthPixels;
        Resources resources = getResources();
        // For example, app_icon_size of 96 px gives (int) 129.6 = 129 px on each side.
        iconWidth = (int)(resources.getDimension(android.R.dimen.app_icon_size)*1.35);
        iconHeight = (int)(resources.getDimension(android.R.dimen.app_icon_size)*1.35);

        // display the icons in Grid layout. Finding number columns dynamically based on screen width
        final int numColumns = screenWidth / Math.min(iconWidth, iconHeight);
        gridView = (GridView) findViewById(R.id.gridviewIcons);
        gridView.setNumColumns(numColumns);
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10, 10);

        // handle the click events on each icon
        gridView.setOnItemClickListener(this);

        // Return to Applist
        returnButton = (Button) findViewById(R.id.buttonReturn);
        returnButton.setText(R.string.image_picker_applist_return);
        returnButton.setOnClickListener(
            new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Works only while a grid is shown. showDialog(0) reopens the picker, reusing
                    // the managed dialog if one is cached.
                    if ( iconsLoaded ) {
                        showDialog( 0 );
                    }
                }
            });

        contentLayout = (LinearLayout)findViewById(R.id.layout);
        if ( contentLayout != null )
            contentLayout.setVisibility(View.INVISIBLE);
    }

    // GridViewがタップされた場合の処理を定義。
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is checked against the list, which may have been replaced since the grid
        // was bound.
        if ( position < iconDrawables.size() ) {
            Drawable drawable = iconDrawables.get(position);
            if ( drawable == null )
                return;
            final Context context = this;
            final LayoutInflater factory = getLayoutInflater();
            final View layout = factory.inflate(R.layout.add_list_itemview, null);
            ImageView imageView = (ImageView) layout.findViewById(R.id.add_list_imageview);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            final int maxWidth = iconWidth;
            final int maxHeight = iconHeight;
            params.width = maxWidth;
            params.height = maxHeight;
            imageView.setLayoutParams(params);
            imageView.setImageDrawable(null);
            imageView.setImageDrawable(drawable);
            layout.setPadding(0, 50, 0, 0);
            layout.setBackgroundColor(0xFF000000);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.image_cropping_extract_appimage_picker_confirm_question);
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            dialog.setButton(
                    AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ok),
                    new ConfirmIconClickListener(this, imageView, dialog, drawable));
            dialog.setButton(
                    AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface which, int whichButton) {
                            // Clearing the ImageView drops its reference to the shared drawable
                            // before the dialog goes.
                            imageView.setImageDrawable(null); // メモリ解放する
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        }
    }

    /**
     * onCreateDialog runs only when no managed dialog with this id is cached; AddIconPackAsyncTask
     * forces that with removeDialog. Building the picker clears iconsLoaded, so the back key does
     * not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = super.onCreateDialog(id);
        switch (id) {
            case 0:
                // Dialogへ切替
                iconsLoaded = false;
                ret = createIconPickerDialog();
                break;
        }
        return ret;
    }

    /**
     * Runs each time a managed dialog is shown, so the grid is hidden behind the picker.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if ( contentLayout != null )
            contentLayout.setVisibility(View.INVISIBLE);
        super.onPrepareDialog(id, dialog);
    }

    /**
     * With a grid on screen, back returns to the picker instead of leaving; otherwise back behaves
     * as usual.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ( iconsLoaded ) {
                // Dialogへ切替
                showDialog( 0 );
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.lock_top_action_applauncher_applist_update);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 0 rebuilds the database. Every selection reports as handled.
        switch (item.getItemId()) {
            case 0:
                AppListAsyncTask task = new AppListAsyncTask(this);
                task.execute("Param1") ;
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        resumed = false;
        super.onDestroy();
    }

    /**
     * Adds installed apps that are missing from the stored list, then makes the result the
     * picker's list and reopens the picker.
     */
    public class AddIconPackAsyncTask extends AsyncTask<String, Integer, Long> {

        final String TAG = "AddIconPackAsyncTask";
        Context contextA;
        /**
         * A copy of appEntries made on the UI thread. The installed apps are added to it in the
         * background, and it becomes appEntries in onPostExecute, so a pause that clears
         * appEntries meanwhile does not race the loop.
         */
        final ArrayList<AppEntry> entries;

        public AddIconPackAsyncTask(Context context) {
            super();
            contextA = context;
            // appEntries must be non-null here; loadAppEntries creates it before starting this
            // task.
            entries = new ArrayList<AppEntry>(appEntries);
        }

        @Override
        protected void onPreExecute() {
            // UIスレッドで実行
            if ( !isFinishing() ) {
                progressDialog = new ProgressDialog(activityContext);
                progressDialog.setMessage("Updating info...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        /**
         * Skips system apps and any package already among the entries' component packages. Each
         * new entry gets the app's label and icon and a launcher intent; LoadIconAsyncTask later
         * reads only its package.
         */
        @Override
        protected Long doInBackground(String... params) {
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> installedApplications =
                    packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            Long loaded = 123L;
            if ( installedApplications == null ) {
                return loaded;
            }
            for (ApplicationInfo appInfo : installedApplications) {
                if ( appInfo == null ) {
                    continue;
                }
                if ( (appInfo.packageName == null) || ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM )) {
                    continue;
                }
                boolean exists = false;
                // Scans every entry for each app, so the cost grows with apps × entries.
                for ( int i = 0; i < entries.size(); i++ ) {
                    Intent intent = entries.get(i).intent;
                    if ( intent != null && intent.getComponent() != null &&
                            appInfo.packageName.equals(intent.getComponent().getPackageName()) ) {
                        exists = true;
                    }
                }
                if ( exists == true ) {
                    continue;
                }
                AppEntry appEntry = new AppEntry();
                appEntry.label = appInfo.loadLabel(packageManager).toString();
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName(appInfo.packageName, "dummy");
                appEntry.intent = intent;
                // iconDecoded is left false: the package manager owns this icon, so
                // recycleAppEntries skips it.
                appEntry.icon = packageManager.getApplicationIcon(appInfo);
                entries.add(appEntry);
            }
            return loaded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }

        @Override
        protected void onPostExecute(Long loaded) {
            // If the activity was paused meanwhile, the copied list is dropped and nothing is
            // shown.
            if ( resumed ) {
                appEntries = entries;
                // UIスレッドで実行
                // null check
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // 描画させる
                // The picker is built anew, as its rows must be those of the list just loaded.
                removeDialog(0);
                showDialog(0);
            }
        }
    }

    // アプリ情報をDBに登録し直させる
    public class AppListAsyncTask extends AsyncTask<String, Integer, Long> {

        final String TAG = "MyAsyncTask";
        Context contextA;

        public AppListAsyncTask(Context context) {
            super();
            contextA = context;
        }

        @Override
        protected void onPreExecute() {
            // UIスレッドで実行
            if ( !isFinishing() ) {
                progressDialog = new ProgressDialog(activityContext);
                progressDialog.setTitle("Please wait");
                progressDialog.setMessage("Updating info...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }
        /**
         * Queries launcher activities sorted by display name and rewrites the database in one
         * transaction: delete everything, then insert one row per activity while publishing
         * percent progress. Finally sets the update flag that onResume checks.
         */
        @Override
        protected Long doInBackground(String... params) {
            PackageManager packageManager = getPackageManager();
            final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> primaryList = packageManager.queryIntentActivities(mainIntent, 0);
            Collections.sort(primaryList, new ResolveInfo.DisplayNameComparator(packageManager));
            PackageManager contextPackageManager = activityContext.getPackageManager();
            Long loaded = 123L;
            if ( primaryList == null ) {
                return loaded;
            }
            if ( appDatabase == null ) {
                appDatabase = new AppListDatabase(getApplicationContext());
            }
            if ( appDatabase != null ) {
                appDatabase.open();
                appDatabase.beginTransaction();
                appDatabase.deleteAll();
                int appsCount = primaryList.size();
                for (int i = 0; i < appsCount; i++) {
                    ResolveInfo resolveInfo = primaryList.get(i);
                    if ( resolveInfo != null ) {
                        ActivityInfo activityInfo = resolveInfo.activityInfo;
                        String name = (activityInfo == null ? null : activityInfo.loadLabel(contextPackageManager).toString());
                        String packageName = (activityInfo == null ? null : activityInfo.packageName);
                        String className = (activityInfo == null ? null : activityInfo.name);

                        Drawable icon = null;
                        // Android O or higher && AdaptiveIconDrawable
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
                            try {
                                icon = contextPackageManager.getApplicationIcon(packageName);
                                // Background and foreground are stacked into a LayerDrawable,
                                // drawn at its intrinsic size and passed to
                                // BitmapUtils.cropToCircle. If that runs out of memory, the
                                // adaptive icon stays as it is.
                                if (icon instanceof AdaptiveIconDrawable) {
                                    // Adaptive Iconは背景と前景を重ねてBitmap化し、切り抜いて保存する
                                    try {
                                        final LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                                                ((AdaptiveIconDrawable) icon).getBackground(),
                                                ((AdaptiveIconDrawable) icon).getForeground()});
                                        final int w = layerDrawable.getIntrinsicWidth();
                                        final int h = layerDrawable.getIntrinsicHeight();

                                        final Bitmap bitmap0 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                                        Canvas canvas0 = new Canvas(bitmap0);
                                        layerDrawable.setBounds(0, 0, canvas0.getWidth(), canvas0.getHeight());
                                        layerDrawable.draw(canvas0);

                                        final Bitmap bitmap = BitmapUtils.cropToCircle(bitmap0);
                                        bitmap0.recycle();
                                        icon = new BitmapDrawable(activityContext.getResources(), bitmap);
                                    } catch (OutOfMemoryError e) {
                                        // 変換できなければ元のアイコンのまま
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                                // Activityのアイコンで代用する
                                if (activityInfo != null) {
                                    icon = activityInfo.loadIcon(contextPackageManager);
                                }
                            } catch (OutOfMemoryError e) {
                                // no icon
                                icon = null;
                            }
                        } else if (activityInfo != null) {
                            icon = activityInfo.loadIcon(contextPackageManager);
                        }

                        // Only BitmapDrawable icons are stored as they are; any other kind, or a
                        // missing activityInfo, falls back to the app's default launcher image
                        // below.
                        BitmapDrawable bitmapDrawable = icon instanceof BitmapDrawable ?
                                (BitmapDrawable) icon : null;
                        if ( activityInfo == null ) {
                            bitmapDrawable = null;
                        }

                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setClassName(packageName,
                                className);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        Bitmap bm;
                        if (bitmapDrawable == null) {
                            bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                        } else {
                            bm = bitmapDrawable.getBitmap();
                        }
                        // 大きすぎるアイコンは縮小してからDBに登録する
                        if ( bm != null &&
                                bm.getWidth() * bm.getHeight() > 200 * 200) {
                            bm = Bitmap.createScaledBitmap(
                                    bm, 200, 200, true);
                        }
                        appDatabase.insertApp(name, bm, intent);
                    }
                    // Integer percent: with 50 apps, i = 10 gives 20. The last value published is
                    // (n-1)*100/n, just under 100.
                    publishProgress((i * 100) / appsCount);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // The flag is committed before the transaction is marked successful and ended.
                editor.putLong("applist_db_update_flag", 1);
                editor.commit();

                appDatabase.setTransactionSuccessful();
                appDatabase.endTransaction();
                appDatabase.close();
            }
            return loaded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            if ( progressDialog != null ) {
                progressDialog.setProgress(progresses[0]);
            }
        }

        @Override
        protected void onPostExecute(Long loaded) {
            // When paused, the database stays rebuilt but no list is loaded; the next resume loads
            // it because the flag is now set.
            if ( resumed ) {
                // UIスレッドで実行
                // null check
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // 描画させる
                loadAppEntries();
            }
        }
    }

    /**
     * Loads the drawables of the package behind one picker row in the background, then binds them
     * to the grid, shows the layout, marks icons as loaded and closes the picker.
     */
    public class LoadIconAsyncTask extends AsyncTask<Integer, Integer, Long> {

        final String TAG = "LoadIconAsyncTask";
        Context contextA;
        /** A copy of appEntries made on the UI thread, which a pause can't clear under the task. */
        final ArrayList<AppEntry> entries;

        public LoadIconAsyncTask(Context context) {
            super();
            contextA = context;
            entries = new ArrayList<AppEntry>(appEntries);
        }

        @Override
        protected void onPreExecute() {
            // UIスレッドで実行
            // The grid's old list is let go here, on the UI thread that binds the grid.
            recycleIcons();
            if ( !isFinishing() ) {
                progressDialog = new ProgressDialog(activityContext);
                progressDialog.setMessage("Loading icons...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        @Override
        protected Long doInBackground(Integer... params) {
            Long loaded = 123L;
            int which = params[0];
            // which is the row clicked in the picker; it was checked against appEntries when this
            // copy was made, so the lists have the same size.
            AppEntry entry = entries.get(which);
            if ( entry == null )
                return loaded;
            Intent intent = entry.intent;
            if ( intent == null )
                return loaded;
            ComponentName component = intent.getComponent();
            if ( component == null )
                return loaded;
            // パッケージからアイコンを読み出して設定する
            loadIconsFromPackage(component.getPackageName());
            return loaded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
        }

        @Override
        protected void onPostExecute(Long loaded) {
            if ( resumed ) {
                // UIスレッドで実行
                if ( gridView != null ) {
                    // A new adapter is bound on each load; it reads iconDrawables at each call
                    // rather than holding a copy.
                    gridView.setAdapter(new IconGridAdapter(getApplicationContext()));
                    if ( contentLayout != null )
                        contentLayout.setVisibility(View.VISIBLE);
                    gridView.invalidateViews();
                }
                iconsLoaded = true;
                if ( progressDialog != null ) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // 最後にダイアログを封じる
                dismissDialog(0);
            }
        }
    }

}
