/*
 * Manages three selectable groups of apps to lock, each stored in preferences as a comma-separated
 * list of "package:locked:trapped" entries under the key chosen by the radio group. The activity
 * loads the current group into registeredApps, sorts it by label and draws one row per entry; each
 * checkbox, trap icon or delete action edits that list and calls saveRegisteredApps, which
 * rewrites the preference and notifies MainService. The add button opens a picker built from a
 * database table of launcher activities; AppScanTask fills that table on first use. Rows are only
 * ever appended, so every redraw first clears appListLayout and reloads the list, which also
 * renumbers positions.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.MainService;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppLockListRegistrationActivity extends Activity {
    private Button addButton;
    private LayoutInflater inflater;
    LinearLayout appListLayout;
    Activity hostActivity;
    RadioGroup groupRadio;
    /**
     * Group index 0, 1 or 2, kept in step with prefKey and saved under
     * "app_lock_list_selected_group" so the same group reopens next time.
     */
    private int selectedGroup=0;
    /**
     * Preference key of the group on screen; loadRegisteredApps and saveRegisteredApps both read
     * it, so changing it switches which list is read and written.
     */
    private String prefKey="app_lock_list_group1";

    /**
     * Parallel to checkedStates: index i of checkedStates is the checkbox state of installedApps
     * entry i, and buildSortedAppList rebuilds both each time the picker opens.
     */
    private List<AppEntry> installedApps;
    private List<Boolean> checkedStates;

    /**
     * Static, so one instance is shared by every instance of this activity; created lazily by
     * loadAppEntries or AppScanTask and opened and closed around each use.
     */
    static AppListDatabase appDatabase = null;
    /**
     * Entries of the current group, sorted by label after loading, with each entry's position
     * equal to its index; the row listeners find their entry through that position.
     */
    List<RegisteredApp> registeredApps = new ArrayList<>();
    private ProgressDialog progressDialog = null;
    /**
     * These three packages get special handling: the picker sorts them to the top and shows the
     * install/uninstall caption for them.
     */
    private String playStorePackage="com.android.vending";
    private String settingsPackage="com.android.settings";
    private String installerPackage="com.android.packageinstaller";
    /**
     * True from the end of onCreate until onPause; AppScanTask only opens the picker while it is
     * true.
     */
    private boolean activityVisible = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 言語切り替え
        SharedPreferences prefs;
        prefs = AppConfig.getPrefs(getApplicationContext());
        // When the "change_to_english" preference is set, the locale is forced to English before
        // setContentView, so the layout inflated below already uses English strings.
        boolean toEnglish=prefs.getBoolean("change_to_english", false);
        if(toEnglish==true) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        setContentView(R.layout.app_lock_list);
        hostActivity = this;
        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appListLayout = (LinearLayout)findViewById(R.id.layoutRegAppList);

        RadioButton radio1 = (RadioButton)findViewById(R.id.radio1);
        RadioButton radio2 = (RadioButton)findViewById(R.id.radio2);
        RadioButton radio3 = (RadioButton)findViewById(R.id.radio3);
        groupRadio = (RadioGroup)findViewById(R.id.radioGroup1);

        // 選択中のグループを取得
        final SharedPreferences groupPrefs = AppConfig.getPrefs(getApplicationContext());
        // Any stored value other than 1 or 2 falls back to group 1, and selectedGroup is reset to
        // 0 so a bad value is not carried forward.
        selectedGroup=groupPrefs.getInt("app_lock_list_selected_group", 0);
        if ( selectedGroup == 1 ) {
            prefKey="app_lock_list_group2";
            groupRadio.check(R.id.radio2);
        } else if ( selectedGroup == 2 ) {
            prefKey="app_lock_list_group3";
            groupRadio.check(R.id.radio3);
        } else {
            prefKey="app_lock_list_group1";
            selectedGroup=0;
            groupRadio.check(R.id.radio1);
        }
        // The listener is attached after the initial check above, so restoring the saved group
        // does not save the choice again, reload or notify the service.
        groupRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // An unknown id leaves prefKey and selectedGroup as they were, but the value is
                // still saved and the rows are redrawn.
                switch( checkedId ) {
                    case R.id.radio1:
                        prefKey="app_lock_list_group1";
                        selectedGroup=0;
                        break;
                    case R.id.radio2:
                        prefKey="app_lock_list_group2";
                        selectedGroup=1;
                        break;
                    case R.id.radio3:
                        prefKey="app_lock_list_group3";
                        selectedGroup=2;
                        break;
                }
                SharedPreferences.Editor editor = groupPrefs.edit();
                editor.putInt("app_lock_list_selected_group", selectedGroup);
                // commit writes synchronously, so the new group is stored before the rows are
                // reloaded and the service is notified.
                editor.commit();

                // 登録アプリ一覧を再読み込み
                reloadAppRows();
                // The order matters: reloadAppRows clears the layout and loads the new group, and
                // refreshAppRows only appends rows, so without the clear the old group's rows
                // would remain.
                refreshAppRows();

                // サービスに登録アプリの変更を通知する
                Intent intent = new Intent(getApplicationContext(), MainService.class);
                intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_registered_app_changed");
                // From API level 26 the service is started with startForegroundService; earlier
                // versions use startService.
                if (Build.VERSION.SDK_INT < 26) {
                    startService(intent);
                } else {
                    startForegroundService(intent);
                }
            }
        });

        addButton = (Button)findViewById(R.id.buttonNewAppAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アプリ一覧をアップデートしていなければ、ここで一覧を読み込む。
                SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
                // A value of 0 means the app table has never been filled: the scan task fills it,
                // sets the flag and opens the picker when it finishes. Any other value reuses the
                // stored table without rescanning.
                long lastUpdate = prefs.getLong("applist_db_update_flag", 0);
                if (lastUpdate == 0) {
                    // アプリ一覧を読み込む
                    new AppScanTask(hostActivity).execute("Param1");
                } else {
                    showAppPicker();
                }
            }
        });

        // 登録済みアプリを読み込む
        loadRegisteredApps();
        // アプリ一覧を描画
        refreshAppRows();

        // Set before any scan can finish, so onPostExecute knows it may open the picker.
        activityVisible = true;
        // The Handler is created on the UI thread, so the delayed runnable runs there and may
        // change the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 10秒たったら、説明欄2を非表示にする
                TextView textView = (TextView) findViewById(R.id.app_lock_app_list_registration_explanation2);
                if (textView != null ){
                    textView.setVisibility(TextView.GONE);
                }
            }
        }, 10000L);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops a scan still running from opening the picker; finish makes the
        // activity rebuild from onCreate whenever the user returns.
        activityVisible=false;
        this.finish();
    }

    /**
     * One stored entry of the current group. position is its index in registeredApps and is
     * reassigned after each sort; listeners read it at click time.
     */
    class RegisteredApp {
        protected int position;
        protected String packageName;
        protected String label;
        protected boolean locked = false;
        protected boolean trapped = false;

        private RegisteredApp(int p, String name, String l, boolean lck, boolean trp) {
            position=p;
            packageName=name;
            label=l;
            locked=lck;
            trapped=trp;
        }
    }

    /**
     * One row of the picker dialog. The package of launchIntent's component is what OK registers.
     */
    public class AppEntry {
        public CharSequence label;
        public Drawable icon;
        public Intent launchIntent;
        /**
         * Set for the installer, settings and Play Store packages; the adapter then shows the
         * caption text for the row.
         */
        public boolean uninstallAvoided = false; // アンインストール回避対象
    }

    // アプリ一覧のセットアップが終わってから呼び出し、
    // アプリ一覧を表示,　選択を行うダイアログ
    private void showAppPicker() {
        // アプリ一覧をattach
        installedApps = buildSortedAppList();

        // リストビュー作成
        ListView lv = new ListView(getApplicationContext());
        // リストビューにアダプタをセット
        lv.setAdapter(new AppPickerAdapter(getApplicationContext(), installedApps));
        // アイテムクリックイベントを有効にする
        lv.setItemsCanFocus(false);

        // カスタムビューを設定したダイアログを作成する。
        AlertDialog dialog;
        // Holo Light dialog theme from Honeycomb (API 11) onward, plain Light theme before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog = new AppPickerDialog(hostActivity, android.R.style.Theme_Holo_Light_Dialog);
        } else {
            dialog = new AppPickerDialog(hostActivity, android.R.style.Theme_Light);
        }
        dialog.setTitle(R.string.app_lock_applist_title);
        // Not cancelable, so only the two buttons close the dialog and back or an outside tap is
        // ignored.
        dialog.setCancelable(false);
        dialog.setView(lv);

        // OK Button
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
                // 選択されたアイテムを取得
                if (checkedStates != null) {
                    // checkedStates and installedApps have the same length and order, so index i
                    // refers to the same app in both lists.
                    for( int i = 0; i < checkedStates.size() ; i++ ) {
                        if( checkedStates.get(i) == true) {
                            // 対象のパッケージを登録リストに追加する。
                            AppEntry app = installedApps.get(i);
                            String pkgName = null;
                            // Entries whose intent has no component are skipped: for example the
                            // installer entry when that package is not found, whose intent is a
                            // bare new Intent().
                            if ( app != null && app.launchIntent.getComponent() != null ) pkgName = app.launchIntent.getComponent().getPackageName();
                            if ( pkgName != null ) {
                                // New entries start locked and untrapped. Their position is the
                                // current list size, so they append at the end until
                                // loadRegisteredApps sorts them again.
                                RegisteredApp registered = new RegisteredApp(registeredApps.size(), pkgName, app.label.toString(), true, false);
                                registeredApps.add(registered);
                            }
                        }
                    }
                    saveRegisteredApps();
                    if (appListLayout!=null) {
                        appListLayout.removeAllViews();
                        // The reload sorts the list by label and renumbers positions before
                        // refreshAppRows redraws it into the cleared layout.
                        loadRegisteredApps();
                        refreshAppRows();
                    }
                }
                dialog_.cancel();
            }
        });
        // Cancel Button
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog_, int which) {
                dialog_.cancel();
            }
        });
        // ダイアログを表示
        dialog.show();
    }

    /**
     * Returns the picker entries sorted, and resets checkedStates to one false per entry after
     * sorting, so each index lines up with the sorted order.
     */
    private List<AppEntry> buildSortedAppList() {
        checkedStates = new ArrayList<Boolean>();
        List<AppEntry> sortedList = loadAppEntries();

        // ラベルで並び替える。インストーラ, 設定, Google Play ストアは
        // ラベルを空として扱い、一覧の先頭にもってくる。

        Collections.sort(sortedList, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry a1, AppEntry a2) {
                // Labels are compared with String.compareTo, which is case-sensitive by UTF-16
                // code unit: "Zoo" sorts before "apple".
                String label1 = (String)a1.label;
                String label2 = (String)a2.label;
                Intent intent = a1.launchIntent;
                if ( intent != null ){
                    ComponentName cmp = intent.getComponent();
                    if ( cmp != null ) {
                        String packageName = cmp.getPackageName();
                        // The three special packages compare with an empty label, which sorts
                        // before any non-empty label, so they come first. Collections.sort is
                        // stable, so among themselves they keep their load order.
                        if(packageName.equals(installerPackage) || packageName.equals(settingsPackage) || packageName.equals(playStorePackage)) {
                            label1 = "";
                        }
                    }
                }
                intent = a2.launchIntent;
                if ( intent != null ){
                    ComponentName cmp = intent.getComponent();
                    if ( cmp != null ) {
                        String packageName = cmp.getPackageName();
                        if(packageName.equals(installerPackage) || packageName.equals(settingsPackage) || packageName.equals(playStorePackage)) {
                            label2 = "";
                        }
                    }
                }
                return label1.compareTo(label2);

            }
        });
        // Every entry starts unchecked.
        int size = sortedList != null ? sortedList.size() : 0;
        for (int i = 0; i < size; i++) checkedStates.add(false);
        return sortedList;
    }

    /**
     * Reads every row of the app table, plus one extra pass for the package installer, and keeps
     * only packages that are not already in the current group. Entries are returned in table
     * order.
     */
    private List<AppEntry> loadAppEntries() {
        if ( appDatabase == null ) appDatabase = new AppListDatabase(getApplicationContext());
        appDatabase.open();
        ArrayList<AppEntry> apps = new ArrayList<AppEntry>();

        // 先頭に戻る
        Cursor c = appDatabase.queryAll();
        // A null cursor or an empty table returns an empty list, and in that case the installer
        // entry is not added either.
        if (c != null && c.moveToFirst()) {
            // 取得した件数
            int totalCount = c.getCount();
            // インストーラーも追加

            totalCount += 1;

            try {
                // The loop runs one more time than there are rows: with 5 rows, i = 0..4 read the
                // rows and i = 5 is the installer pass, which reads nothing from the cursor.
                for (int i = 0; i < totalCount; i++) {
                    CharSequence title = null;
                    Drawable iconImage = null;
                    Intent launchIntent = null;
                    if (i < (totalCount - 1)) {
                        // Column names match what insertApp stores: "app_name", "intent" and
                        // "icon".
                        int columnIndex = c.getColumnIndex("app_name");
                        title = c.getString(columnIndex);
                        // インテント取得
                        columnIndex = c.getColumnIndex("intent");
                        String intentStr = c.getString(columnIndex);
                        // アイコン取得
                        columnIndex = c.getColumnIndex("icon");
                        byte[] iconData = c.getBlob(columnIndex);
                        if (iconData != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The stored blob is decoded back to a bitmap, and the drawable's
                            // bounds are set to that bitmap's full size.
                            Bitmap bi = BitmapFactory.decodeByteArray(iconData, 0, iconData.length, options);
                            BitmapDrawable bd = new BitmapDrawable(bi);
                            bd.setBounds(0, 0, bd.getBitmap().getWidth(), bd.getBitmap().getHeight());
                            iconImage = bd;
                        }
                        if (intentStr != null) {
                            try {
                                // The intent is stored as a URI string; a parse failure is logged
                                // and leaves launchIntent null.
                                launchIntent = Intent.parseUri(intentStr, 0);
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String packageName = null;
                    if (launchIntent == null) {
                        packageName = null;
                    } else {
                        packageName = launchIntent.getComponent().getPackageName();
                    }
                    // 最後にインストーラを追加で登録
                    if (i == totalCount - 1) {
                        packageName = installerPackage;
                        launchIntent = new Intent();
                        title = "";
                        PackageManager pm = getPackageManager();
                        PackageInfo pi = null;
                        try {
                            pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (pi != null) {
                            ApplicationInfo applicationInfo = pi.applicationInfo;
                            if (applicationInfo != null) {
                                title = applicationInfo.loadLabel(pm).toString();
                                ActivityInfo[] activities = pi.activities;
                                if (activities != null) {
                                    launchIntent.setClassName(activities[0].packageName, activities[0].name);
                                }
                                try {
                                    iconImage = pm.getApplicationIcon(applicationInfo.packageName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // 登録済みアプリとパッケージ名で比較する。
                    boolean isExist = false;
                    if (packageName != null) {
                        // The search stops at the first match. Registered entries with a null or
                        // empty package never match.
                        for (int j = 0; j < registeredApps.size() && isExist == false; j++) {
                            RegisteredApp appInListFirst = registeredApps.get(j);
                            if (appInListFirst != null && appInListFirst.packageName != null && !appInListFirst.packageName.isEmpty()) {
                                if (packageName.equals(appInListFirst.packageName)) {
                                    isExist = true;
                                }
                            }
                        }
                    }
                    // Only apps not yet in the current group are offered, so the picker cannot add
                    // a duplicate to that group.
                    if (isExist == false) {
                        // ここで戻すリストに追加
                        AppEntry appEntry = new AppEntry();
                        if (packageName.equals(installerPackage) || packageName.equals(settingsPackage) || packageName.equals(playStorePackage)) {
                            appEntry.uninstallAvoided = true;
                        }
                        appEntry.label = title;
                        appEntry.launchIntent = launchIntent;
                        appEntry.icon = iconImage;
                        apps.add(appEntry);
                    }
                    // moveToNext: 最後の場合は命令なし
                    if (i < (totalCount - 1)) c.moveToNext();
                }
            } finally {
                // The cursor is closed even if the loop throws; the database is closed after the
                // block.
                if (c != null) c.close();
            }
        }

        appDatabase.close();
        return apps;
    }

    /**
     * Caches a row's child views in its tag, so a recycled row is rebound without calling
     * findViewById again.
     */
    static class AppPickerViewHolder {
        ImageView iconView;
        TextView nameView, captionView;
        CheckBox checkBox;
    }

    /**
     * Wraps the inflated checkbox_icon_text_item. A tap anywhere on it flips the checkbox, which
     * fires the adapter's change listener that records the state.
     */
    class AppPickerRow extends LinearLayout {
        private CheckBox checkBox;

        public AppPickerRow(Context context) {
            super(context);
            LayoutInflater aInflater;
            aInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false and then added with addView below, so the row
            // receives it exactly once.
            View v = aInflater.inflate(R.layout.checkbox_icon_text_item, this, false);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
            // レイアウトにクリックリスナーを設定
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // チェックを反転
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            addView(v);
        }
    }
    /**
     * Lets the activity pass a theme id through AlertDialog's protected (Context, int)
     * constructor.
     */
    class AppPickerDialog extends AlertDialog {
        protected AppPickerDialog(Context context, int themeResId) {
            super(context, themeResId);
        }
    }

    // アプリ自動選択ダイアログ用のアダプタ
    public class AppPickerAdapter extends ArrayAdapter<AppEntry> {
        public AppPickerAdapter(Context context, List<AppEntry> objects) {
            // The resource id is 0 because getView builds every row itself and never uses the
            // adapter's default inflation.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row;
            AppPickerViewHolder holder;
            // レイアウトの複製は、無駄なオブジェクト生成を抑
            // える仕組みがアダプタに組み込まれているので、それを利用
            if (convertView == null) {
                // A new row is built only when there is no recycled view to reuse.
                row = new AppPickerRow(getApplicationContext());
                // オブジェクト生成の手間を省くため、各Viewを保持するホルダオブジェクトを作っておく
                holder = new AppPickerViewHolder();
                holder.nameView = (TextView) row.findViewById(R.id.textViewAppName);
                holder.captionView = (TextView) row.findViewById(R.id.textViewAppCaption);
                holder.iconView = (ImageView) row.findViewById(R.id.imageView1);
                holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox1);
                // できたら、ホルダごと行に貼りつけ
                row.setTag(holder);
            } else {
                row = convertView;
                // なるべく使い回す
                holder = (AppPickerViewHolder) row.getTag();
            }
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            w.getDefaultDisplay().getMetrics(metrics);
            // The icon is capped at 50 scaled pixels: with a scaledDensity of 3.0 that is 150 px.
            // FIT_XY stretches the image to the view's size.
            int iconSize = (int)(50*metrics.scaledDensity);
            holder.iconView.setAdjustViewBounds(true);
            holder.iconView.setMaxWidth(iconSize);
            holder.iconView.setMaxHeight(iconSize);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            // アプリの情報、ホルダに入れる
            if(position < installedApps.size()) {
                AppEntry entry = installedApps.get(position);
                String name =  entry == null ? null : (String) entry.label;
                Drawable iconDrawable = entry.icon;
                BitmapDrawable icon = iconDrawable instanceof BitmapDrawable ? (BitmapDrawable) iconDrawable : null;
                if ( entry == null ) icon = null;
                // アイコン取得できない場合はデフォルトアイコン
                if ( icon == null ) {
                    Bitmap backImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                    icon = new BitmapDrawable(backImg);
                }
                holder.nameView.setText(name);
                if(entry.uninstallAvoided ==true) {
                    holder.captionView.setText(R.string.app_lock_avoid_inst_uninst_message);
                    holder.captionView.setVisibility(TextView.VISIBLE);
                } else {
                    holder.captionView.setVisibility(TextView.GONE);
                }
                holder.iconView.setImageDrawable(scaleIconToBitmap(icon));
                // The position is stored in the checkbox tag because rows are recycled; the
                // listener reads the tag at callback time instead of a captured value.
                holder.checkBox.setTag(position); // チェックボックスの行位置
                // Fires when the state of the checkBox has changed.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int position = (Integer) ((CheckBox) buttonView).getTag();
                        // 配列に状態を保持しておく
                        checkedStates.set(position, isChecked);
                    }
                });
                // Set the state of the checkBox
                boolean checkState = checkedStates.get(position);
                holder.checkBox.setChecked(checkState);
            }
            return row;
        }
    }

    /**
     * Rebuilds the app table from the launcher activities in the background while a progress
     * dialog shows 0 to 100, then opens the picker on the UI thread.
     */
    public class AppScanTask extends AsyncTask<String, Integer, Long> {
        Activity hostActivity;
        public AppScanTask(Activity activity) {
            hostActivity = activity;
        }

        @Override
        protected void onPreExecute()   {
            // The progress dialog is skipped when the activity is already finishing.
            if(isFinishing()==false) {
                progressDialog = new ProgressDialog(hostActivity);
                progressDialog.setTitle("Please wait");
                progressDialog.setMessage("Updating info...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setMax(100);
                progressDialog.setProgress(0);
                progressDialog.show();
            }
        }

        // バックグランドで処理を行うメソッド
        @Override
        protected Long doInBackground(String... aurl) {
            final PackageManager pm = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Queries MAIN/LAUNCHER activities and sorts them by display name, so the table rows
            // are written in that order.
            List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(pm));
            final PackageManager packageManager = getPackageManager();
            if(appList!=null) {
                // 　データベースのアプリ一覧テーブルをオープン
                if ( appDatabase == null) appDatabase = new AppListDatabase(getApplicationContext());
                if(appDatabase!=null) {
                    appDatabase.open();
                    //トランザクション開始
                    appDatabase.beginTransaction();
                    appDatabase.deleteAll();

                    int totalCount = appList.size();
                    for (int i = 0; i < totalCount; i++) {
                        ResolveInfo ri = appList.get(i);
                        if (ri != null) {
                            ActivityInfo activityInfo = ri.activityInfo;
                            // With no activityInfo, label, package and class are null and the icon
                            // falls back to the default below.
                            String label = activityInfo == null ? null : activityInfo.loadLabel(packageManager).toString();
                            String packageName = activityInfo == null ? null : activityInfo.packageName;
                            String className =  activityInfo == null ? null : activityInfo.name;
                            // Icon取得
                            Drawable iconDrawale =  null;
                                // On API 26 and later the application icon is used. An adaptive
                                // icon's background and foreground are layered, drawn into a
                                // bitmap of the layer's intrinsic size and cropped to a circle by
                                // BitmapUtils.cropToCircle.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageName != null) {
                                    try {
                                        iconDrawale = packageManager.getApplicationIcon(packageName);
                                        if (iconDrawale instanceof AdaptiveIconDrawable) {
                                            Drawable backgroundDr = ((AdaptiveIconDrawable) iconDrawale).getBackground();
                                            Drawable foregroundDr = ((AdaptiveIconDrawable) iconDrawale).getForeground();

                                            Drawable[] drr = new Drawable[2];
                                            drr[0] = backgroundDr;
                                            drr[1] = foregroundDr;

                                            LayerDrawable layerDrawable = new LayerDrawable(drr);

                                            int width = layerDrawable.getIntrinsicWidth();
                                            int height = layerDrawable.getIntrinsicHeight();

                                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                                            Canvas canvas = new Canvas(bitmap);
                                            layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                                            layerDrawable.draw(canvas);
                                            Bitmap croppedBitmap = BitmapUtils.cropToCircle(bitmap);
                                            bitmap.recycle();
                                            iconDrawale = new BitmapDrawable(getResources(), croppedBitmap);
                                        }
                                    } catch (PackageManager.NameNotFoundException ex) {
                                        if (activityInfo != null) {
                                            iconDrawale = activityInfo.loadIcon(packageManager);
                                        }
                                    } catch (NullPointerException ex) {
                                        if (activityInfo != null) {
                                            iconDrawale = activityInfo.loadIcon(packageManager);
                                        }
                                    }
                                } else {
                                    if (activityInfo != null) {
                                        iconDrawale = activityInfo.loadIcon(packageManager);
                                    }
                                }
                            // Only BitmapDrawable icons are stored as they are; any other kind
                            // becomes null and is replaced by the default bitmap below.
                            BitmapDrawable icon = iconDrawale instanceof BitmapDrawable ? (BitmapDrawable)iconDrawale : null;
                            if ( activityInfo == null ) icon = null;

                            // インテント作成
                            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            launchIntent.setClassName(packageName, className);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                            // Bitmapに変換
                            Bitmap bitmapImage = null;
                            if(icon==null) {
                                bitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_application);
                            } else {
                                bitmapImage = icon.getBitmap();
                            }
                            // 200x200を超える大きさのアイコン画像は200x200に縮小
                            if(bitmapImage!=null) {
                                int w = bitmapImage.getWidth();
                                int h = bitmapImage.getHeight();

                                int size = w * h;
                                // The test is on area, and the resize does not keep the aspect
                                // ratio: 192x192 (36864) is kept, while 432x432 (186624) or
                                // 300x150 (45000) becomes 200x200.
                                if (size > 200 * 200) {
                                    bitmapImage = Bitmap.createScaledBitmap(bitmapImage, 200, 200, true);
                                }
                            }

                            appDatabase.insertApp(label, bitmapImage, launchIntent);
                        }
                        // ProgressBarの進行状況を更新
                        publishProgress(i * 100 / totalCount);
                    }

                    // 更新済みフラグを立てる
                    SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    long updateInfo = 1;
                    // Setting the flag to 1 makes later taps on Add skip the scan and open the
                    // picker straight from the table.
                    editor.putLong("applist_db_update_flag", updateInfo);

                    editor.commit();

                    //処理成功
                    appDatabase.setTransactionSuccessful();
                    //トランザクション終了
                    appDatabase.endTransaction();
                    appDatabase.close();
                }
            }
            return 123L;
        }

        // 非同期処理でUIスレッドに処理内容を反映させるメソッド
        // doInBackground内でpublishProgressメソッドを実行したタイミングで実行される
        @Override
        protected void onProgressUpdate(Integer... progress)    {

            // ProgressBarの進行状況を更新
            if(progressDialog!=null)
                progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Long result)  {
            // The picker opens only while the activity is visible, meaning onPause has not run
            // since onCreate.
            if(activityVisible) {
                // ProgressBarを解放
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                showAppPicker();
            }
        }
    }

    /**
     * Parses the current group's preference string. For "com.a:1:0,com.b", com.a is locked and
     * untrapped, and com.b has fewer than three fields so both flags are false. Labels come from
     * PackageManager, and the list is then sorted by label and renumbered.
     */
    final void loadRegisteredApps() {
        registeredApps.clear();
        String appNames=AppConfig.getPrefs(getApplicationContext()).getString(prefKey, null);
        String[] appNameArray=null;
        // A missing or empty value leaves the list empty; trim removes only leading and trailing
        // whitespace.
        if(appNames!=null && !appNames.isEmpty()) {
            appNameArray=appNames.trim().split(",",0);
        }
        if(appNameArray!=null) {
            for (int i=0;i <appNameArray.length;i++) {
                String name = appNameArray[i];
                if (name == null) continue;
                String[] splited = name.split(":",0);
                if (splited == null || splited[0] == null ) continue;
                String packageName = splited[0];
                // 3要素以上ある場合のみロック状態と罠状態を読む
                boolean enable = false;
                boolean trapped = false;
                // Flags are read only when all three fields are present. A field that is not an
                // integer makes Integer.parseInt throw NumberFormatException, which is not caught
                // here.
                if(splited.length>=3) {
                    // ロックされているかどうか
                    if (Integer.parseInt(splited[1]) == 1)
                        enable = true;
                    // Trapがあるかないか
                    if (Integer.parseInt(splited[2]) == 1)
                        trapped = true;
                }
                // アプリ名を取得
                String label = "";
                PackageManager pm = getPackageManager();
                if (pm != null) {
                    ApplicationInfo appInfo = null;
                    try {
                        // A package that is not installed keeps the label "", which sorts it
                        // before every named app.
                        appInfo = pm.getApplicationInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException ex) {
                        ;
                    }
                    if (appInfo != null) label = appInfo.loadLabel(pm).toString();
                }
                // This position is provisional; it is reassigned after the sort below.
                RegisteredApp app = new RegisteredApp(registeredApps.size(), packageName, label, enable, trapped);
                registeredApps.add(app);
            }
        }
        // The sort is by label with a case-sensitive String.compareTo.
        Collections.sort(registeredApps, new Comparator<RegisteredApp>() {
            @Override
            public int compare(RegisteredApp a1, RegisteredApp a2) {
                return a1.label.compareTo(a2.label);
            }
        });
        // 並び替え後のリスト上の位置を振り直す
        for (int i = 0; i < registeredApps.size(); i++) {
            // Each entry's position must equal its index, because the row listeners and
            // DeleteClickListener index registeredApps with it.
            registeredApps.get(i).position = i;
        }
    }

    /**
     * Appends one row per entry to appListLayout without clearing it, so callers must remove the
     * old rows first.
     */
    final void refreshAppRows(){
        if(registeredApps!=null) {
            for (int i = 0; i < registeredApps.size(); i++) {
                LinearLayout iconItem = (LinearLayout) inflater.inflate(R.layout.app_lock_list_item, null);
                TextView textAppName = (TextView) iconItem.findViewById(R.id.add_app_name);
                CheckBox isActive = (CheckBox) iconItem.findViewById(R.id.checkBoxEnableLock);
                ImageView imageView = (ImageView) iconItem.findViewById(R.id.imageview_app_icon);
                ImageView trapIcon = (ImageView) iconItem.findViewById(R.id.imageview_trap);

                final RegisteredApp app = registeredApps.get(i);
                final String label = app.label;

                Drawable iconImg = null;
                PackageManager pm = getPackageManager();
                if(pm!=null) {
                    try {
                        // A package that is no longer installed gets no icon, and its ImageView
                        // keeps the layout's default.
                        iconImg = pm.getApplicationIcon(app.packageName);
                    } catch(PackageManager.NameNotFoundException ex) {
                        ;
                    }
                }

                textAppName.setText(label);

                if(iconImg!=null) {
                    // Only a BitmapDrawable is scaled and shown; for any other drawable type null
                    // is set on the view.
                    BitmapDrawable icon = iconImg instanceof BitmapDrawable ? (BitmapDrawable)scaleIconToBitmap(iconImg) : null;
                    imageView.setImageDrawable(icon);
                }

                // The checked state is set before the listener is attached, so drawing the row
                // does not trigger a save.
                isActive.setChecked(app.locked);
                isActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The position is read from the entry at click time, so it reflects the
                        // numbering from the latest load.
                        int position = app.position;
                        if(registeredApps!=null) {
                            RegisteredApp data = registeredApps.get(position);
                            data.locked = isChecked;
                            registeredApps.set(position, data);
                            saveRegisteredApps();
                        }
                    }
                });

                int trapIconResId = app.trapped ? R.drawable.ic_trap_enabled : R.drawable.ic_trap_disabled;
                trapIcon.setImageResource(trapIconResId);
                trapIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView trapIcon= (ImageView)v;
                        // The icon is flipped based on app.trapped before the stored flag changes.
                        int trapIconResId = app.trapped ? R.drawable.ic_trap_disabled : R.drawable.ic_trap_enabled;
                        trapIcon.setImageResource(trapIconResId);

                        int position = app.position;
                        if(registeredApps!=null) {
                            RegisteredApp data = registeredApps.get(position);
                            // Stores the negation of app.trapped; when data and app are the same
                            // object, each tap alternates the flag.
                            data.trapped =! app.trapped;
                            registeredApps.set(position, data);
                            saveRegisteredApps();
                        }
                    }
                });

                // item単位のリスナの処理(色の変化とチェックON/OFF処理)
                iconItem.setBackgroundColor(Color.WHITE);
                // Highlights the row orange on press and white on release or cancel. It always
                // returns false, so click and long-click handling still run.
                iconItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int color = Color.WHITE;
                        switch(event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                if(v==null) return false;
                                color = Color.rgb(0xff, 0x66, 0x00);
                                v.setBackgroundColor(color);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                if(v==null) return false;
                                color = Color.WHITE;
                                v.setBackgroundColor(color);
                                break;
                            default:
                                return false;
                        }
                        return false;
                    }
                });
                iconItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb=(CheckBox)v.findViewById(R.id.checkBoxEnableLock);
                        // Flipping the checkbox fires its change listener, which already saves;
                        // the block below saves the same state a second time.
                        cb.setChecked(!cb.isChecked());
                        int position = app.position;
                        if(registeredApps!=null) {
                            RegisteredApp data = registeredApps.get(position);
                            data.locked = cb.isChecked();
                            registeredApps.set(position, data);
                            saveRegisteredApps();
                        }
                    }
                });

                // Long clicks go to AppLongClickListener with this activity and entry;
                // DeleteClickListener uses those two to remove the entry.
                iconItem.setOnLongClickListener(new AppLongClickListener(this, app));
                appListLayout.addView(iconItem);
            }
        }
    }

    /**
     * Writes the list in its current order as "package:locked:trapped" joined by commas, for
     * example "com.a:1:0,com.b:0:1". Entries with a null or empty package are skipped, and an
     * empty list stores "". Every call notifies the service.
     */
    final void saveRegisteredApps() {
        if(prefKey!=null && registeredApps!=null) {
            SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            String app_fig="";
            // 先頭から順に書き込む。
            for (int i=0;i<registeredApps.size();i++) {
                RegisteredApp registeredApp = registeredApps.get(i);
                String packageName = registeredApp.packageName;
                int locked = registeredApp.locked ? 1 : 0;
                if (packageName == null || packageName.isEmpty()) continue;
                int trapped = registeredApp.trapped ? 1 : 0;
                // A comma is added before every entry except the first one written.
                app_fig += app_fig.equals("") ? "" : ",";
                // パッケージ名:ロック状態(ON=1/OFF=0):罠状態(ON=1/OFF=0)
                app_fig += packageName + ":" + locked + ":" + trapped;
            }
            editor.putString(prefKey, app_fig);
            // commit writes synchronously, so the service started below sees the updated string
            // when it reads the preferences.
            editor.commit();

            // サービスに登録アプリの変更を通知する
            Intent intent = new Intent(this, MainService.class);
            intent.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_registered_app_changed");
            if (Build.VERSION.SDK_INT < 26) {
                startService(intent);
            } else {
                startForegroundService(intent);
            }
        }
    }

    /**
     * Clears the drawn rows and loads the current group; when there is no layout, nothing is
     * loaded.
     */
    private void reloadAppRows() {
        if(appListLayout!=null){
            appListLayout.removeAllViews();
            loadRegisteredApps();
        }
    }
    /**
     * Draws the icon into a bitmap whose long side is the system app_icon_size and whose other
     * side keeps the icon's proportions. If the size is not positive or the bitmap cannot be
     * created, the original icon is returned.
     */
    final Drawable scaleIconToBitmap(Drawable icon) {
        Resources apiResources = getResources();
        int appIconSize = (int) apiResources.getDimension(android.R.dimen.app_icon_size);
        int targetIconSize = (int) apiResources.getDimension(android.R.dimen.app_icon_size);;
        BitmapDrawable bitmaDrawable = null;
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();

        if (targetIconSize > 0.0 && appIconSize > 0.0) {
            // appIconSize becomes the height and targetIconSize the width. With a size of 144, a
            // 200x100 icon (ratio 2) gives 144 wide by 72 high, and a 100x200 icon (ratio 0.5)
            // gives 72 wide by 144 high.
            float ratio = (float)iconWidth/iconHeight;
            if (iconWidth > iconHeight) {
                appIconSize = (int)(appIconSize/ratio);
            } else if (iconHeight > iconWidth) {
                targetIconSize = (int)(appIconSize*ratio);
            }

            // ARGB_8888 keeps transparency; opaque icons use RGB_565, which takes half the memory
            // per pixel.
            Bitmap.Config c =
                    icon.getOpacity() != PixelFormat.OPAQUE ?
                            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap thumb = null;
            // On OutOfMemoryError a garbage collection is requested and creation is tried once
            // more; if it fails again, thumb stays null and the unscaled icon is returned.
            try {
                thumb = Bitmap.createBitmap(targetIconSize, appIconSize, c);
            } catch(OutOfMemoryError er) {
                System.gc();
                try {
                    thumb = Bitmap.createBitmap(targetIconSize, appIconSize, c);
                } catch(OutOfMemoryError err) {
                    ;
                }
            }

            if(thumb!=null) {
                Canvas canvas = new Canvas(thumb);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,0));
                // The icon's bounds are saved and restored around the draw, so scaling does not
                // change the bounds seen by other users of the same drawable.
                Rect oldBounds = new Rect();
                oldBounds.set(icon.getBounds());
                icon.setBounds(0, 0, targetIconSize, appIconSize);
                icon.draw(canvas);
                icon.setBounds(oldBounds);
                bitmaDrawable = new BitmapDrawable(thumb);
            }
        }
        return bitmaDrawable != null ? bitmaDrawable : icon;
    }
}
