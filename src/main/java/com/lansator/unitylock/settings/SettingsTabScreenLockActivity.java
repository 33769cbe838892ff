/*
 * Builds the lock-screen settings page from a preference XML and ties each entry to stored values
 * read through AppConfig.getPrefs. Tapping either app-list entry first scans launcher apps into a
 * shared database on a worker task. It then shows a checkbox list for auto-unlock or a
 * single-choice list for the double-click app, and each dialog writes its result back as a
 * preference string. Background images go from a picker through a cropper and are copied into the
 * app's private files, with bgImageIndex remembering which of five slots is being filled between
 * those steps. Two analysis dialogs turn stored per-day unlock and screen-on counters into weekly
 * and per-weekday tables, while the resumed flag and progressDialog let lifecycle methods and the
 * scan task agree on when a dialog may open.
 */
package com.lansator.unitylock.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.graphics.Typeface;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.AdIntervalChecker;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.settings.topaction.TopActionMenuDialogActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lock-screen settings page. Summaries and enabled states are filled from the stored values in
 * onCreate and onResume, then kept in step by onSharedPreferenceChanged while the screen is
 * resumed. Image picking, cropping and the pattern and PIN screens report back through
 * onActivityResult by request code.
 */
public class SettingsTabScreenLockActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Row view for the auto-unlock list, wrapping checkbox_icon_text_item so a tap anywhere on the
     * row toggles its checkbox.
     */
    class CheckBoxItemLayout extends LinearLayout {
        /**
         * Found inside the inflated row so that a tap on the row can flip it. AutoUnlockAppAdapter
         * looks up the same view by id for its holder and attaches the listener that records the
         * state.
         */
        private CheckBox checkBox = null;

        public CheckBoxItemLayout(final Context context) {
            super(context);

            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with this layout as root but not attached, so the child gets LinearLayout
            // layout parameters; it is then added by hand below.
            final View view         = inflater.inflate(R.layout.checkbox_icon_text_item, this, false);
            checkBox                = (CheckBox)view.findViewById(R.id.checkBox1);

            /**
             * 全体がタップされたらチェックボックスを切り替えるためのリッスナー
             */
            final OnClickListener onClick = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // setChecked fires the checkbox's OnCheckedChangeListener, so a tap anywhere
                    // on the row also updates autoUnlockChecked through the adapter.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            };

            // The listener goes on the inflated child, which fills the row, and not on this
            // wrapper; the wrapper is what the adapter returns as convertView.
            view.setOnClickListener(onClick);

            addView(view);
        }

    }

    /**
     * One row of either app list: label, icon and launch intent. Entries from loadAppsFromDb may
     * carry a null intent or icon when the stored row lacks them, and the first row of the
     * double-click list has a null intent on purpose.
     */
    public class AppEntry {
        public CharSequence label;
        public Drawable icon;
        public Intent intent;
    }

    /**
     * Adapter for the auto-unlock dialog, with one checkbox row per entry in appEntries. The tick
     * state is kept in autoUnlockChecked at the same index rather than in the views, so recycled
     * rows show the right state.
     */
    public class AutoUnlockAppAdapter extends ArrayAdapter<AppEntry> {

        /**
         * Resource id 0 is passed because getView below builds every row itself and never falls
         * back to ArrayAdapter's own row inflation.
         */
        public AutoUnlockAppAdapter(Context context, List<AppEntry> items) {
            super(context, 0, items);
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBoxViewHolder holder;

            // Recycled rows keep their holder; the position tag and listener are set again on
            // every bind.
            if (null == convertView) {
                // context here is the activity field set in onCreate, not a value held by the
                // adapter.
                convertView = new CheckBoxItemLayout(context);
                holder = new CheckBoxViewHolder();
                holder.nameView   = (TextView) convertView.findViewById(R.id.textViewAppName);
                holder.icon       = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.checkBox   = (CheckBox) convertView.findViewById(R.id.checkBox1);
                convertView.setTag(holder);
            } else {
                holder = (CheckBoxViewHolder) convertView.getTag();
            }

            // Icons are capped at 50 scaled pixels per side: with scaledDensity 2.0 that is 100
            // px.
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            Float density = metrics.scaledDensity;
            int iconLength = (int) (density * 50);

            // setMaxWidth and setMaxHeight only limit the view while adjustViewBounds is on;
            // FIT_XY then stretches the drawable over whatever bounds result.
            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(iconLength);
            holder.icon.setMaxHeight(iconLength);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

            // Rows are read from the activity's appEntries field rather than from the list handed
            // to the adapter; showAutoUnlockDialog passes that same field, so the two agree while
            // this dialog is open.
            if (position < appEntries.size()) {
                AppEntry appEntry = appEntries.get(position);
                // The cast to String holds for labels built in this class, which come from
                // database strings or from getString.
                String className = (appEntry == null) ? null : (String) appEntry.label;
                String packageName;

                if (appEntry == null) {
                    packageName = null;
                } else {
                    packageName = appEntry.intent.getComponent().getPackageName();
                }

                Drawable drawable = appEntries.get(position).icon;
                // Any drawable that is not a bitmap is replaced by the bundled default icon, which
                // is decoded afresh on each such bind.
                BitmapDrawable bitmapDrawable = (drawable instanceof BitmapDrawable)?(BitmapDrawable) drawable:null;
                if (appEntry == null)
                    bitmapDrawable = null;

                if (bitmapDrawable == null) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                    bitmapDrawable = new BitmapDrawable(icon);
                }

                holder.nameView.setText(className);
                // resizeIcon draws into a new bitmap and returns a new drawable, so the drawable
                // kept in appEntries is not swapped out.
                holder.icon.setImageDrawable(resizeIcon(bitmapDrawable));

                // The tag and the new listener are set before setChecked. setChecked on a recycled
                // row fires whatever listener is attached when the state changes. With the fresh
                // listener it only writes this row's own value back to autoUnlockChecked.
                holder.checkBox.setTag(Integer.valueOf(position));
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag is the Integer set on this bind, so the flag written belongs to
                        // the row now shown; ticking row 4 sets index 4 of autoUnlockChecked to
                        // true.
                        int select = (Integer) ((CheckBox) buttonView).getTag();

                        autoUnlockChecked.set(select, isChecked);
                    }
                });

                // Reading by position relies on autoUnlockChecked holding one flag per appEntries
                // row, as built by loadAutoUnlockApps.
                Boolean checked = autoUnlockChecked.get(position);

                holder.checkBox.setChecked(checked.booleanValue());

            }

            // Positions at or past appEntries.size() are returned without any data bound.
            return convertView;
        }

    }

    /**
     * Row view for the double-click list; its click handling is attached by DoubleClickAppAdapter.
     */
    class RadioItemLayout extends LinearLayout {
        /**
         * Wraps the inflated radiobutton_icon_text_item; DoubleClickAppAdapter finds its child
         * views by id through this wrapper.
         */
        public RadioItemLayout(final Context context) {
            super(context);

            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.radiobutton_icon_text_item, this, false);

            addView(view);
        }
    }

    /**
     * Adapter for the double-click dialog: a single-choice list over appEntries where row 0 is the
     * no-action entry. Picking a row stores its index in selectedAppIndex and redraws. It then
     * saves the choice and closes the dialog passed in.
     */
    public class DoubleClickAppAdapter extends ArrayAdapter<AppEntry> {

        /**
         * The dialog hosting this list; a pick dismisses it from a posted runnable rather than
         * inside the click.
         */
        AlertDialog dialog;

        public DoubleClickAppAdapter(Context context, List<AppEntry> items, AlertDialog dialog) {
            super(context, 0, items);
            this.dialog = dialog;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RadioViewHolder holder;

            // The row click listener is created only when a row is first built. A recycled row
            // keeps it, and it reads the position from the radio tag that is reset below on every
            // bind.
            if (convertView == null) {
                convertView = new RadioItemLayout(context);
                holder = new RadioViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.textViewAppName);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radiobutton);

                convertView.setTag(holder);

                /**
                 * リストがタップされたらラジオボタンを切り替えるためのリッスナー
                 */
                final View.OnClickListener onClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's tag is its holder. The radio button's tag holds the position
                        // set at the last bind, so a recycled row reports the position it
                        // currently shows, not the one it was created for.
                        RadioViewHolder holder = (RadioViewHolder) v.getTag();
                        int select = (Integer) holder.radioButton.getTag();

                        // The field is set before notifyDataSetChanged, so the redraw checks
                        // exactly the tapped row and unchecks the one picked before.
                        selectedAppIndex = select;
                        notifyDataSetChanged();

                        // Saving and dismissing are posted, so they run after this click handler
                        // returns, with the redraw already requested. onDoubleClickAppSelected
                        // reads selectedAppIndex at run time, which was set just above.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                onDoubleClickAppSelected(selectedAppIndex);
                                dialog.dismiss();
                            }
                        });
                    }
                };

                // Attached to the wrapper, which is the view the ListView treats as the row.
                convertView.setOnClickListener(onClick);
            } else {
                holder = (RadioViewHolder) convertView.getTag();
            }

            /**
             * リストタップの時に、ラジオボタンタップが追従するようにリッスナーをセットしている
             */
            final View.OnClickListener onCheckedChange = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A tap on the radio itself is consumed by the button and never reaches the
                    // row, so this listener repeats the row's select, save and close steps.
                    int select = (Integer) ((RadioButton) v).getTag();

                    selectedAppIndex = select;
                    notifyDataSetChanged();

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onDoubleClickAppSelected(selectedAppIndex);
                            dialog.dismiss();
                        }
                    });
                }
            };

            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

            // Same 50 sp cap as the auto-unlock rows, computed again on every bind.
            Float density = metrics.scaledDensity;
            int iconLength = (int) (density * 50);

            holder.icon.setAdjustViewBounds(true);
            holder.icon.setMaxWidth(iconLength);
            holder.icon.setMaxHeight(iconLength);
            holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

            // Row 0 of the double-click list has a null intent, so the package lookup is skipped
            // for it.
            if (position < appEntries.size()) {
                AppEntry appEntry = appEntries.get(position);

                // For the no-action row the label is the no_action string and the icon the
                // transparent bitmap, both set by loadDoubleClickApps.
                String className = (appEntry == null) ? null : (String) appEntry.label;
                String packageName = null;
                if (appEntry != null) {
                    Intent i = appEntry.intent;
                    if (i != null) {
                        packageName = appEntry.intent.getComponent().getPackageName();
                    }
                }

                Drawable drawable = appEntries.get(position).icon;
                BitmapDrawable bitmapDrawable = (drawable instanceof BitmapDrawable)?(BitmapDrawable) drawable:null;
                if (appEntry == null)
                    bitmapDrawable = null;

                if (null == bitmapDrawable) {
                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                    bitmapDrawable = new BitmapDrawable(icon);
                }

                holder.nameView.setText(className);
                holder.icon.setImageDrawable(resizeIcon(bitmapDrawable));

                // Tag and listener are set on every bind because a recycled row may now show
                // another position than the one it was built for.
                holder.radioButton.setTag(Integer.valueOf(position));
                holder.radioButton.setOnClickListener(onCheckedChange);

                // Exactly one radio is checked: the row at selectedAppIndex.
                if (selectedAppIndex == position) {
                    holder.radioButton.setChecked(true);
                } else {
                    holder.radioButton.setChecked(false);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches the three child views of a radio row so recycled rows skip findViewById.
     */
    static class RadioViewHolder {
        TextView nameView;
        ImageView icon;
        RadioButton radioButton;
    }

    /**
     * 複数背景画像の項目がタップされたときのリスナー
     */
    private class BackgroundFileClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {

            String key = null;

            // The tapped key picks both the preference read below and bgImageIndex, e.g.
            // lock_background_user_file_3 gives 3. bgImageIndex is read later by the reset button
            // and by onActivityResult for request 311 to choose the slot's file and preview.
            if (preference.getKey().equals("lock_background_user_file_1")) {
                key = "lock_background_user_file_1";
                bgImageIndex = 1;
            } else if (preference.getKey().equals("lock_background_user_file_2")) {
                key = "lock_background_user_file_2";
                bgImageIndex = 2;
            } else if (preference.getKey().equals("lock_background_user_file_3")) {
                key = "lock_background_user_file_3";
                bgImageIndex = 3;
            } else if (preference.getKey().equals("lock_background_user_file_4")) {
                key = "lock_background_user_file_4";
                bgImageIndex = 4;
            } else if (preference.getKey().equals("lock_background_user_file_5")) {
                key = "lock_background_user_file_5";
                bgImageIndex = 5;
            }

            // An empty stored value means the slot has no image, so the picker opens at once; a
            // filled slot first asks whether to change or reset it.
            SharedPreferences preferences = AppConfig.getPrefs(context);
            String bgUserFile = preferences.getString(key, "");
            if (bgUserFile.equals("")) {
                // Request 310 marks a multi-slot pick; onActivityResult forwards the image to the
                // cropper as 311.
                showImagePickerDialog(310);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(getString(R.string.lock_settings_bg_image_question));

                // Change goes through the same picker and request code as an empty slot.
                alert.setPositiveButton(getString(R.string.lock_settings_bg_image_change), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK button pressed
                        showImagePickerDialog(310);
                    }
                });
                alert.setNegativeButton(getString(R.string.lock_settings_bg_image_reset), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The toast appears before the value is written below.
                        Toast.makeText(getApplicationContext(), getString(R.string.lock_settings_bg_image_reset_done), Toast.LENGTH_LONG).show();

                        SharedPreferences preferences = AppConfig.getPrefs(context);

                        String key = null;

                        // bgImageIndex still holds this slot, set before the dialog opened, so the
                        // key is rebuilt from it.
                        switch (bgImageIndex) {
                            case 1:
                                key = "lock_background_user_file_1";
                                break;
                            case 2:
                                key = "lock_background_user_file_2";
                                break;
                            case 3:
                                key = "lock_background_user_file_3";
                                break;
                            case 4:
                                key = "lock_background_user_file_4";
                                break;
                            case 5:
                                key = "lock_background_user_file_5";
                                break;
                        }

                        if (key != null) {
                            SharedPreferences.Editor seditor = preferences.edit();
                            // Reset writes an empty string rather than removing the key, because
                            // every reader here treats it as an unset slot. The change also
                            // reaches prefChangeListener, which clears the slot's preview. The
                            // image file itself stays on disk.
                            seditor.putString(key, "");
                            seditor.commit();
                        }

                    }
                });
                // Back or an outside tap closes the question without touching the slot.
                alert.setCancelable(true);

                AlertDialog alertDlg = alert.create();
                alertDlg.show();
            }

            // Returning true marks the click as handled so no default action follows.
            return true;
        }

    }

    /**
     * Caches the three child views of a checkbox row for recycled rows.
     */
    static class CheckBoxViewHolder {
        TextView nameView;
        ImageView icon;
        CheckBox checkBox;
    }

    /**
     * Rebuilds the app-list database from every launcher activity on a worker thread while a
     * progress dialog runs. It then opens the auto-unlock dialog (mode 0 or any other value) or
     * the double-click dialog (mode 1).
     */
    public class AppListLoadTask extends AsyncTask<String, Integer, Long> {

        /**
         * mode chooses the dialog opened after the scan: 1 for double-click, any other value for
         * auto-unlock. activity is the window the progress dialog belongs to.
         */
        int         mode        = 0;
        Activity    activity    = null;

        public AppListLoadTask(Activity activity, int mode) {
            super();
            this.activity = activity;
            this.mode = mode;
        }

        // 非同期処理
        @Override
        protected Long doInBackground(String... params) {
            // queryIntentActivities returns one ResolveInfo per matching activity, so an app with
            // two launcher activities gives two rows; manager and pm below are both this app's
            // package manager.
            PackageManager manager = getPackageManager();

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Only activities declaring MAIN with LAUNCHER are listed, that is, apps the user can
            // start from a home screen.
            List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

            // Sorting by display label here fixes the order in which rows are inserted.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

            PackageManager pm = context.getPackageManager();

            if (apps != null) {
                int count = 0;

                // The static helper is created on first use, either here or in loadAppsFromDb, and
                // reused afterwards.
                if (appDb == null) {
                    appDb = new AppListDatabase(getApplicationContext());
                }

                if (appDb != null) {
                    // Every scan empties the table before inserting, so rows of removed apps
                    // disappear and a rescan does not duplicate rows.
                    appDb.open();
                    appDb.deleteAll();

                    // All inserts run in one transaction, kept only because
                    // setTransactionSuccessful is called before endTransaction below; without that
                    // call the inserts would be rolled back.
                    appDb.beginTransaction();

                    count = apps.size();
                    progressDialog.setMax(count);

                    for (int i = 0; i < count; i++) {
                        // A null ResolveInfo is skipped, but the progress step after this block
                        // still runs for it.
                        ResolveInfo info = apps.get(i);
                        if (info != null) {
                            ActivityInfo activity = info.activityInfo;
                            // loadLabel gives the text shown in the lists; packageName and name
                            // together identify the activity for the stored launch intent.
                            String className = (activity == null) ? null : activity.loadLabel(pm).toString();
                            String packageName = (activity == null) ? null : activity.packageName;
                            String name = (activity == null) ? null: activity.name;
                            Drawable drawable = null;

                            // From API 26 the application icon is used instead of the activity
                            // icon. Adaptive icons are flattened: background and foreground are
                            // drawn into one bitmap of the drawable's intrinsic size and cropped
                            // to a circle. The result is a BitmapDrawable that can be stored.
                            if (Build.VERSION.SDK_INT >= 26 && packageName != null) {
                                try {
                                    drawable = pm.getApplicationIcon(packageName);
                                    if (drawable instanceof AdaptiveIconDrawable) {
                                        Drawable[] layers = new Drawable[2];
                                        layers[0] = ((AdaptiveIconDrawable) drawable).getBackground();
                                        layers[1] = ((AdaptiveIconDrawable) drawable).getForeground();

                                        LayerDrawable layerDrawable = new LayerDrawable(layers);
                                        // The bitmap takes the layers' intrinsic size, and the
                                        // canvas size read below is that same size, so the layers
                                        // are drawn to fill it exactly.
                                        Bitmap bmp = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),
                                                layerDrawable.getIntrinsicHeight(),
                                                Bitmap.Config.ARGB_8888);

                                        Canvas canvas = new Canvas(bmp);

                                        int w = canvas.getWidth();
                                        int h = canvas.getHeight();
                                        layerDrawable.setBounds(0, 0, w, h);
                                        layerDrawable.draw(canvas);

                                        Bitmap cropped = BitmapUtils.cropToCircle(bmp);
                                        // bmp is recycled as soon as the crop returns, so
                                        // cropToCircle's result must not share pixels with it.
                                        bmp.recycle();
                                        drawable = new BitmapDrawable(context.getResources(), cropped);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    if (activity != null) {
                                        drawable = activity.loadIcon(pm);
                                    }
                                } catch (NullPointerException e) {
                                    if (activity != null) {
                                        drawable = activity.loadIcon(pm);
                                    }
                                }
                            } else {
                                if (activity != null) {
                                    drawable = activity.loadIcon(pm);
                                }
                            }

                            // Only bitmaps can be stored, so any other kind of drawable falls
                            // through to the bundled default icon below.
                            BitmapDrawable bitmapDrawable = (drawable instanceof BitmapDrawable) ? (BitmapDrawable) drawable : null;
                            // With no ActivityInfo the default icon is forced even when a drawable
                            // was found.
                            if (activity == null) {
                                bitmapDrawable = null;
                            }

                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // The stored intent names the exact activity, so a later launch opens
                            // that entry directly.
                            intent.setClassName(packageName, name);

                            // NEW_TASK lets the intent be started from outside an existing
                            // activity task; RESET_TASK_IF_NEEDED asks the system to reset that
                            // app's task when it is brought forward.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            // icon ends up as either the app's bitmap or the decoded default
                            // ic_launcher_application.
                            Bitmap icon = null;

                            if (null == bitmapDrawable) {
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                            } else {
                                icon = bitmapDrawable.getBitmap();
                            }

                            // Any icon with more than 200×200 pixels in area is scaled to exactly
                            // 200×200, without keeping its aspect ratio. A 192×192 icon (36,864
                            // pixels) is kept as is, and a 256×256 icon (65,536) becomes 200×200.
                            // A 500×100 icon (50,000) is stretched to 200×200.
                            if (icon != null) {
                                int size = icon.getWidth() * icon.getHeight();
                                if (size > 200 * 200) {
                                    icon = Bitmap.createScaledBitmap(icon, 200, 200, true);
                                }
                            }

                            // loadAppsFromDb later reads these rows back from the app_name, icon
                            // and intent columns.
                            appDb.insertApp(className, icon, intent);
                        }

                        // Progress is a percentage: with 50 apps, i = 25 publishes 50 and the last
                        // app publishes 98.
                        publishProgress(Integer.valueOf(i * 100 / count));
                    }


                    // Marks the database as filled; the click listeners skip the scan while this
                    // flag is non-zero.
                    SharedPreferences preferences = AppConfig.getPrefs(context);
                    SharedPreferences.Editor seditor = preferences.edit();
                    seditor.putLong("applist_db_update_flag", 1);
                    seditor.commit();

                    appDb.setTransactionSuccessful();

                    appDb.endTransaction();
                    appDb.close();
                }
            }

            // onPostExecute does not look at this value.
            return Long.valueOf(123);
        }

        // キャンセルされた時
        @Override
        protected void onCancelled() {
            // nothing to do
        }

        // 処理が終わった時
        @Override
        protected void onPostExecute(Long result) {
            // When the activity is paused or destroyed, resumed is false and neither dialog is
            // opened. onPause has already dismissed the progress dialog.
            if (resumed == true) {
                // Dismissed here only while resumed; when not resumed, onPause has already
                // dismissed it and cleared the field.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                switch (mode) {
                case 0:
                default:
                    showAutoUnlockDialog();
                    break;
                case 1:
                    showDoubleClickDialog();
                    break;
                }
            }
        }

        // 処理実行前
        @Override
        protected void onPreExecute() {
            // On a finishing activity no progress dialog is made and progressDialog stays null,
            // which onProgressUpdate and onPostExecute check for.
            if (isFinishing() == false) {
                // The dialog is attached to the activity passed in, which the click listeners
                // supply from the activity field.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("Please wait");
                progressDialog.setMessage("Updating info...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The user cannot cancel the scan; the dialog closes only in onPostExecute or
                // onPause.
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        // バックグラウンド処理中
        @Override
        protected void onProgressUpdate(Integer ... values) {
            // Progress arrives on the main thread. The null check covers the finishing case noted
            // in onPreExecute and a dialog already removed by onPause.
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
            }
        }

    }

    // 週間集計アダプタ
    public class WeeklyCounterAdapter extends BaseAdapter {
        /**
         * Ten rows. Positions 0 to 7 are the last eight days, oldest first, with day0 (today) at 7
         * and day7 at 0. Position 8 is the total and 9 the average.
         */
        private int[] unlockCounts;
        /**
         * Same ten-row layout as unlockCounts, holding screen-on counters.
         */
        private int[] screenOnCounts;

        public WeeklyCounterAdapter(Context c) {
            super();

            // Rows 8 and 9 start at 0 and are filled by the loop below; keys never written read as
            // 0.
            unlockCounts = new int[10];
            screenOnCounts = new int[10];

            SharedPreferences preferences = AppConfig.getPrefs(getApplicationContext());

            // dayN is placed at row 7 - N, which getView labels N days before today; day1 lands at
            // row 6, yesterday, and day7 at row 0.
            unlockCounts[7] = preferences.getInt("lock_unlock_counter_day0", 0);
            unlockCounts[6] = preferences.getInt("lock_unlock_counter_day1", 0);
            unlockCounts[5] = preferences.getInt("lock_unlock_counter_day2", 0);
            unlockCounts[4] = preferences.getInt("lock_unlock_counter_day3", 0);
            unlockCounts[3] = preferences.getInt("lock_unlock_counter_day4", 0);
            unlockCounts[2] = preferences.getInt("lock_unlock_counter_day5", 0);
            unlockCounts[1] = preferences.getInt("lock_unlock_counter_day6", 0);
            unlockCounts[0] = preferences.getInt("lock_unlock_counter_day7", 0);

            screenOnCounts[7] = preferences.getInt("lock_screen_on_counter_day0", 0);
            screenOnCounts[6] = preferences.getInt("lock_screen_on_counter_day1", 0);
            screenOnCounts[5] = preferences.getInt("lock_screen_on_counter_day2", 0);
            screenOnCounts[4] = preferences.getInt("lock_screen_on_counter_day3", 0);
            screenOnCounts[3] = preferences.getInt("lock_screen_on_counter_day4", 0);
            screenOnCounts[2] = preferences.getInt("lock_screen_on_counter_day5", 0);
            screenOnCounts[1] = preferences.getInt("lock_screen_on_counter_day6", 0);
            screenOnCounts[0] = preferences.getInt("lock_screen_on_counter_day7", 0);

            // 7日間の合計、平均を作る
            for (int i = 0; i < 7; i++) {
                // The total sums positions 0 to 6, the seven days before today; today's partial
                // count at position 7 is left out.
                unlockCounts[8] += unlockCounts[i];
                screenOnCounts[8] += screenOnCounts[i];
            }
            // Integer division: a total of 50 over seven days shows 7.
            unlockCounts[9] = unlockCounts[8] / 7;
            screenOnCounts[9] = screenOnCounts[8] / 7;
        }

        @Override
        public int getCount() {
            // Always ten rows: eight days, the total and the average.
            return unlockCounts.length;
        }

        @Override
        public Object getItem(int position) {
            // getItem gives only the unlock count; getView reads both arrays directly by position.
            return unlockCounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            int         bgColorId, fgColorId;
            String      text;
            View        view;

            // Recycled rows are reused. Every text, typeface and colour is set again below, so
            // nothing from another position carries over.
            if (oldView != null) {
                view = oldView;
            } else {
                LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so layout parameters on the XML root are not
                // applied to the row.
                view =(LinearLayout)layoutInflater.inflate(R.layout.unlock_counter_analysis_item, null);
            }

            TextView     dateView     = (TextView) view.findViewById(R.id.textViewDate);
            TextView     countView	= (TextView) view.findViewById(R.id.textViewCount);

            Calendar			cal;
            Date				date;
            DateFormat dateFormat;

            // The medium date format follows the device locale and its date settings.
            dateFormat = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());
            // R.string.wday is used as a pattern for DateFormat.format, which gives the weekday
            // text appended after the date.
            String wday_name = getApplicationContext().getString((R.string.wday));
            cal = Calendar.getInstance();
            // Offset of position - 10 + 3 days: position 7 gives 0 (today), position 0 gives -7.
            // Rows 8 and 9 also get a date, but it is replaced by the total and average labels
            // below.
            cal.add(Calendar.DAY_OF_MONTH, position - unlockCounts.length + 3);
            date = cal.getTime();
            text = dateFormat.format(date);
            String dow = (String) android.text.format.DateFormat.format(wday_name, date);

            // 日付
            if (position == unlockCounts.length - 2) {
                // Rows 8 and 9 replace the computed date text entirely with the total and average
                // labels.
                text = getString(R.string.lock_counter_analysis_week_total);
            } else if (position == unlockCounts.length - 1) {
                text = getString(R.string.lock_counter_analysis_week_average);
            } else {
                // Dated rows read as the medium date, a space, then the weekday from the wday
                // pattern.
                text += (" " + dow);
            }
            dateView.setText(text);

            // 回数
            text = String.valueOf(unlockCounts[position]) + " / " + String.valueOf(screenOnCounts[position]);
            // Each row shows unlocks then screen-ons, e.g. 12 / 30 for a day with 12 unlocks and
            // 30 screen-ons.
            countView.setText(text);

            // With ten rows, length - 3 is position 7, today's row.
            if (position == unlockCounts.length - 3) { // 今日
                // Today's row: blue text on white, plain weight.
                fgColorId = Color.BLUE;
                bgColorId = Color.WHITE;

                dateView.setTextColor(fgColorId);
                dateView.setTypeface(null, Typeface.NORMAL);
                countView.setTextColor(fgColorId);
                countView.setTypeface(null, Typeface.NORMAL);

            } else if (position == unlockCounts.length - 2 || position == unlockCounts.length - 1){ // 集計
                // Total and average rows: black bold text on an opaque background.
                fgColorId = Color.BLACK;
                bgColorId = 0xfff0e68c;

                dateView.setTextColor(fgColorId);
                dateView.setTypeface(null, Typeface.BOLD);
                countView.setTextColor(fgColorId);
                countView.setTypeface(null, Typeface.BOLD);
            } else {
                // Other dated rows: black plain text on another opaque background.
                fgColorId = Color.BLACK;
                bgColorId = 0xff98fb98;

                dateView.setTextColor(fgColorId);
                dateView.setTypeface(null, Typeface.NORMAL);
                countView.setTextColor(fgColorId);
                countView.setTypeface(null, Typeface.NORMAL);
            }

            // The background colour is applied to the whole row after the text styles.
            view.setBackgroundColor(bgColorId);

            return(view);
        }
    }

    /**
     * 曜日別平均の集計アダプタ
     */
    public class TotalCounterAdapter extends BaseAdapter {

        /**
         * Eight rows: Monday to Sunday averages at 0 to 6, then the overall average at 7. Both
         * arrays use the same layout.
         */
        private int[] unlockCounts;
        /**
         * Same eight-row layout as unlockCounts, holding screen-on averages.
         */
        private int[] screenOnCounts;

        public TotalCounterAdapter(Context c) {
            super();

            // Row 7 starts at 0 and is filled by the loop at the end of the constructor.
            unlockCounts = new int[8];
            screenOnCounts = new int[8];

            SharedPreferences preferences = AppConfig.getPrefs(getApplicationContext());

            // 解除回数の保存配列を用意
            int count       = preferences.getInt("lock_unlock_counter_day_monday_count", 0);
            // A stored day count of 0 is treated as 1, so a weekday with no data shows its raw
            // total instead of dividing by zero. For example, 120 unlocks over 4 Mondays gives 30.
            count = count == 0 ? 1 : count;
            int counter     = preferences.getInt("lock_unlock_counter_day_monday", 0);
            // Integer division drops the remainder: 125 unlocks over 4 Mondays gives 31.
            unlockCounts[0] = counter / count;

            count       = preferences.getInt("lock_unlock_counter_day_tuesday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_unlock_counter_day_tuesday", 0);
            unlockCounts[1] = counter / count;

            count       = preferences.getInt("lock_unlock_counter_day_wednesday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_unlock_counter_day_wednesday", 0);
            unlockCounts[2] = counter / count;

            count       = preferences.getInt("lock_unlock_counter_day_thursday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_unlock_counter_day_thursday", 0);
            unlockCounts[3] = counter / count;

            count       = preferences.getInt("lock_unlock_counter_day_friday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_unlock_counter_day_friday", 0);
            unlockCounts[4] = counter / count;

            count       = preferences.getInt("lock_unlock_counter_day_saturday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_unlock_counter_day_saturday", 0);
            unlockCounts[5] = counter / count;

            count       = preferences.getInt("lock_unlock_counter_day_sunday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_unlock_counter_day_sunday", 0);
            unlockCounts[6] = counter / count;

            // Screen-on averages repeat the same steps with the lock_screen_on_counter keys and
            // the same zero-count rule.
            count       = preferences.getInt("lock_screen_on_counter_day_monday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_monday", 0);
            screenOnCounts[0] = counter / count;

            count       = preferences.getInt("lock_screen_on_counter_day_tuesday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_tuesday", 0);
            screenOnCounts[1] = counter / count;

            count       = preferences.getInt("lock_screen_on_counter_day_wednesday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_wednesday", 0);
            screenOnCounts[2] = counter / count;

            count       = preferences.getInt("lock_screen_on_counter_day_thursday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_thursday", 0);
            screenOnCounts[3] = counter / count;

            count       = preferences.getInt("lock_screen_on_counter_day_friday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_friday", 0);
            screenOnCounts[4] = counter / count;

            count       = preferences.getInt("lock_screen_on_counter_day_saturday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_saturday", 0);
            screenOnCounts[5] = counter / count;

            count       = preferences.getInt("lock_screen_on_counter_day_sunday_count", 0);
            count = count == 0 ? 1 : count;
            counter     = preferences.getInt("lock_screen_on_counter_day_sunday", 0);
            screenOnCounts[6] = counter / count;

            // 全体平均を作る
            for (int i = 0; i < 7; i++) {
                // Sums rows 0 to 6, the seven weekday averages, into row 7 before it is divided
                // below.
                unlockCounts[7] += unlockCounts[i];
                screenOnCounts[7] += screenOnCounts[i];
            }
            // Mean of the seven weekday averages, with integer division: averages summing to 100
            // give 14.
            unlockCounts[7] = unlockCounts[7] / 7;
            screenOnCounts[7] = screenOnCounts[7] / 7;
        }

        @Override
        public int getCount() {
            // Always eight rows: seven weekdays and the overall average.
            return unlockCounts.length;
        }

        @Override
        public Object getItem(int position) {
            return unlockCounts[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * 曜日ごとの平均回数の行を返す。最後の行は全体平均
         */
        @Override
        public View getView(int position, View oldView, ViewGroup parent) {
            int         bgColorId, fgColorId;
            String      text;
            View        view;

            // Recycled rows are reused; text, typeface and colours are all set again below.
            if (oldView != null) {
                view = oldView;
            } else {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) layoutInflater.inflate(R.layout.unlock_counter_analysis_item, null);
            }

            TextView dateView  = (TextView) view.findViewById(R.id.textViewDate);
            TextView countView = (TextView) view.findViewById(R.id.textViewCount);

            // getShortWeekdays is indexed by the Calendar constants (SUNDAY = 1 to SATURDAY = 7,
            // index 0 unused). The switch therefore maps rows to weekdays Monday first.
            String dows[] = DateFormatSymbols.getInstance().getShortWeekdays();

            // 日付
            if (position == unlockCounts.length - 1) {
                // The last row is labelled with the overall-average string instead of a weekday
                // name.
                text = getString(R.string.lock_counter_analysis_total_total_average);
            } else {
                switch (position) {
                case 0:
                    text = dows[Calendar.MONDAY];
                    break;
                case 1:
                    text = dows[Calendar.TUESDAY];
                    break;
                case 2:
                    text = dows[Calendar.WEDNESDAY];
                    break;
                case 3:
                    text = dows[Calendar.THURSDAY];
                    break;
                case 4:
                    text = dows[Calendar.FRIDAY];
                    break;
                case 5:
                    text = dows[Calendar.SATURDAY];
                    break;
                case 6:
                    text = dows[Calendar.SUNDAY];
                    break;
                default:
                    // Not reached for positions 0 to 6, and the last row is handled above.
                    text = "";
                    break;
                }
                // Weekday rows read as the short weekday name, two spaces, then the
                // per-day-average label.
                text += ("  " + getString(R.string.lock_counter_analysis_total_day_average));
            }
            dateView.setText(text);

            // 回数
            text = String.valueOf(unlockCounts[position]) + " / "
                    + String.valueOf(screenOnCounts[position]);
            countView.setText(text);

            // Last row: black bold text on an opaque background, like the weekly total rows.
            if (position == unlockCounts.length - 1) { // 全体平均
                fgColorId = Color.BLACK;
                bgColorId = 0xfff0e68c;

                dateView.setTextColor(fgColorId);
                dateView.setTypeface(null, Typeface.BOLD);
                countView.setTextColor(fgColorId);
                countView.setTypeface(null, Typeface.BOLD);
            } else if (position == unlockCounts.length - 2 || position == unlockCounts.length - 3) { // 週末
                fgColorId = Color.BLACK;
                bgColorId = 0xffffc0cb;

                dateView.setTextColor(fgColorId);
                dateView.setTypeface(null, Typeface.NORMAL);
                countView.setTextColor(fgColorId);
                countView.setTypeface(null, Typeface.NORMAL);
            } else {
                fgColorId = Color.BLACK;
                bgColorId = 0xff98fb98;

                dateView.setTextColor(fgColorId);
                dateView.setTypeface(null, Typeface.NORMAL);
                countView.setTextColor(fgColorId);
                countView.setTypeface(null, Typeface.NORMAL);
            }

            // Colour is applied last, after text and style are set.
            view.setBackgroundColor(bgColorId);

            return view;
        }

    }

    /**
     * Static, so one database helper is shared by all instances of this screen; each use opens and
     * closes it.
     */
    static AppListDatabase appDb = null;

    /**
     * Index into appEntries for the double-click list; 0 is the no-action row.
     */
    int selectedAppIndex = 0;

    /**
     * Rows shown by whichever app dialog opened last. showAutoUnlockDialog and
     * showDoubleClickDialog replace it, and both adapters and onDoubleClickAppSelected read it by
     * position.
     */
    private List<AppEntry> appEntries;
    /**
     * One flag per appEntries row while the auto-unlock dialog is open; loadAutoUnlockApps builds
     * it in step with the list.
     */
    private List<Boolean> autoUnlockChecked;

    /**
     * -1 until a multi-image slot is tapped, then 1 to 5.
     */
    private int bgImageIndex = -1;

    /**
     * Both are this activity, set in onCreate; the inner listeners and adapters use them as
     * Context and as Activity.
     */
    Context context = null;
    Activity activity = null;

    /**
     * True only between onResume and onPause; AppListLoadTask checks it before opening a dialog.
     */
    private     boolean     resumed = false;
    /**
     * Set in the scan task's onPreExecute and cleared by onPostExecute or onPause; null whenever
     * no scan dialog is showing.
     */
    private     ProgressDialog progressDialog = null;

    /**
     * 背景画像設定画面表示時のリッスナー
     */
    private class BackgroundSingleimageClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Request 210 marks a single-image pick; onActivityResult forwards it to the cropper
            // as 211.
            showImagePickerDialog(210);

            return true;
        }
    }

    /**
     * Clears a slot's preview when its file key is reset to an empty string; new images are shown
     * by onActivityResult instead. SharedPreferences holds registered listeners only weakly, so
     * this one is kept in a field to stay alive while registered.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the five slot keys are handled; every other key is ignored by this listener.
            if (key.equals("lock_background_user_file_1")
                    || key.equals("lock_background_user_file_2")
                    || key.equals("lock_background_user_file_3")
                    || key.equals("lock_background_user_file_4")
                    || key.equals("lock_background_user_file_5")) {
                IconPreferenceScreen iconPreferenceScreen = (IconPreferenceScreen)findPreference(key);
                String bgfile = sharedPreferences.getString(key, "");
                // getString with an empty default treats a removed key the same as a reset.
                if (bgfile.equals("")) {
                    iconPreferenceScreen.setIconDrawable(null);
                }
            }
        }
    };

    private class WidgetRegistrationClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Explicit class intent with ACTION_MAIN for the widget registration screen.
            Intent intent = new Intent();
            intent.setClass(context, WidgetListRegistrationActivity.class);
            intent.setAction(Intent.ACTION_MAIN);

            // Set before each child screen started from this class.
            SettingsTabControllerActivity.returnedFromChild = true;
            startActivity(intent);
            return true;
        }
    }

    private class DoubleClickAppClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences prefs = AppConfig.getPrefs(context);

            // A zero flag means the app database has not been filled yet. The scan task runs first
            // and opens this dialog when done (mode 1 here). AppListLoadTask is the only writer of
            // the flag in this class, always to 1, so after one scan this class never rescans on
            // its own.
            long modifiedFlag = prefs.getLong("applist_db_update_flag", 0);
            if (modifiedFlag == 0) {
                // データベースの更新が無ければ更新してから表示
                AppListLoadTask task = new AppListLoadTask(activity, 1);
                // The scan runs on AsyncTask's worker thread; the click returns true at once while
                // the progress dialog shows.
                task.execute("Param1");
            } else {
                // データベースを更新したら直接表示
                showDoubleClickDialog();
            }

            return true;
        }

    }

    private class TopActionClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            SharedPreferences prefs = AppConfig.getPrefs(context);
            // The menu screen gets igniation_bar set to true; REORDER_TO_FRONT brings a running
            // instance of it forward instead of starting another.
            Intent intent = new Intent(getApplicationContext(), TopActionMenuDialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("igniation_bar", true);

            SettingsTabControllerActivity.returnedFromChild = true;

            // Request 410 is handled in onActivityResult by rereading the action name into the
            // summary, whatever the result code.
            startActivityForResult(intent, 410);

            return true;
        }
    }

    /**
     * Static with a weak reference, so the preference holding this listener does not keep the
     * activity alive.
     */
    private static class SwitchIconClickListener implements Preference.OnPreferenceClickListener {
        /**
         * Weak reference to the activity; get() is read afresh on each click.
         */
        private WeakReference<Activity> activityRef;

        SwitchIconClickListener(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(activityRef.get(), SwitchIconSettingsActivity.class);
            // NEW_TASK together with REORDER_TO_FRONT brings an existing switch-icon screen
            // forward when one is running.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            SettingsTabControllerActivity.returnedFromChild = true;

            activityRef.get().startActivity(intent);
            return true;
        }
    }

    private class AutoUnlockAppClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // From API 21 the auto-unlock list requires usage-stats access. Without it the user is
            // sent to the system usage-access screen and the list is not shown, so the user has to
            // tap again after granting.
            if (Build.VERSION.SDK_INT >= 21) {
                if (hasUsageAccess(getApplicationContext()) == false) {
                    // The toast runnable runs after this click handler has returned, by which time
                    // the usage-access screen has been requested below.
                    Handler h = new Handler();
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), R.string.please_set_permission, Toast.LENGTH_LONG).show();
                        }
                    });

                    // Opens the system screen where usage access is granted to apps.
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    return true;
                }
            }

            SharedPreferences prefs = AppConfig.getPrefs(context);
            // Same rule as the double-click list: a zero flag scans first, with mode 0 opening the
            // auto-unlock dialog afterwards.
            long modifiedFlag = prefs.getLong("applist_db_update_flag", 0);
            if (modifiedFlag == 0) {
                // データベースの更新が無ければ更新してから表示
                AppListLoadTask task = new AppListLoadTask(activity, 0);
                // Mode 0 makes the scan open the auto-unlock dialog when it finishes.
                task.execute("Param1");

            } else {
                // データベースを更新したら直接表示
                showAutoUnlockDialog();
            }

            return true;
        }
    }

    // 週間集計ダイアログ表示
    private class WeekAnalysisClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showWeekAnalysisDialog();
            return true;
        }
    }

    // 全体集計ダイアログ表示
    private class TotalAnalysisClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showTotalAnalysisDialog();
            return true;
        }
    }

    /**
     * A fresh adapter is built on each open, so the table shows the counters as stored at that
     * moment.
     */
    private void showWeekAnalysisDialog() {
        ListView	listView;

        listView = new ListView(context);
        listView.setAdapter(new WeeklyCounterAdapter(context));
        // Row children do not take focus, so the rows themselves stay focusable in the list.
        listView.setItemsCanFocus(false);

        new AlertDialog.Builder(context)
                .setTitle(R.string.lock_counter_analysis_week_title)
                .setCancelable(true)
                .setView(listView)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * True when usage stats may be read. MODE_DEFAULT defers to the PACKAGE_USAGE_STATS
     * permission. Any other mode, and every API below 21, gives false.
     */
    @TargetApi(21)
    public static boolean hasUsageAccess(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        } else {
            boolean result = false;

            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Checks the usage-stats operation for this app's own uid and package name.
            int mode = appOps.checkOp(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_ALLOWED) {
                result = true;
            } else if (mode == AppOpsManager.MODE_DEFAULT) {
                // For MODE_DEFAULT the answer falls back to whether PACKAGE_USAGE_STATS is granted
                // to this process and uid.
                if (context.checkPermission(Manifest.permission.PACKAGE_USAGE_STATS, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                }
            }
            return result;

        }
    }

    private void showTotalAnalysisDialog() {
        ListView	listView;

        listView = new ListView(context);
        // As in the weekly dialog, the adapter reads the stored averages once, when the dialog is
        // built.
        listView.setAdapter(new TotalCounterAdapter(context));
        listView.setItemsCanFocus(false);

        new AlertDialog.Builder(context)
                .setTitle(R.string.lock_counter_analysis_total_title)
                .setCancelable(true)
                .setView(listView)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.lock_counter_analysis_data_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface parentDialog, int which) {
                        // A second dialog asks for confirmation before any counter is cleared.
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.lock_counter_analysis_data_reset_question)
                                .setCancelable(true)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the reset both dialogs close, so the table still
                                        // showing the old averages does not stay open.
                                        resetCounters();
                                        dialog.dismiss();
                                        parentDialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                })
                .show();
    }

    /**
     * Clears only the per-weekday totals and their day counts shown by TotalCounterAdapter. The
     * rolling day0 to day7 counters of the weekly view are left as they are.
     */
    private void resetCounters() {
        SharedPreferences preferences = AppConfig.getPrefs(getApplicationContext());
        // All 28 keys are written through one editor and saved by a single commit.
        SharedPreferences.Editor seditor = preferences.edit();
        seditor.putInt("lock_unlock_counter_day_sunday", 0);
        seditor.putInt("lock_unlock_counter_day_sunday_count", 0);
        seditor.putInt("lock_unlock_counter_day_monday", 0);
        seditor.putInt("lock_unlock_counter_day_monday_count", 0);
        seditor.putInt("lock_unlock_counter_day_tuesday", 0);
        seditor.putInt("lock_unlock_counter_day_tuesday_count", 0);
        seditor.putInt("lock_unlock_counter_day_wednesday", 0);
        seditor.putInt("lock_unlock_counter_day_wednesday_count", 0);
        seditor.putInt("lock_unlock_counter_day_thursday", 0);
        seditor.putInt("lock_unlock_counter_day_thursday_count", 0);
        seditor.putInt("lock_unlock_counter_day_friday", 0);
        seditor.putInt("lock_unlock_counter_day_friday_count", 0);
        seditor.putInt("lock_unlock_counter_day_saturday", 0);
        seditor.putInt("lock_unlock_counter_day_saturday_count", 0);

        seditor.putInt("lock_screen_on_counter_day_sunday", 0);
        seditor.putInt("lock_screen_on_counter_day_sunday_count", 0);
        seditor.putInt("lock_screen_on_counter_day_monday", 0);
        seditor.putInt("lock_screen_on_counter_day_monday_count", 0);
        seditor.putInt("lock_screen_on_counter_day_tuesday", 0);
        seditor.putInt("lock_screen_on_counter_day_tuesday_count", 0);
        seditor.putInt("lock_screen_on_counter_day_wednesday", 0);
        seditor.putInt("lock_screen_on_counter_day_wednesday_count", 0);
        seditor.putInt("lock_screen_on_counter_day_thursday", 0);
        seditor.putInt("lock_screen_on_counter_day_thursday_count", 0);
        seditor.putInt("lock_screen_on_counter_day_friday", 0);
        seditor.putInt("lock_screen_on_counter_day_friday_count", 0);
        seditor.putInt("lock_screen_on_counter_day_saturday", 0);
        seditor.putInt("lock_screen_on_counter_day_saturday_count", 0);
        // commit writes synchronously, before the confirmation dialogs are dismissed.
        seditor.commit();
    }

    /**
     * Returns every stored app for the auto-unlock list and rebuilds autoUnlockChecked alongside
     * it. With a saved list, ticked packages come first and each group is in label order; without
     * one, rows keep loadAppsFromDb order and all are unticked.
     */
    private List<AppEntry> loadAutoUnlockApps() {
        SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());

        // autoUnlockChecked is rebuilt on every load and must match the returned list index for
        // index. The adapter reads it by row position, and the OK button maps each true entry back
        // to appEntries at the same index. Replacing appEntries without rebuilding this list would
        // tick the wrong apps.
        autoUnlockChecked = new ArrayList<Boolean>();

        // データベースよりアプリアイコンやラベル名を抽出
        List<AppEntry> appEntries = loadAppsFromDb();
        String      list;
        String[]    checkedPackageNames = null;

        // null means the auto-unlock list has never been saved.
        list = prefs.getString("autounlock_applist", null);
        if (list != null) {
            // The stored list is "pkg,pkg," with a trailing comma. Split with limit 0 drops
            // trailing empty strings, so "com.a,com.b," gives two names.
            checkedPackageNames = list.trim().split(",", 0);

            // Label order first, e.g. Camera, Clock, Notes.
            Collections.sort(appEntries, new Comparator<AppEntry>(){

                @Override
                public int compare(AppEntry e1, AppEntry e2) {
                    // String.compareTo is case-sensitive, so Zebra sorts before apple because
                    // capitals come first.
                    return (( String) e1.label).compareTo((String) e2.label);
                }
            });

            final String[] finalCheckedPackageNames = checkedPackageNames;
            // Collections.sort is stable, so this second pass only moves checked packages ahead of
            // unchecked ones. The label order from the first sort stays intact within each group.
            // Returning 0 for two checked or two unchecked entries is what keeps that order.
            Collections.sort(appEntries, new Comparator<AppEntry>(){

                @Override
                public int compare(AppEntry e1, AppEntry e2) {
                    /**
                     * 選択済みのアプリを上にし、それ以外はラベル順のまま
                     */
                    String pck1 = (e1 == null) ? null : e1.intent.getComponent().getPackageName();
                    // Matching is by package name only. Every launcher activity of a chosen
                    // package shows as checked, and saving writes that package once per checked
                    // row.
                    String pck2 = (e2 == null) ? null : e2.intent.getComponent().getPackageName();

                    boolean checked1 = false;
                    boolean checked2 = false;

                    // Example: with saved list com.a,com.b, comparing com.b with com.c sets
                    // checked1 only and returns -1, so com.b moves ahead.
                    if (finalCheckedPackageNames != null) {
                        for (int i = 0; i < finalCheckedPackageNames.length; i++) {
                            String checked = finalCheckedPackageNames[i];
                            if (checked != null) {
                                if (checked.equals(pck1)) {
                                    checked1 = true;
                                }

                                if (checked.equals(pck2)) {
                                    checked2 = true;
                                }
                            }
                        }
                    }

                    String elem1 = (String) e1.label;
                    String elem2 = (String) e2.label;

                    int result;
                    if (checked1 == true && checked2 == true) {
                        result = 0;
                    } else if (checked1 == true && checked2 == false) {
                        result = -1;
                    } else if (checked1 == false && checked2 == true) {
                        result = 1;
                    } else {
                        result = 0;
                    }

                    return result;
                }

            });
        }

        // チェック状態を作成
        if (appEntries != null) {
            int size = appEntries.size();
            for (int i = 0; i < size; i++) {
                AppEntry    appEntry    = appEntries.get(i);
                String      packageName = (appEntry == null) ? null : appEntry.intent.getComponent().getPackageName();
                boolean     checked     = false;

                // A row is ticked when its package equals any saved name; a name repeated in the
                // saved list still ticks it only once.
                if (packageName != null && checkedPackageNames != null) {
                    for (int j = 0; j < checkedPackageNames.length; j++) {
                        String checkedPackageName = checkedPackageNames[j];
                        if (checkedPackageName == null) {
                            continue;
                        }

                        if (checkedPackageName.equals(packageName)) {
                            checked = true;
                        }
                    }
                }

                // One flag is added per entry, in list order, after both sorts. This keeps the two
                // lists aligned.
                autoUnlockChecked.add(checked);
            }
        }

        // The returned list and autoUnlockChecked now have the same length and order.
        return appEntries;
    }

    /**
     * Builds the double-click list: the no-action row first, then only apps whose package is in
     * the auto-unlock list, in database order.
     */
    private List<AppEntry> loadDoubleClickApps() {
        SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());

        // データベースよりアプリアイコンやラベル名を抽出
        List<AppEntry> appEntries = loadAppsFromDb();
        List<AppEntry> newEntries = new ArrayList<AppEntry>();

        // 先頭行に「選択しない」用の項目を追加
        AppEntry appEntry = new AppEntry();
        appEntry.label = getString(R.string.no_action);
        // A null intent marks the no-action row. The adapter skips the package lookup for it, and
        // onDoubleClickAppSelected saves an empty string.
        appEntry.intent = null;

        // ic_transparent is decoded into a BitmapDrawable so the adapter's instanceof check keeps
        // it instead of falling back to the default launcher icon.
        appEntry.icon = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_transparent));

        newEntries.add(appEntry);

        String			list;
        String[]		checkedPackageNames = null;

        // 自動解除に選択されたアプリだけをリストに追加
        list = prefs.getString("autounlock_applist", null);
        if (list != null) {
            // Same split as loadAutoUnlockApps, so the trailing comma adds no empty name.
            checkedPackageNames = list.trim().split(",", 0);
            if (appEntries != null) {
                int size = appEntries.size();
                for (int i = 0; i < size; i++) {
                    appEntry    = appEntries.get(i);
                    // Rows stay in the order loadAppsFromDb returns them; no sorting is applied to
                    // this list.
                    String packageName = (appEntry == null) ? null : appEntry.intent.getComponent().getPackageName();

                    if (packageName != null && checkedPackageNames != null) {
                        for (int j = 0; j < checkedPackageNames.length; j++) {
                            String checkedPackageName = checkedPackageNames[j];
                            if (checkedPackageName == null) {
                                continue;
                            }
                            // The inner loop does not stop on a match, so a package named n times
                            // in the saved list adds its row n times.
                            if (checkedPackageName.equals(packageName)) {
                                //チェックされていたのでリストに行を追加
                                AppEntry newEntry = new AppEntry();
                                // The copy shares the intent and icon objects with the database
                                // entry rather than duplicating them.
                                newEntry.label = appEntry.label;
                                newEntry.intent = appEntry.intent;
                                newEntry.icon = appEntry.icon;

                                newEntries.add(newEntry);
                            }
                        }
                    }
                }
            }
        }

        // With no saved list the result holds only the no-action row.
        return newEntries;
    }

    /**
     * Reads every stored app into a new list on each call. A row whose intent string fails to
     * parse gets a null intent, and a row without an icon blob gets a null icon. An empty table
     * returns an empty list.
     */
    private List<AppEntry> loadAppsFromDb() {
        // Creates the shared helper if the scan task has not already done so.
        if (appDb == null) {
            appDb = new AppListDatabase(getApplicationContext());
        }

        appDb.open();
        List<AppEntry>  list    = new ArrayList<AppEntry>();

        Cursor cursor = appDb.queryAll();

        // A null cursor or an empty table skips the loop and returns the empty list.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                int count = cursor.getCount();

                for (int i = 0; i < count; i++) {
                    // Column indexes are looked up on every row by the names app_name, intent and
                    // icon.
                    String className = cursor.getString(cursor.getColumnIndex("app_name"));
                    String intentString = cursor.getString(cursor.getColumnIndex("intent"));
                    byte[] blob = cursor.getBlob(cursor.getColumnIndex("icon"));
                    BitmapDrawable icon = null;

                    if (blob != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
                        icon = new BitmapDrawable(bitmap);
                        // Bounds match the decoded bitmap's pixel size.
                        icon.setBounds(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight());
                    }

                    Intent intent = null;
                    if (intentString != null) {
                        try {
                            // Stored intents are URI strings, parsed here with flags 0.
                            intent = Intent.parseUri(intentString, 0);
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                        }
                    }

                    AppEntry appEntry = new AppEntry();
                    appEntry.label = className;
                    appEntry.intent = intent;
                    appEntry.icon = icon;
                    appEntry.icon = icon;
                    list.add(appEntry);

                    // The loop is bounded by getCount, so moveToNext runs once per row.
                    cursor.moveToNext();

                }
            } finally {
                // The cursor is closed even if a read throws; appDb is closed after this block.
                cursor.close();
            }
        }

        appDb.close();

        return list;
    }

    /**
     * Scales an icon to the system app-icon size while keeping its aspect ratio. With an icon size
     * of 48 px, a 100×50 icon has ratio 2 and becomes 48×24, and a 50×100 icon becomes 24×48. If
     * the bitmap cannot be allocated even after one retry, the original drawable is returned
     * unscaled.
     */
    private Drawable resizeIcon(Drawable icon) {
        Resources res = getResources();
        int width = (int) res.getDimension(android.R.dimen.app_icon_size);
        int height = (int) res.getDimension(android.R.dimen.app_icon_size);

        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();

        // A zero app_icon_size skips scaling and returns the drawable unchanged.
        if (width > 0 && height > 0) {
            // 縦横比を保ったまま縮める
            float ratio = (float) iconWidth / iconHeight;
            if (iconWidth > iconHeight) {
                height = (int) (width / ratio);
            } else if (iconHeight > iconWidth) {
                width = (int) (height * ratio);
            }

            Bitmap.Config config;
            // Opaque icons use RGB_565 at half the memory; anything with transparency needs
            // ARGB_8888 to keep its alpha.
            if (icon.getOpacity() != PixelFormat.OPAQUE) {
                config = Bitmap.Config.ARGB_8888;
            } else {
                config = Bitmap.Config.RGB_565;
            }

            Bitmap thumb = null;
            try {
                thumb = Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e) {
                // メモリ解放後に一度だけ再試行
                System.gc();
                try {
                    thumb = Bitmap.createBitmap(width, height, config);
                } catch (OutOfMemoryError e2) {
                }
            }

            if (thumb != null) {
                Canvas canvas = new Canvas(thumb);
                // The filter clears the dither flag on paints drawn through this canvas.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));

                // Bounds are saved and restored because the same drawable stays in appEntries and
                // is drawn again on later binds.
                Rect oldBounds = new Rect();
                oldBounds.set(icon.getBounds());
                // Setting bounds to the whole thumbnail scales the icon to the computed size when
                // drawn.
                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);
                icon.setBounds(oldBounds);
                icon = new BitmapDrawable(thumb);
            }
        }

        return icon;
    }

    /**
     * Shows the checkbox list of launcher apps. Back and outside taps do not close it; only OK or
     * Cancel do.
     */
    private void showAutoUnlockDialog() {
        // The field is replaced before the adapter is built, so the adapter and the OK handler
        // both use this list.
        appEntries = loadAutoUnlockApps();

        // リストにアプリ名とアイコンを表示するダイアログを表示
        ListView linearLayout = new ListView(context);

        AutoUnlockAppAdapter itemAdapter = new AutoUnlockAppAdapter(context, appEntries);

        linearLayout.setAdapter(itemAdapter);
        linearLayout.setItemsCanFocus(false);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.autounlock_applist_title);
        alert.setCancelable(false);
        alert.setView(linearLayout);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<AppEntry> appEntries = new ArrayList<AppEntry>();
                if (autoUnlockChecked != null) {
                    String selected = "";
                    String selectedLabel = "";
                    for (int i = 0; i < autoUnlockChecked.size(); i++) {
                        Boolean checked = autoUnlockChecked.get(i);
                        if (checked.booleanValue()) {
                            // The field is named in full because a local called appEntries is
                            // declared above; the flags line up with the field.
                            AppEntry appEntry   = SettingsTabScreenLockActivity.this.appEntries.get(i);
                            String label        = (appEntry == null) ? null : (String) appEntry.label;
                            String packageName  = (appEntry == null) ? null : appEntry.intent.getComponent().getPackageName();

                            // Each checked row adds its package plus a comma, e.g. "com.a,com.b,".
                            // The readers split it back with the trailing empty piece dropped.
                            selected += (packageName + ",");
                            // selectedLabel pairs label and package, e.g. Clock:com.a, and the
                            // toast turns each comma into a line break.
                            selectedLabel += label + ":" + packageName + ",";
                        }
                    }

                    // 自動解除対象のアプリリストを保存
                    SharedPreferences sprefs = AppConfig.getPrefs(getApplicationContext());
                    SharedPreferences.Editor seditor = sprefs.edit();
                    // OK always overwrites the stored list, so with nothing checked the setting
                    // becomes empty. Cancel keeps the stored list; ticks made in the dialog are
                    // dropped on the next load, which rebuilds autoUnlockChecked.
                    seditor.putString("autounlock_applist", selected);
                    seditor.commit();

                    if (selected.equals("") == false) {
                        // No toast when nothing is ticked, though the empty list is still saved.
                        Toast.makeText(getApplicationContext(), selectedLabel.replace(",", "\n"), Toast.LENGTH_SHORT).show();
                    }
                }

                // ダイアログを閉じる
                dialog.cancel();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    private void showDoubleClickDialog() {
        SharedPreferences sprefs = AppConfig.getPrefs(getApplicationContext());

        // Replaces appEntries with the filtered list: the no-action row plus auto-unlock apps.
        appEntries = loadDoubleClickApps();

        // The saved value is what onDoubleClickAppSelected wrote: an intent URI, or an empty
        // string for no action.
        String intentString = sprefs.getString("double_click_start_app_intent", "");
        if (intentString != null && intentString.equals("") == false) {
            Intent intent = null;
            try {
                // A value that fails to parse leaves intent null and skips the matching below.
                intent = Intent.parseUri(intentString, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (intent != null && appEntries != null) {
                ComponentName component = intent.getComponent();

                // Looks for the row whose package matches the saved intent's package; if several
                // rows share it, the last one wins. With no match, selectedAppIndex keeps its
                // previous value, which is 0 (the no-action row) on first use.
                for (int i = 0; i < appEntries.size(); i++) {
                    AppEntry appEntry = appEntries.get(i);
                    if (appEntry != null) {
                        Intent intent1 = appEntry.intent;
                        if (intent1 != null) {
                            ComponentName component1 = intent1.getComponent();
                            if (component1 != null && component != null) {
                                String pkg1 = component1.getPackageName();
                                if (pkg1 != null) {
                                    if (pkg1.equals(component.getPackageName()) == true) {
                                        selectedAppIndex = i;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The dialog is created before the adapter because the adapter needs it to dismiss itself
        // after a pick. Its view and buttons are set afterwards.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        // リストにアプリ名とアイコンを表示するダイアログを表示
        ListView linearLayout = new ListView(context);

        // The adapter receives the dialog so it can dismiss it after a pick.
        DoubleClickAppAdapter itemAdapter = new DoubleClickAppAdapter(context, appEntries, dialog);

        linearLayout.setAdapter(itemAdapter);
        linearLayout.setItemsCanFocus(false);
        // Scrolls the list so the selected row is in view when the dialog opens.
        linearLayout.setSelection(selectedAppIndex);

        dialog.setTitle(R.string.double_click_start_app_intent_title);
        // Only a row pick or Cancel closes it; Cancel leaves the saved choice as it was.
        dialog.setCancelable(false);
        dialog.setView(linearLayout);

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //ダイアログを閉じる
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Saves the intent of row which. The no-action row, with its null intent, stores an empty
     * string, the same value showDoubleClickDialog treats as nothing chosen.
     */
    private void onDoubleClickAppSelected(int which) {
        // Stays empty for the no-action row, whose intent is null.
        String selected = "";

        // 選択されたアプリのインテントを取得
        if (appEntries != null) {
            // which is a position in the current appEntries, that is, in the double-click list.
            AppEntry appEntry = appEntries.get(which);
            if (appEntry != null) {
                Intent intent = appEntry.intent;
                if (intent != null) {
                    // The intent is stored as toUri(0) and read back with Intent.parseUri(..., 0)
                    // in showDoubleClickDialog, so both sides must keep the same flags.
                    selected = intent.toUri(0);
                }

                if (appEntry != null && appEntry.label != null) {
                    // Shows the picked label, including the no-action text for row 0.
                    Toast.makeText(getApplicationContext(), appEntry.label, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // ダブルクリックで起動するアプリを保存
        SharedPreferences sprefs    = AppConfig.getPrefs(getApplicationContext());
        SharedPreferences.Editor settings = sprefs.edit();
        // An empty string means no app is started on double-click.
        settings.putString("double_click_start_app_intent", selected);
        settings.commit();
    }

    private class AnotherPatternClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(context.getApplicationContext(), ChooseLockPattern.class);
            // FORWARD_RESULT passes this screen's own reply target, if any, to the chooser; no
            // request code is used here, so onActivityResult sees nothing from this launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("key_lock_method", "pattern");

            // Unlike the enable-box path in onSharedPreferenceChanged, from_start_service is not
            // sent from here.
            intent.putExtra("confirm_credentials", false);
            intent.putExtra("get_another_pattern", true);

            startActivity(intent);

            return true;
        }
    }

    private class AnotherPinClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(context.getApplicationContext(), ChooseLockPin.class);
            // Same launch as the pattern editor, with the pin method and get_another_pin.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.putExtra("key_lock_method", "pin");

            intent.putExtra("confirm_credentials", false);
            intent.putExtra("get_another_pin", true);

            startActivity(intent);

            return true;
        }
    }

    /**
     * 子画面から戻ったときの結果を処理する
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the start box is ticked and the service started. From API 26 the service has
        // to go through startForegroundService.
        if (requestCode == 111) {
            // Only RESULT_OK starts the lock; any other result leaves the start box as it was.
            if (resultCode == RESULT_OK) {
                // チェックボックスをオンにする
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("screen_lock_start");
                checkBoxPreference.setChecked(true);

                // スクリーンロックの開始
                Intent intent = new Intent(this, MainService.class);
                intent.setAction("com.lansator.unitylock.lockcontroller.MainService.start_service");
                if (Build.VERSION.SDK_INT < 26) {
                    startService(intent);
                } else {
                    startForegroundService(intent);
                }

                // The system keyguard is turned off through LockController's shared instance,
                // using the application context.
                LockController.getInstance().disableKeyguard(getApplicationContext());

                // Logged at ERROR level through LockLogger.
                LockLogger.logWithCaller(Log.ERROR, "Start Service!");
            }
        } else if ((requestCode == 210 || requestCode == 310) && resultCode == RESULT_OK) {
            // 画像選択後、切り抜き画面を開く
            Uri srcResourceUri;
            try {
                // A null data intent throws here; the catch shows the failure toast and returns
                // without starting the cropper.
                srcResourceUri = data.getData();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to get the image", Toast.LENGTH_SHORT).show();
                return;
            }
            // The crop is asked for at the screen's pixel size with the same aspect, e.g.
            // 1080×1920. It comes back as 211 for the single image or 311 for a slot.
            Display dis         = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Measured in the current rotation, so in landscape the values swap, e.g. 1920×1080.
            int     w           = dis.getWidth();
            int     h           = dis.getHeight();

            Intent singleCropIntent = new Intent();
            // The cropper gets the picked image as its data plus the crop extras below.
            singleCropIntent.setClass(context.getApplicationContext(), CropImageActivity.class);
            singleCropIntent.setData(srcResourceUri);
            singleCropIntent.putExtra("outputX", w);
            singleCropIntent.putExtra("outputY", h);
            singleCropIntent.putExtra("aspectX", w);
            singleCropIntent.putExtra("aspectY", h);
            singleCropIntent.putExtra("scale", true);
            singleCropIntent.putExtra("return-data", false);
            singleCropIntent.putExtra("setWallpaper", false);
            singleCropIntent.putExtra("noFaceDetection", false);
            singleCropIntent.putExtra(MediaStore.EXTRA_OUTPUT, "");
            singleCropIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());

            // The request code decides which crop result path runs: 211 for the single image, 311
            // for a slot.
            if (requestCode == 210) {
                SettingsTabControllerActivity.returnedFromChild = true;
                startActivityForResult(singleCropIntent, 211);
            } else if (requestCode == 310) {
                SettingsTabControllerActivity.returnedFromChild = true;
                startActivityForResult(singleCropIntent, 311);
            }
        } else if (requestCode == 211 && resultCode == RESULT_OK) {
            // 単一背景画像の切り抜き後の処理
            try {
                // The cropped image's URI normally comes in data; the action string is the
                // fallback.
                Uri resultUri = data.getData();
                if (resultUri == null) {
                    String action = data.getAction();
                    if (action != null) {
                        int index = action.indexOf("content://");
                        if (index > -1) {
                            resultUri = Uri.parse(action);
                        }
                    }
                }

                if (resultUri != null) {
                    // The DATA column gives the file path behind the content URI.
                    String[] projection = {MediaStore.Images.Media.DATA};

                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(resultUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // The file at the path in the MediaStore DATA column is copied into the
                        // app's private files under a fixed name, overwriting the previous image.
                        // The cropper's entry is deleted afterwards.
                        File file1 = new File(cursor.getString(0));

                        // getFileStreamPath resolves the name in the app's private files
                        // directory, the same place openFileInput reads from below.
                        File file2 = new File(getFileStreamPath("lock_screen_image.png").getPath());

                        FileChannel src = new FileInputStream(file1).getChannel();
                        FileChannel dst = new FileOutputStream(file2).getChannel();
                        // Copies the whole file in one call, from position 0 up to its size.
                        src.transferTo(0, src.size(), dst);
                        src.close();
                        dst.close();

                        // Deletes the cropper's entry once the copy exists.
                        cr.delete(resultUri, null, null);
                    }
                }
            } catch (Exception e) {
                // A failure only toasts; the steps below still run and point the preference at
                // lock_screen_image.png.
                Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            String fileName = "lock_screen_image.png";

            SharedPreferences preferences = AppConfig.getPrefs(context.getApplicationContext());
            SharedPreferences.Editor seditor = preferences.edit();
            // Only the file name is stored; readers open it with openFileInput.
            seditor.putString("lock_background_user_file", fileName);
            seditor.commit();

            Toast.makeText(getApplicationContext(), getString(R.string.lock_settings_bg_image_new_bg_done), Toast.LENGTH_LONG).show();
            InputStream istream = null;
            try {
                // If the file is missing, istream stays null and no preview is set.
                istream = context.openFileInput(fileName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (istream != null) {
                try {
                    IconPreferenceScreen iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_single");

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 8 decodes at one eighth of each side for the preview: a
                    // 1080×1920 image gives 135×240.
                    options.inSampleSize = 8;

                    Bitmap bitmap = BitmapFactory.decodeStream(istream, null, options);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                    bitmapDrawable.setAntiAlias(true);
                    bitmapDrawable.setFilterBitmap(true);
                    // The preview is set at full alpha whatever the lock_background mode is.
                    iconPreferenceScreen.setIconDrawable(bitmapDrawable);

                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Set again after handling, as on the other returns from child screens.
            SettingsTabControllerActivity.returnedFromChild = true;
        } else if (requestCode == 311 && resultCode == RESULT_OK) {
            // 複数背景画像の切り抜き後の処理
            try {
                Uri resultUri = data.getData();
                if (resultUri == null) {
                    String action = data.getAction();
                    if (action != null) {
                        int index = action.indexOf("content://");
                        if (index > -1) {
                            resultUri = Uri.parse(action);
                        }
                    }
                }

                if (resultUri != null) {
                    String[] projection = {MediaStore.Images.Media.DATA};

                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(resultUri, projection, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        File file1 = new File(cursor.getString(0));

                        File file2;
                        // The slot file name comes from bgImageIndex, which must still hold the
                        // slot tapped before the picker opened.
                        switch (bgImageIndex) {
                            case 1:
                                // Each slot has its own fixed file name, overwritten when the
                                // slot's image is replaced.
                                file2 = new File(getFileStreamPath("lock_screen_image_1.png").getPath());
                                break;
                            case 2:
                                file2 = new File(getFileStreamPath("lock_screen_image_2.png").getPath());
                                break;
                            case 3:
                                file2 = new File(getFileStreamPath("lock_screen_image_3.png").getPath());
                                break;
                            case 4:
                                file2 = new File(getFileStreamPath("lock_screen_image_4.png").getPath());
                                break;
                            case 5:
                                file2 = new File(getFileStreamPath("lock_screen_image_5.png").getPath());
                                break;
                            default:
                                file2 = null;
                                break;
                        }

                        FileChannel src = new FileInputStream(file1).getChannel();
                        FileChannel dst = new FileOutputStream(file2).getChannel();
                        src.transferTo(0, src.size(), dst);
                        src.close();
                        dst.close();

                        cr.delete(resultUri, null, null);
                    }
                }
            } catch (Exception e) {
                // As with 211, a failure only toasts and the storing steps below still run.
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            String fileName = null;
            String key = null;

            SharedPreferences preferences = AppConfig.getPrefs(context.getApplicationContext());
            SharedPreferences.Editor seditor = preferences.edit();

            IconPreferenceScreen iconPreferenceScreen = null;
            // bgImageIndex picks file name, key and preview preference together; outside 1 to 5
            // all three stay null.
            switch (bgImageIndex) {
                case 1:
                    fileName = "lock_screen_image_1.png";
                    key = "lock_background_user_file_1";
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_1");
                    break;
                case 2:
                    fileName = "lock_screen_image_2.png";
                    key = "lock_background_user_file_2";
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_2");
                    break;
                case 3:
                    fileName = "lock_screen_image_3.png";
                    key = "lock_background_user_file_3";
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_3");
                    break;
                case 4:
                    fileName = "lock_screen_image_4.png";
                    key = "lock_background_user_file_4";
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_4");
                    break;
                case 5:
                    fileName = "lock_screen_image_5.png";
                    key = "lock_background_user_file_5";
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_5");
                    break;
            }

            // With no slot chosen nothing is stored and no toast or preview follows.
            if (fileName != null) {
                // The key is written before the preview is loaded, so it already names the new
                // file even if the decode below fails.
                seditor.putString(key, fileName);
                seditor.commit();

                Toast.makeText(getApplicationContext(), getString(R.string.lock_settings_bg_image_new_bg_done), Toast.LENGTH_LONG).show();
                InputStream istream = null;
                try {
                    istream = context.openFileInput(fileName);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (istream != null) {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Same one-eighth sampling as the single-image preview.
                        options.inSampleSize = 8;

                        Bitmap bitmap = BitmapFactory.decodeStream(istream, null, options);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        bitmapDrawable.setAntiAlias(true);
                        bitmapDrawable.setFilterBitmap(true);
                        iconPreferenceScreen.setIconDrawable(bitmapDrawable);

                        istream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            SettingsTabControllerActivity.returnedFromChild = true;
        } else if (requestCode == 410) {
            // 編集後に設定された文字列を取るため
            SharedPreferences prefs = AppConfig.getPrefs(context);

            // The child screen stores the chosen action's name, and the summary is reread from it.
            Preference inflatedPreference = findPreference("lock_top_action_standing_by");
            // Falls back to the no_action text when no name is stored.
            inflatedPreference.setSummary(prefs.getString("lock_top_action_standing_by_name", getString(R.string.no_action)));
        } else if (requestCode == 501) {
            // If the pattern screen ends without success, the enable box is turned back off. That
            // change reaches onSharedPreferenceChanged, which disables set_another_pattern.
            if (resultCode != RESULT_OK) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("enabled_another_pattern");
                checkBoxPreference.setChecked(false);
            }
        } else if (requestCode == 502) {
            // Same rule for the PIN screen and set_another_pin.
            if (resultCode != RESULT_OK) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("enabled_another_pin");
                checkBoxPreference.setChecked(false);
            }
        }
    }

    /**
     * Offers an external GET_CONTENT picker or the built-in one. Both return with the given
     * request code, 210 or 310.
     */
    private void showImagePickerDialog(final int requestCode) {
        // Built on the activity field, which onCreate sets to this screen.
        AlertDialog.Builder dialognew = new AlertDialog.Builder(activity);
        dialognew.setTitle(getString(R.string.lock_settings_bg_image_cropping_select_image));
        dialognew.setMessage(getString(R.string.lock_settings_bg_image_cropping_select_image_message));
        dialognew.setPositiveButton(
                getString(R.string.lock_settings_bg_image_cropping_external_picker),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 外部のピッカーで画像を選択させる
                        Intent intent1 = new Intent();
                        intent1.setType("image/*");
                        intent1.setAction(Intent.ACTION_GET_CONTENT);

                        SettingsTabControllerActivity.returnedFromChild = true;
                        startActivityForResult(intent1, requestCode);
                    }
                });
        dialognew.setNegativeButton(
                getString(R.string.lock_settings_bg_image_cropping_internal_picker),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 内部のピッカーで画像を選択させる
                        Intent intent1 = new Intent();
                        // The in-app picker answers with the same request code as the external
                        // one.
                        intent1.setClass(context, CropImagePickerActivity.class);
                        SettingsTabControllerActivity.returnedFromChild = true;
                        startActivityForResult(intent1, requestCode);
                    }
                });
        dialognew.setCancelable(true);
        dialognew.create().show();
    }

    /**
     * 設定項目が変更されたらそれを反映させる
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each list setting shows as its summary the entry whose value matches the stored one; a
        // value with no match leaves the summary empty. The entries and entryvalues arrays must
        // have the same length and order.
        if (key.equals("lock_time")) {
            // Default 0 when the key is absent, the same default onCreate uses.
            String value = sharedPreferences.getString("lock_time", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_lock_time);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_lock_time);
            // The loop does not stop at a match, so a value listed twice takes the later entry's
            // label.
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference) findPreference("lock_time");
            listPreference.setSummary(summary);
        } else if (key.equals("lock_screen_off_time")) {
            // Default -1, matching onCreate.
            String value = sharedPreferences.getString("lock_screen_off_time", "-1");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_lock_screen_off_time);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_lock_screen_off_time);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference) findPreference("lock_screen_off_time");
            listPreference.setSummary(summary);

            // A note toast is shown on every change of this value.
            Toast.makeText(getApplicationContext(), getString(R.string.lock_screen_off_time_note), Toast.LENGTH_SHORT).show();
        } else if (key.equals("lock_orientation")) {
            String value = sharedPreferences.getString("lock_orientation", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_orientation);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_orientation);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference) findPreference("lock_orientation");
            listPreference.setSummary(summary);

            // The open lock screen is closed whenever orientation, background, status bar or blur
            // settings change.
            BackGroundScreenLockActivity.closeLock();

        } else if (key.equals("lock_position_mode")) {
            // Position mode only updates its summary and closes nothing.
            String value = sharedPreferences.getString("lock_position_mode", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_position_mode);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_position_mode);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference) findPreference("lock_position_mode");
            listPreference.setSummary(summary);

        } else if (key.equals("set_boot_lock_home")) {
            // lock_semi_default_home is cleared on every toggle. The home component is then
            // enabled or reset, home is started, and this activity finishes. DONT_KILL_APP keeps
            // the process running through the component change.
            SharedPreferences.Editor seditor = sharedPreferences.edit();
            // Writing lock_semi_default_home inside this callback triggers another callback for
            // that key, which matches no branch here.
            seditor.putString("lock_semi_default_home", "");
            seditor.commit();

            PackageManager pm = context.getPackageManager();
            // Ticked enables BootHomeActivity and shows a centred toast; unticked returns the
            // component to its manifest default.
            if (sharedPreferences.getBoolean(key, false) == true) {
                pm.setComponentEnabledSetting(new ComponentName(context, BootHomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.lock_set_boot_lock_home_default), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                pm.setComponentEnabledSetting(new ComponentName(context, BootHomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            }

            // The home intent is started right after the component change, then this screen
            // finishes.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            startActivity(intent);
            finish();

        } else if (key.equals("lock_background")) {
            // The value "2" unlocks the single-image entry and "3" the multi-image entry. First
            // both are greyed and made unselectable, then the matching one is restored.
            String	value   = sharedPreferences.getString("lock_background", "0");
            String	summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_background_screen);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_background);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            IconPreferenceScreen iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_single");
            PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("lock_background_user_multi");

            // The span is applied to a copy of the current summary text.
            SpannableString ss = new SpannableString(iconPreferenceScreen.getSummary());
            // 0x48444444 is an ARGB colour with alpha 0x48, about 28% opaque, which gives the
            // faded text.
            ss.setSpan(new ForegroundColorSpan(0x48444444), 0, ss.length(), 0);    // 文字色を薄くする
            iconPreferenceScreen.setSpannedSummary(ss);
            // Unselectable entries ignore taps, so the image picker cannot be opened while greyed.
            iconPreferenceScreen.setSelectable(false);
            Drawable drawable = iconPreferenceScreen.getIconDrawable();
            if (drawable != null) {
                // Alpha 30 of 255 dims the preview to about 12%; 255 restores it.
                drawable.setAlpha(30);

                // Set again so the preference shows the dimmed drawable.
                iconPreferenceScreen.setIconDrawable(drawable);
            }

            SpannableString ssMulti = new SpannableString(preferenceScreen.getSummary());
            ssMulti.setSpan(new ForegroundColorSpan(0x48444444), 0, ssMulti.length(), 0);    // 文字色を薄くする
            preferenceScreen.setSummary(ssMulti);
            preferenceScreen.setSelectable(false);

            if (value.equals("2") == true) {
                // In single-image mode the entry's summary turns red and it becomes tappable
                // again.
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);    // 文字色を赤に
                iconPreferenceScreen.setSpannedSummary(ss);
                iconPreferenceScreen.setSelectable(true);

                drawable = iconPreferenceScreen.getIconDrawable();
                if (drawable != null) {
                    // Full alpha 255 undoes the dimming applied above.
                    drawable.setAlpha(255);
                    iconPreferenceScreen.setIconDrawable(drawable);
                }

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.lock_background_settings_choose_next), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            if (value.equals("3") == true) {
                ssMulti.setSpan(new ForegroundColorSpan(Color.RED), 0, ssMulti.length(), 0);    // 文字色を赤に
                preferenceScreen.setSummary(ssMulti);
                preferenceScreen.setSelectable(true);

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.lock_background_settings_choose_next), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            final ListPreference listPreference = (ListPreference) findPreference("lock_background");
            // The list's own summary follows the usual entry lookup.
            listPreference.setSummary(summary);

            BackGroundScreenLockActivity.closeLock();

            ListPreference animationPivotTypePreference = (ListPreference) findPreference("lock_bg_animation_pivot_type");
            SeekBarPreference animationSpeedPreference  = (SeekBarPreference) findPreference("lock_bg_animation_speed");
            SeekBarPreference brightnessPreference      = (SeekBarPreference) findPreference("lock_bg_brightness");

            // Animation pivot, speed and brightness only apply to the image backgrounds "2" and
            // "3".
            if (!value.equals("2") && !value.equals("3")) {
                animationPivotTypePreference.setEnabled(false);
                animationSpeedPreference.setEnabled(false);
                brightnessPreference.setEnabled(false);
            } else {
                animationPivotTypePreference.setEnabled(true);
                animationSpeedPreference.setEnabled(true);
                brightnessPreference.setEnabled(true);
            }

        } else if (key.equals("lock_bg_animation_pivot_type")) {
            final ListPreference listPreference = (ListPreference) findPreference("lock_bg_animation_pivot_type");

            // Pivot type only updates its summary; it does not close the lock screen.
            String value = sharedPreferences.getString("lock_bg_animation_pivot_type", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_lock_bg_animation_pivot_type);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_lock_bg_animation_pivot_type);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setSummary(summary);
        } else if (key.equals("background_no_status_bar") || key.equals("background_blur")) {
            // These two boxes have no summary to update; only the open lock screen is closed.
            BackGroundScreenLockActivity.closeLock();
        } else if (key.equals("enabled_another_pattern")) {
            Preference preference = findPreference("set_another_pattern");
            if (sharedPreferences.getBoolean(key, false) == true) {
                // Turning on the second pattern with none saved opens the chooser as request 501,
                // whose failure unticks the box again. With a pattern already saved, its editor
                // entry is just enabled.
                PatternLockGuard lockPatternUtils = new PatternLockGuard(this);
                if (!lockPatternUtils.getPatternLock().isAnotherPatternSet()) {
                    Intent intent = new Intent();
                    intent.setClass(context.getApplicationContext(), ChooseLockPattern.class);
                    intent.putExtra("key_lock_method", "pattern");

                    intent.putExtra("confirm_credentials", false);
                    intent.putExtra("from_start_service", true);
                    intent.putExtra("get_another_pattern", true);

                    // Request 501 returns to onActivityResult, which unticks
                    // enabled_another_pattern unless the result is RESULT_OK.
                    startActivityForResult(intent, 501);
                } else {
                    // A saved second pattern makes set_another_pattern tappable at once.
                    preference.setEnabled(true);
                }
            } else {
                // Unticking only disables the editor entry; the saved pattern is not cleared here.
                preference.setEnabled(false);
            }
        } else if (key.equals("enabled_another_pin")) {
            Preference preference = findPreference("set_another_pin");
            if (sharedPreferences.getBoolean(key, false) == true) {
                // The PIN branch mirrors the pattern branch with PinLockGuard, request 502 and
                // set_another_pin.
                PinLockGuard lockPinUtils = new PinLockGuard(this);
                if (!lockPinUtils.getPinLock().isAnotherPinSet()) {
                    Intent intent = new Intent();
                    intent.setClass(context.getApplicationContext(), ChooseLockPin.class);
                    intent.putExtra("key_lock_method", "pin");

                    intent.putExtra("confirm_credentials", false);
                    intent.putExtra("from_start_service", true);
                    intent.putExtra("get_another_pin", true);

                    startActivityForResult(intent, 502);
                } else {
                    preference.setEnabled(true);
                }
            } else {
                preference.setEnabled(false);
            }
        } else if (key.equals("lock_bg_brightness")) {
            SeekBarPreference brightnessPreference = (SeekBarPreference)findPreference("lock_bg_brightness");

            // The stored value is shifted by 255 for display: 255 shows 0, 300 shows +45, 200
            // shows -55.
            int brightness = sharedPreferences.getInt("lock_bg_brightness", 255) - 255;

            // The default is set to the shifted display value, not the stored one.
            brightnessPreference.setDefaultValue(brightness);

            String summary;
            // Zero and negatives print as they are: 0 shows 0, -55 shows -55; only positives get a
            // plus sign.
            if (brightness > 0) {
                summary = "+" + String.valueOf(brightness);
            } else {
                summary = String.valueOf(brightness);
            }

            brightnessPreference.setSummary(summary);
        } else if (key.equals("background_transparency")) {
            int transparency = sharedPreferences.getInt("background_transparency", 100);

            SeekBarPreference transparencyPreference = (SeekBarPreference)findPreference("background_transparency");
            // The summary is fixed to out_of_support whatever the slider value.
            transparencyPreference.setSummary(R.string.out_of_support);
        } else if (key.equals("lock_ringer_mode")) {
            String	value   = sharedPreferences.getString("lock_ringer_mode", "1");
            String	summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_ringer_mode);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_ringer_mode);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference)findPreference("lock_ringer_mode");
            listPreference.setSummary(summary);

            Preference preference = findPreference("switch_icon_settings");
            ListPreference ringerButtonPressTypePreference = (ListPreference)findPreference("lock_ringer_button_press_type");
            // Ringer mode 0 disables the switch-icon entry and the press-type list; any other
            // value enables both.
            if (value.equals("0") == true) {
                preference.setEnabled(false);
                ringerButtonPressTypePreference.setEnabled(false);
            } else {
                preference.setEnabled(true);
                ringerButtonPressTypePreference.setEnabled(true);
            }
        } else if (key.equals("lock_ringer_button_press_type")) {
            String	value = "0";
            String	summary = "";

            // The value is reread from preferences; the initial 0 is overwritten.
            value = sharedPreferences.getString("lock_ringer_button_press_type", "0");

            String[] entries = getResources().getStringArray(R.array.entries_list_ringer_button_press_type);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_ringer_button_press_type);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference)findPreference("lock_ringer_button_press_type");
            listPreference.setSummary(summary);
        } else if (key.equals("lock_clock_text_size_factor")) {
            SeekBarPreference clockTextSizePreference = (SeekBarPreference)findPreference("lock_clock_text_size_factor");
            // Default 50 matches onCreate, which shows 1.00.
            int factor = sharedPreferences.getInt("lock_clock_text_size_factor", 50);
            clockTextSizePreference.setDefaultValue(factor);
            // The summary is (factor + 50) / 100: the default 50 shows 1.00, 0 shows 0.50, 150
            // shows 2.00. String.format uses the default locale, so the decimal separator can be a
            // comma.
            clockTextSizePreference.setSummary(String.format("%.2f", (float)(factor + 50) / 100.0f));
        } else if (key.equals("lock_text_size_factor_date")) {
            SeekBarPreference dateTextSizePreference = (SeekBarPreference)findPreference("lock_text_size_factor_date");
            int factor = sharedPreferences.getInt("lock_text_size_factor_date", 5);
            dateTextSizePreference.setDefaultValue(factor);
            // The shown size is factor + 10: the default 5 shows 15.
            dateTextSizePreference.setSummary(String.format("%d", (factor + 10)));
        } else if (key.equals("lock_text_size_factor_message")) {
            SeekBarPreference messageTextSizePreference = (SeekBarPreference)findPreference("lock_text_size_factor_message");
            int factor = sharedPreferences.getInt("lock_text_size_factor_message", 5);
            messageTextSizePreference.setDefaultValue(factor);
            messageTextSizePreference.setSummary(String.format("%d", (factor + 10)));
        } else if (key.equals("unlock_memory_cleaner")) {
            String	value = sharedPreferences.getString("unlock_memory_cleaner", "-1");
            String	summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_unlock_memory_cleaner);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_unlock_memory_cleaner);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            ListPreference listPreference = (ListPreference) findPreference("unlock_memory_cleaner");
            // The current value is stored as the list's default before the summary is updated.
            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        } else if (key.equals("lock_hide_clock")) {
            Preference  clockFontPreference     = (FontClockPreference) findPreference("lock_clock_font");
            Preference  clockTextSizePreference = (SeekBarPreference)findPreference("lock_clock_text_size_factor");

            CheckBoxPreference screenOffOnLockscreenPreference = (CheckBoxPreference)findPreference("screenoff_on_lockscreen");
            CheckBoxPreference changeAutoBrightnessOnLockscreenPreference = (CheckBoxPreference)findPreference("change_auto_brightness_on_lockscreen");
            CheckBoxPreference lockShowSecondPreference = (CheckBoxPreference)findPreference("lock_show_second");

            // Hiding the clock disables its font, size, seconds, screen-off and auto-brightness
            // options; showing it enables all five again.
            if (sharedPreferences.getBoolean(key, false) == true) {
                clockFontPreference.setEnabled(false);
                clockTextSizePreference.setEnabled(false);
                screenOffOnLockscreenPreference.setEnabled(false);
                changeAutoBrightnessOnLockscreenPreference.setEnabled(false);
                lockShowSecondPreference.setEnabled(false);
            } else {
                clockFontPreference.setEnabled(true);
                clockTextSizePreference.setEnabled(true);
                screenOffOnLockscreenPreference.setEnabled(true);
                changeAutoBrightnessOnLockscreenPreference.setEnabled(true);
                lockShowSecondPreference.setEnabled(true);
            }
        } else if (key.equals("lock_hide_date")) {
            Preference dateTextSizePreference = (SeekBarPreference)findPreference("lock_text_size_factor_date");
            Preference dateFontPreference = (FontTextPreferenceDate)findPreference("lock_text_font_date");

            CheckBoxPreference lockHideBatteryIconPreference = (CheckBoxPreference)findPreference("lock_hide_battery_icon");
            CheckBoxPreference lockCounterHidePreference = (CheckBoxPreference)findPreference("lock_counter_hide");

            // Hiding the date disables its size and font plus the battery-icon and counter
            // options; showing it enables all four.
            if (sharedPreferences.getBoolean(key, false) == true) {
                dateTextSizePreference.setEnabled(false);
                dateFontPreference.setEnabled(false);
                lockHideBatteryIconPreference.setEnabled(false);
                lockCounterHidePreference.setEnabled(false);
            } else {
                dateTextSizePreference.setEnabled(true);
                dateFontPreference.setEnabled(true);
                lockHideBatteryIconPreference.setEnabled(true);
                lockCounterHidePreference.setEnabled(true);
            }
        } else if (key.equals("lock_hide_message")) {
            Preference messageTextSizePreference = (SeekBarPreference)findPreference("lock_text_size_factor_message");
            Preference messageFontPreference = (FontTextPreferenceMessage)findPreference("lock_text_font_message");

            Preference messageMemoPreference = (PreferenceScreen) findPreference("lock_memo");

            // Hiding the message disables its size, font and memo entries; showing it enables all
            // three.
            if (sharedPreferences.getBoolean(key, false) == true) {
                messageTextSizePreference.setEnabled(false);
                messageFontPreference.setEnabled(false);
                messageMemoPreference.setEnabled(false);
            } else {
                messageTextSizePreference.setEnabled(true);
                messageFontPreference.setEnabled(true);
                messageMemoPreference.setEnabled(true);
            }

        } else if (key.equals("lock_widget_swipe_pixels")) {
            SeekBarPreference pref = (SeekBarPreference)findPreference("lock_widget_swipe_pixels");
            // The shown value is stored + 30: the default 70 shows 100.
            int pixels = sharedPreferences.getInt("lock_widget_swipe_pixels", 70) + 30;
            pref.setSummary(String.valueOf(pixels));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Defers to the superclass only; no preference is rebuilt on a configuration change.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentChanged() {
        // Defers to the superclass only.
        super.onContentChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * 設定されていればロケールを英語に切り替える
         */
        SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
        // The English locale is applied before addPreferencesFromResource so titles and summaries
        // inflate in English. Locale.setDefault changes the default for the whole process.
        if (prefs.getBoolean("change_to_english", false) == true) {
            // Applied on every create while change_to_english is set; clearing the setting does
            // not switch the locale back here.
            Locale l = Locale.ENGLISH;

            Locale.setDefault(l);
            Configuration config = new Configuration();
            config.locale = l;
            // Updates the base context's resources so strings loaded afterwards come out in
            // English.
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Set before the preferences are inflated so they bind with this mode. MODE_MULTI_PROCESS
        // makes the preference manager reread the file when other processes have written it.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

        // Inflation creates every preference used below; each findPreference call relies on its
        // key existing in this XML.
        addPreferencesFromResource(R.xml.preference_screenlock);

        // Set after inflation; the listeners and dialogs that use these fields run only after
        // onCreate.
        context = this;
        activity = this;

        PreferenceScreen	preferenceScreen = null;

        ListPreference		listPreference			= null;

        CheckBoxPreference	checkBoxPreference		= null;

        checkBoxPreference = (CheckBoxPreference) findPreference("visible_pattern_pin");
        // Pattern or PIN visibility defaults to shown, tactile feedback to off.
        checkBoxPreference.setChecked(prefs.getBoolean("visible_pattern_pin", true));

        checkBoxPreference = (CheckBoxPreference) findPreference("tactile_feedback");
        checkBoxPreference.setChecked(prefs.getBoolean("tactile_feedback", false));

        listPreference = (ListPreference) findPreference("lock_time");
        {
            // Each list below follows one pattern: read the stored value with the same default as
            // onSharedPreferenceChanged, find its entry label, and set that as the summary.
            String value = prefs.getString("lock_time", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_lock_time);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_lock_time);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        }

        listPreference = (ListPreference)findPreference("lock_screen_off_time");
        {
            String value = prefs.getString("lock_screen_off_time", "-1");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_lock_screen_off_time);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_lock_screen_off_time);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        }

        listPreference = (ListPreference)findPreference("lock_orientation");
        {
            String value = prefs.getString("lock_orientation", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_orientation);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_orientation);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        }

        listPreference = (ListPreference)findPreference("lock_position_mode");
        {
            String value = prefs.getString("lock_position_mode", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_position_mode);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_position_mode);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        }

        checkBoxPreference = (CheckBoxPreference)findPreference("set_boot_lock_home");
        {
            PackageManager pm = getPackageManager();
            // Ticked from the component's actual enabled state rather than from a stored value.
            int onoff = pm.getComponentEnabledSetting(new ComponentName(context, BootHomeActivity.class));
            checkBoxPreference.setChecked(onoff == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }

        // index is the position of the stored value in entryvalues, or -1 for no match. Here 2 and
        // 3 are positions, while onSharedPreferenceChanged compares the values "2" and "3". The
        // two agree only while those values stay at positions 2 and 3.
        int    index   = -1;
        listPreference = (ListPreference)findPreference("lock_background");
        {
            String value = prefs.getString("lock_background", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_background_screen);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_background);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                    // index records the matching position for the image-mode checks that follow.
                    index   = i;
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        }

        listPreference = (ListPreference)findPreference("lock_bg_animation_pivot_type");
        {
            String value = prefs.getString("lock_bg_animation_pivot_type", "0");
            String summary = "";

            String[] entries = getResources().getStringArray(R.array.entries_list_lock_bg_animation_pivot_type);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_lock_bg_animation_pivot_type);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            // This list gets a summary but, unlike the others, no default value.
            listPreference.setSummary(summary);
        }

        SeekBarPreference seekBarPreferenceSpeed = (SeekBarPreference)findPreference("lock_bg_animation_speed");
        SeekBarPreference seekBarPreferenceBrights  = (SeekBarPreference)findPreference("lock_bg_brightness");
        {
            if (index != 2 && index != 3) {
                // listPreference now refers to lock_bg_animation_pivot_type.
                listPreference.setEnabled(false);
                seekBarPreferenceSpeed.setEnabled(false);
                seekBarPreferenceBrights.setEnabled(false);
            } else {
                listPreference.setEnabled(true);
                seekBarPreferenceSpeed.setEnabled(true);
                seekBarPreferenceBrights.setEnabled(true);
            }
        }

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int displayWidth    = display.getWidth();
        int displayHeight   = display.getHeight();

        IconPreferenceScreen iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_single");
        // The single-image entry opens the picker with request 210.
        iconPreferenceScreen.setOnPreferenceClickListener(new BackgroundSingleimageClickListener());
        SpannableString ss = new SpannableString(iconPreferenceScreen.getSummary());
        // Red and tappable only in single-image mode (index 2); otherwise grey and unselectable.
        if (index == 2) {
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);    // 文字色を赤に
            iconPreferenceScreen.setSpannedSummary(ss);
            iconPreferenceScreen.setSelectable(true);
        } else {
            ss.setSpan(new ForegroundColorSpan(0x48444444), 0, ss.length(), 0);    // 文字色を薄くする
            iconPreferenceScreen.setSpannedSummary(ss);
            iconPreferenceScreen.setSelectable(false);
        }

        // lock_background_user_file holds the single image's file name, written after a crop.
        String bgFile = prefs.getString("lock_background_user_file", "");
        if (bgFile.equals("") == false) {
            InputStream istream = null;
            try {
                istream = context.openFileInput(bgFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (istream != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The preview is decoded at one eighth per side, as in onActivityResult.
                    options.inSampleSize = 8;

                    Bitmap bitmap = BitmapFactory.decodeStream(istream, null, options);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                    bitmapDrawable.setAntiAlias(true);
                    bitmapDrawable.setFilterBitmap(true);
                    // Outside single-image mode the preview is dimmed to alpha 30, matching
                    // onSharedPreferenceChanged.
                    if (index != 2) {
                        bitmapDrawable.setAlpha(30);
                    }

                    iconPreferenceScreen.setIconDrawable(bitmapDrawable);

                    // Closed after decoding; an IOException is only logged.
                    istream.close();
                    istream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        preferenceScreen = (PreferenceScreen)findPreference("lock_background_user_multi");
        ss = new SpannableString(preferenceScreen.getSummary());
        // Red and selectable only in multi-image mode (index 3); otherwise grey and unselectable.
        if (index == 3) {
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);    // 文字色を赤に
            preferenceScreen.setSummary(ss);
            preferenceScreen.setSelectable(true);
        } else {
            ss.setSpan(new ForegroundColorSpan(0x48444444), 0, ss.length(), 0);    // 文字色を薄くする
            preferenceScreen.setSummary(ss);
            preferenceScreen.setSelectable(false);
        }

        // Slots 1 to 5: each gets its summary, the click listener and, if a file is set, a
        // preview.
        for (int i = 1; i < 6; i++) {
            String bgUserFile = null;

            switch (i) {
                case 1:
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_1");
                    iconPreferenceScreen.setSummary(R.string.lock_background_user_file_1_summary);
                    bgUserFile  = "lock_background_user_file_1";
                    break;
                case 2:
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_2");
                    iconPreferenceScreen.setSummary(R.string.lock_background_user_file_2_summary);
                    bgUserFile  = "lock_background_user_file_2";
                    break;
                case 3:
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_3");
                    iconPreferenceScreen.setSummary(R.string.lock_background_user_file_3_summary);
                    bgUserFile  = "lock_background_user_file_3";
                    break;
                case 4:
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_4");
                    iconPreferenceScreen.setSummary(R.string.lock_background_user_file_4_summary);
                    bgUserFile  = "lock_background_user_file_4";
                    break;
                case 5:
                    iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_file_5");
                    iconPreferenceScreen.setSummary(R.string.lock_background_user_file_5_summary);
                    bgUserFile  = "lock_background_user_file_5";
                    break;
            }

            // A new listener per slot; each one tells the slots apart by the preference key.
            iconPreferenceScreen.setOnPreferenceClickListener(new BackgroundFileClickListener());

            bgFile = prefs.getString(bgUserFile, "");
            if (bgFile.equals("") == false) {
                InputStream istream = null;
                try {
                    istream = context.openFileInput(bgFile);
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }

                if (istream != null) {
                    try {
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;

                        Bitmap bitmap = BitmapFactory.decodeStream(istream, null, options);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        bitmapDrawable.setAntiAlias(true);
                        bitmapDrawable.setFilterBitmap(true);
                        // Slot previews are shown at full alpha whatever the background mode.
                        iconPreferenceScreen.setIconDrawable(bitmapDrawable);

                        istream.close();
                        istream = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        checkBoxPreference = (CheckBoxPreference)findPreference("background_no_status_bar");
        checkBoxPreference.setChecked(prefs.getBoolean("background_no_status_bar", false));

        checkBoxPreference = (CheckBoxPreference)findPreference("background_blur");
        // Below API 14 the blur box can be changed; from 14 on it is unticked and disabled.
        if (Build.VERSION.SDK_INT < 14) {
            checkBoxPreference.setEnabled(true);
        } else {
            checkBoxPreference.setChecked(false);
            checkBoxPreference.setEnabled(false);
        }
        checkBoxPreference.setChecked(prefs.getBoolean("background_blur", false));

        SeekBarPreference brightnessPreference =(SeekBarPreference)findPreference("lock_bg_brightness");
        {
            int brightness = prefs.getInt("lock_bg_brightness", 255) - 255;

            brightnessPreference.setDefaultValue(brightness);

            String summary;
            if (brightness > 0) {
                summary = "+" + String.valueOf(brightness);
            } else {
                summary = String.valueOf(brightness);
            }

            brightnessPreference.setSummary(summary);
        }

        SeekBarPreference seekBarPreference = (SeekBarPreference)findPreference("background_transparency");
        seekBarPreference.setDefaultValue(prefs.getInt("background_transparency", 0));
        // Transparency only shows the out_of_support summary.
        seekBarPreference.setSummary(R.string.out_of_support);

        checkBoxPreference = (CheckBoxPreference)findPreference("bt_nolock_for_screen_lock");
        checkBoxPreference.setChecked(prefs.getBoolean("bt_nolock_for_screen_lock", false));
        // The bt_nolock_for_screen_lock box can be changed only from API 14.
        if (Build.VERSION.SDK_INT >= 14) {
            checkBoxPreference.setEnabled(true);
        } else {
            checkBoxPreference.setEnabled(false);
        }

        String ringerMode;
        listPreference = (ListPreference)findPreference("lock_ringer_mode");
        {
            // ringerMode is kept for the two enable checks below.
            ringerMode = prefs.getString("lock_ringer_mode", "1");
            String summary = "";
            String[] entries = getResources().getStringArray(R.array.entries_list_ringer_mode);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_ringer_mode);
            for (int i = 0; i < entries.length; i++) {
                if (ringerMode.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(ringerMode);
            listPreference.setSummary(summary);
        }

        listPreference = (ListPreference)findPreference("lock_ringer_button_press_type");
        {
            String value = prefs.getString("lock_ringer_button_press_type", "0");
            String summary = "";
            String[] entries = getResources().getStringArray(R.array.entries_list_ringer_button_press_type);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_ringer_button_press_type);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);

            // マナーモード切替が無効なら押し方の設定も無効にする
            if (ringerMode.equals("0") == true) {
                listPreference.setEnabled(false);
            } else {
                listPreference.setEnabled(true);
            }
        }

        {
            Preference preference = findPreference("switch_icon_settings");
            // The weak-reference listener receives this activity.
            preference.setOnPreferenceClickListener(new SwitchIconClickListener(this));

            // Same rule as above: with ringer mode "0" the switch icon settings are disabled.
            if (ringerMode.equals("0") == true) {
                preference.setEnabled(false);
            } else {
                preference.setEnabled(true);
            }
        }

        /**
         * ロック解除時のメモリクリーナー設定
         */
        listPreference = (ListPreference)findPreference("unlock_memory_cleaner");
        {
            String value = prefs.getString("unlock_memory_cleaner", "-1");
            String summary = "";
            String[] entries = getResources().getStringArray(R.array.entries_list_unlock_memory_cleaner);
            String[] entryValues = getResources().getStringArray(R.array.entryvalues_list_unlock_memory_cleaner);
            for (int i = 0; i < entries.length; i++) {
                if (value.equals(entryValues[i]) == true) {
                    summary = entries[i];
                }
            }

            listPreference.setDefaultValue(value);
            listPreference.setSummary(summary);
        }

        Preference topActionPreference = findPreference("lock_top_action_standing_by");
        // The summary is the stored action name or, when none is stored, no_action.
        topActionPreference.setSummary(prefs.getString("lock_top_action_standing_by_name", getString(R.string.no_action)));
        topActionPreference.setOnPreferenceClickListener(new TopActionClickListener());

        Preference preference = findPreference("autounlock_applist");
        // Both app-list entries run the scan on first use; see their listeners.
        preference.setOnPreferenceClickListener(new AutoUnlockAppClickListener());

        preference = findPreference("double_click_start_app_intent");
        preference.setOnPreferenceClickListener(new DoubleClickAppClickListener());

        checkBoxPreference = (CheckBoxPreference)findPreference("screenoff_on_lockscreen");
        checkBoxPreference.setChecked(prefs.getBoolean("screenoff_on_lockscreen", false));

        checkBoxPreference = (CheckBoxPreference)findPreference("change_auto_brightness_on_lockscreen");
        checkBoxPreference.setChecked(prefs.getBoolean("change_auto_brightness_on_lockscreen", false));


        SeekBarPreference seekBarPreferenceSize;

        seekBarPreferenceSize = (SeekBarPreference)findPreference("lock_clock_text_size_factor");
        {
            // Default 50 shows 1.00 through (factor + 50) / 100.
            int factor = prefs.getInt("lock_clock_text_size_factor", 50);
            seekBarPreferenceSize.setDefaultValue(factor);
            seekBarPreferenceSize.setSummary(String.format("%.2f", (float)(factor + 50) / 100.0f));
        }

        seekBarPreferenceSize = (SeekBarPreference)findPreference("lock_text_size_factor_date");
        {
            int factor = prefs.getInt("lock_text_size_factor_date", 5);
            seekBarPreferenceSize.setDefaultValue(factor);
            seekBarPreferenceSize.setSummary(String.format("%d", (factor + 10)));
        }

        seekBarPreferenceSize = (SeekBarPreference)findPreference("lock_text_size_factor_message");
        {
            int factor = prefs.getInt("lock_text_size_factor_message", 5);
            seekBarPreferenceSize.setDefaultValue(factor);
            seekBarPreferenceSize.setSummary(String.format("%d", (factor + 10)));
        }

        // Only the hidden state is applied here; otherwise enabled states stay as inflated, and
        // later toggles go through onSharedPreferenceChanged.
        if (prefs.getBoolean("lock_hide_clock", false) == true) {
            Preference  clockFontPreference     = (FontClockPreference) findPreference("lock_clock_font");
            Preference  clockTextSizePreference = (SeekBarPreference)findPreference("lock_clock_text_size_factor");

            CheckBoxPreference showSecondPreference = (CheckBoxPreference)findPreference("lock_show_second");
            CheckBoxPreference screenOffOnLockscreenPreference = (CheckBoxPreference)findPreference("screenoff_on_lockscreen");
            CheckBoxPreference changeAutoBrightnessOnLockscreenPreference = (CheckBoxPreference)findPreference("change_auto_brightness_on_lockscreen");

            clockFontPreference.setEnabled(false);
            clockTextSizePreference.setEnabled(false);

            showSecondPreference.setEnabled(false);
            screenOffOnLockscreenPreference.setEnabled(false);
            changeAutoBrightnessOnLockscreenPreference.setEnabled(false);
        }

        if (prefs.getBoolean("lock_hide_date", false) == true) {
            Preference  dateTextSizePreference  = (SeekBarPreference)findPreference("lock_text_size_factor_date");
            Preference  dateFontPreference      = (FontTextPreferenceDate)findPreference("lock_text_font_date");

            CheckBoxPreference lockHideBatteryIconPreference = (CheckBoxPreference)findPreference("lock_hide_battery_icon");
            CheckBoxPreference lockCounterHidePreference = (CheckBoxPreference)findPreference("lock_counter_hide");

            dateTextSizePreference.setEnabled(false);
            dateFontPreference.setEnabled(false);

            lockHideBatteryIconPreference.setEnabled(false);
            lockCounterHidePreference.setEnabled(false);
        }

        if (prefs.getBoolean("lock_hide_message", false) == true) {
            Preference  messageTextSizePreference = (SeekBarPreference)findPreference("lock_text_size_factor_message");
            Preference  messageFontPreference = (FontTextPreferenceMessage)findPreference("lock_text_font_message");

            PreferenceScreen messageMemoPreference = (PreferenceScreen) findPreference("lock_memo");

            messageTextSizePreference.setEnabled(false);
            messageFontPreference.setEnabled(false);

            messageMemoPreference.setEnabled(false);
        }

        {
            Preference pref = findPreference("lock_widget_register");
            pref.setOnPreferenceClickListener(new WidgetRegistrationClickListener());

            SeekBarPreference seekPref = (SeekBarPreference)findPreference("lock_widget_swipe_pixels");
            // The summary shows stored + 30, e.g. 70 shows 100, and the default value is set to
            // that shown number too.
            int pixels = prefs.getInt("lock_widget_swipe_pixels", 70) + 30;
            seekPref.setDefaultValue(pixels);
            seekPref.setSummary(String.valueOf(pixels));
        }

        {
            // Both analysis entries open their dialogs with freshly built adapters.
            findPreference("lock_counter_analysis_week").setOnPreferenceClickListener(new WeekAnalysisClickListener());
            findPreference("lock_counter_analysis_total").setOnPreferenceClickListener(new TotalAnalysisClickListener());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared again so a scan finishing after destroy opens no dialog.
        resumed = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // resumed false stops a running AppListLoadTask from opening its dialog. The change
        // listener is removed here and added back in onResume, so changes written while another
        // screen is in front are not handled here.
        resumed = false;

        // Dismissed here because a scan's onPostExecute skips its own dismissal when not resumed.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set first so a scan finishing during this resume may open its dialog.
        resumed = true;

        SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
        Preference	preference		= null;
        CheckBoxPreference	checkBoxPreference		= null;

        String str = null;

        {
            checkBoxPreference		= (CheckBoxPreference) findPreference("enabled_another_pattern");

            preference= findPreference("set_another_pattern");
            // Click listeners for the pattern and PIN editors are attached anew on every resume.
            preference.setOnPreferenceClickListener(new AnotherPatternClickListener());
        }

        {
            checkBoxPreference		= (CheckBoxPreference) findPreference("enabled_another_pin");

            preference = findPreference("set_another_pin");
            preference.setOnPreferenceClickListener(new AnotherPinClickListener());
        }

        {
            PreferenceScreen configAppsPreference = (PreferenceScreen)findPreference("lock_pattern_color_category");
            Preference lockPinTextColorPreference = (ColorPickerPreference) findPreference("lock_pin_text_color");
            Preference lockPinPressedColorPreference = (ColorPickerPreference) findPreference("lock_pin_pressed_color");

            // lock_screen_type "0" enables the pattern extras and "1" the PIN extras. Any other
            // value leaves all enabled states as inflated. Each editor entry follows its enable
            // box.
            str = prefs.getString("lock_screen_type", "0");
            // Pattern type: the second-pattern box is enabled and its editor follows its tick; PIN
            // extras are off, pattern colours on and PIN colours off.
            if (str.equals("0")) {
                checkBoxPreference = (CheckBoxPreference) findPreference("enabled_another_pattern");
                checkBoxPreference.setEnabled(true);
                preference = findPreference("set_another_pattern");
                preference.setEnabled(checkBoxPreference.isChecked());

                checkBoxPreference = (CheckBoxPreference) findPreference("enabled_another_pin");
                checkBoxPreference.setEnabled(false);
                preference = findPreference("set_another_pin");
                preference.setEnabled(false);

                /**
                 *  パターン設定カラー設定
                 */
                configAppsPreference.setEnabled(true);
                lockPinTextColorPreference.setEnabled(false);
                lockPinPressedColorPreference.setEnabled(false);
            } else if (str.equals("1")) {
                checkBoxPreference = (CheckBoxPreference) findPreference("enabled_another_pattern");
                checkBoxPreference.setEnabled(false);
                preference = findPreference("set_another_pattern");
                preference.setEnabled(false);

                checkBoxPreference = (CheckBoxPreference) findPreference("enabled_another_pin");
                // PIN type is the reverse of the pattern case, with the PIN editor following its
                // own box.
                checkBoxPreference.setEnabled(true);
                preference = findPreference("set_another_pin");
                preference.setEnabled(checkBoxPreference.isChecked());

                /**
                 * PINロック設定カラー設定
                 */
                configAppsPreference.setEnabled(false);
                lockPinTextColorPreference.setEnabled(true);
                lockPinPressedColorPreference.setEnabled(true);
            }
        }

        /**
         * リスナーの再登録
         */
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        IconPreferenceScreen iconPreferenceScreen = (IconPreferenceScreen)findPreference("lock_background_user_single");
        // prefChangeListener is registered through the preference's SharedPreferences on each
        // resume.
        iconPreferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);

        if (prefs.getBoolean("remove_ad", false) == false) {
            // Called only while remove_ad is false; its return value is not used here.
            AdIntervalChecker.isAdIntervalPassed(getApplicationContext());
        }
    }

}
