/*
 * Shows the recent-apps list as a grid inside a dialog, or hands off to the system recents screen
 * when asked to, and closes itself after any action. onCreate prepares displayMetrics and may
 * delegate to the status bar and finish at once. Otherwise onResume applies the optional English
 * locale and calls showDialog(1), which reaches createDialog. createDialog sizes the cells, builds
 * the grid and calls loadRecentTasks, which fills recentTasks and attaches RecentTasksAdapter. The
 * adapter and both click handlers read the shared fields recentTasks, packageManager and
 * displayMetrics, indexing recentTasks by grid position.
 */
package com.lansator.unitylock.settings.topaction;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.SettingsTabControllerActivity;
import com.lansator.unitylock.settings.BitmapUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class CurrentTasksListDialogActivity extends Activity implements OnItemClickListener,OnItemLongClickListener {
    /**
     * Created empty in onCreate and filled by display.getMetrics in createDialog; the adapter
     * reads its scaledDensity, so it must be filled before the grid draws.
     */
    DisplayMetrics displayMetrics;
    /**
     * Rebuilt by loadRecentTasks; grid position N maps to element N here for the adapter,
     * onItemClick and onItemLongClick alike.
     */
    private ArrayList<RecentTaskInfo> recentTasks;
    /**
     * Assigned at the start of createDialog; RecentTasksAdapter.getView needs it, so no cell can
     * be drawn before createDialog has run.
     */
    private PackageManager packageManager;
    private GridView gridView;
    private Context context;
    /**
     * Cell size in pixels, computed in createDialog; itemHeight also feeds HeightLimitedGridView's
     * row cap.
     */
    private int itemWidth;
    private int itemHeight;

    /**
     * Runs on back press or on a touch outside the dialog. Finishing here keeps the activity from
     * staying open behind nothing.
     */
    public DialogInterface.OnCancelListener cancelListener = new  DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dismissDialogSafely();
            finish();
        }
    };

    public DialogInterface.OnDismissListener dismissListener = new  DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };
    //---------------------------------------------------------------------------------
    private void dismissDialogSafely() {
        // Any exception, for example when dialog 1 was never shown, is swallowed so that callers
        // can always go on to finish().
        try {
            dismissDialog(1);
        } catch( Exception e ){
            ;
        }
    }

    /**
     * Keeps two kinds of entries: running tasks of launchable apps, minus the excluded screens,
     * placed first; then launchable tasks that are not running. Each package then appears once.
     * Trace: [A running, B id -1, A id -1, InstalledAppDetails running] gives appsTasks [A] and
     * stored [B, A], combined [A, B, A], deduplicated to [A, B].
     */
    private void loadRecentTasks() {
        recentTasks = new ArrayList<RecentTaskInfo>();
        ArrayList<RecentTaskInfo> appsTasks = new ArrayList<RecentTaskInfo>();
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        // Asks for at most 100 entries with no flags. The copy into a new ArrayList is what allows
        // the removals below.
        ArrayList<ActivityManager.RecentTaskInfo> _recentTasks = new ArrayList<ActivityManager.RecentTaskInfo>(am.getRecentTasks(100, 0));
        if (_recentTasks != null) {
            int numTasks = _recentTasks.size();
            ActivityManager.RecentTaskInfo recentInfo;

            for (int i = 0; i < numTasks; ++i) {
                recentInfo = _recentTasks.get(i);
                Intent intent = recentInfo.baseIntent;
                // The package decides whether a launch intent exists; without one,
                // isLauncherApplication stays false and the task is dropped from both lists.
                String p = intent.getComponent().getPackageName();

                PackageManager pm = getPackageManager();
                Intent in = pm.getLaunchIntentForPackage(p);
                boolean isLauncherApplication = false;
                if(in != null){
                    // Inside this branch, true means a launchable app whose task is not running;
                    // only such tasks stay in _recentTasks.
                    isLauncherApplication = (recentInfo.id == -1); //実行中でないタスクは id=-1
                    // Running tasks are shown unless the base component is the system app-details
                    // screen, the settings tab activity or this activity.
                    if(!isLauncherApplication &&
                            !intent.getComponent().getClassName().equals("com.android.settings.applications.InstalledAppDetails") &&
                            !intent.getComponent().getClassName().equals(SettingsTabControllerActivity.class.getName()) &&
                            !intent.getComponent().getClassName().equals(CurrentTasksListDialogActivity.class.getName())){ //自分自身は表示しない
                        appsTasks.add(recentInfo);
                    }
                }
                // Removes every entry except launchable non-running ones. i is decremented and
                // numTasks refreshed so the element that shifts into slot i is not skipped.
                if(!isLauncherApplication) {
                    _recentTasks.remove(i);
                    numTasks = (_recentTasks != null) ? _recentTasks.size() : 0;
                    i--;
                }
            }
        }
        // Running tasks come first, so deduplication below keeps the running entry over a stored
        // one for the same package.
        recentTasks.addAll(appsTasks);
        recentTasks.addAll(_recentTasks);

        //重複削除
        if(recentTasks != null){
            // Keeps the first occurrence of each package name and removes later ones. After a
            // removal, na shrinks and ra2 steps back so that the shifted element is still checked.
            for (int ra = 0, na = recentTasks.size(); ra < na; ra++) {
                Intent intent = recentTasks.get(ra).baseIntent;
                String p = intent.getComponent().getPackageName();
                for (int ra2 = ra+1; ra2 < na; ra2++) {
                    Intent intent2 = recentTasks.get(ra2).baseIntent;
                    String p2 = intent2.getComponent().getPackageName();
                    if(p2.equals(p)){
                        recentTasks.remove(ra2);
                        na = (recentTasks != null) ? recentTasks.size() : 0;
                        ra2--;
                    }
                }
            }
        }
        //先頭タスクのパッケージ名（未使用）
        final String homePackage = recentTasks.size() > 0 ? recentTasks.get(0).baseIntent.getComponent().getPackageName() : "";

        // The adapter reads recentTasks directly, so it must be created only after the list is
        // final.
        RecentTasksAdapter adapter = new RecentTasksAdapter(this);
        gridView.setAdapter( adapter );
    }

    /**
     * Always uses LinearLayout.LayoutParams, whatever the parent view type.
     */
    private static void applyFixedSize(View view, int width, int height) {
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    /**
     * Called from onCreateDialog for id 1. It sizes the cells, builds the grid, loads the tasks
     * and wraps the grid in an AlertDialog with a custom title and close button.
     */
    Dialog createDialog() {
        packageManager = getPackageManager();

        RecentTasksAdapter adapter = new RecentTasksAdapter(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Must run before the grid draws, because getView reads displayMetrics.scaledDensity.
        display.getMetrics(displayMetrics);
        int columns = 0;
        int width = displayMetrics.widthPixels;

        // iconSize * 1.85
        Resources resources = getResources();

        // The cell is 1.85 times the system app icon size. Example: a 144 px icon gives 266 px
        // cells; on a 1080 px wide screen, 1080/266 gives 4 columns.
        itemWidth = (int)(resources.getDimension(android.R.dimen.app_icon_size) * 1.85);
        itemHeight = (int)(resources.getDimension(android.R.dimen.app_icon_size) * 1.85);

        columns = width / Math.min(itemWidth, itemHeight);
        // Never fewer than 4 columns. Example: at 720 px wide, 720/266 is 2, so the cells become
        // 720/4 = 180 px square and the grid uses 4 columns.
        if(columns < 4) {
            itemWidth = width / 4;
            itemHeight = itemWidth;
            columns = 4;
        }

        // setItemHeight has to happen before measuring, or the five-row cap is computed from 0.
        gridView = new HeightLimitedGridView(context);
        ((HeightLimitedGridView) gridView).setItemHeight(itemHeight);
        gridView.setNumColumns(columns);
        // Spacing and padding are raw pixels and do not scale with density.
        gridView.setVerticalSpacing(30);
        gridView.setHorizontalSpacing(10);
        gridView.setGravity(Gravity.CENTER);
        gridView.setPadding(10, 50, 10, 10);
        gridView.setBackgroundColor(Color.DKGRAY);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        applyFixedSize(gridView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Must come after gridView exists, since loadRecentTasks sets the adapter on it.
        loadRecentTasks();
        builder.setView(gridView);
        builder.setInverseBackgroundForced(true);
        AlertDialog dialog = builder.create();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog attaches it as its title.
        View titleView = inflater.inflate(R.layout.add_dialog_custom_title, null);
        dialog.setCustomTitle(titleView);

        //タイトルの設定
        TextView mTitleText = (TextView)titleView.findViewById(R.id.custom_dialog_title_textview);
        mTitleText.setText(R.string.app_name_current_tasks);
        //説明
        TextView mExplanationText = (TextView)titleView.findViewById(R.id.custom_dialog_explanation_textview);
        mExplanationText.setText(R.string.lock_top_action_app_current_tasks_explanation);

        //close button
        ImageView mCloseButton = (ImageView)titleView.findViewById(R.id.custom_dialog_title_button_imageview);
        mCloseButton.setImageResource(R.drawable.ic_hide_white);
        // The close button behaves like cancelling: dismiss, then end the activity.
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialogSafely();
                finish();
            }
        });

        dialog.setOnCancelListener(cancelListener);
        dialog.setOnDismissListener(dismissListener);
        // With this set, an outside touch cancels the dialog and cancelListener finishes the
        // activity.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface arg0) {
            }
        });

        return dialog;
    }

    /**
     * Cached per recycled cell so that getView skips findViewById on reuse.
     */
    static class ViewHolder {
        TextView labelView;
        ImageView iconView;
    }


    /**
     * Inner class so it can read the activity's recentTasks, packageManager and displayMetrics.
     * The count and items come straight from recentTasks.
     */
    public class RecentTasksAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private Context context;

        public RecentTasksAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return recentTasks.size();
        }

        @Override
        public Object getItem(int position) {
            return recentTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // A new cell is inflated and tagged with its holder; a recycled cell gives back the
            // holder stored earlier.
            if(view == null){
                view = inflater.inflate(R.layout.add_list_itemview, parent, false);
                holder = new ViewHolder();
                holder.labelView = (TextView)view.findViewById(R.id.add_list_text);
                holder.iconView = (ImageView)view.findViewById(R.id.add_list_imageview);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Caps the icon at 50 scaled pixels per side, for example 150 px when scaledDensity is
            // 3; FIT_XY stretches the image to the view bounds.
            int fixIconSize = (int) (50 * displayMetrics.scaledDensity);
            holder.iconView.setAdjustViewBounds(true);
            holder.iconView.setMaxWidth(fixIconSize);
            holder.iconView.setMaxHeight(fixIconSize);
            holder.iconView.setScaleType(ImageView.ScaleType.FIT_XY);

            Drawable icon = null;
            ApplicationInfo appInfo = null;
            RecentTaskInfo recentInfo = recentTasks.get(position);
            Intent intent = recentInfo.baseIntent;
            String pkgname = intent.getComponent().getPackageName();

            // If the package lookup fails, appInfo stays null, the label is cleared and the cell
            // gets no icon.
            if(pkgname != null){
                try {
                    appInfo = packageManager.getApplicationInfo(pkgname, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if(appInfo != null) {
                // On API 26 and later, an adaptive icon's background and foreground are drawn
                // together into an ARGB bitmap of their intrinsic size. That bitmap goes through
                // BitmapUtils.cropToCircle, whose result is shown, and the intermediate bitmap is
                // then recycled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && appInfo.packageName != null) {
                    try {
                        icon = packageManager.getApplicationIcon(appInfo.packageName);
                        if (icon instanceof AdaptiveIconDrawable) {
                            // AdaptiveIconの背景と前景を合成
                            Drawable bg = ((AdaptiveIconDrawable) icon).getBackground();
                            Drawable fg = ((AdaptiveIconDrawable) icon).getForeground();

                            LayerDrawable ld = new LayerDrawable(new Drawable[]{bg, fg});
                            Bitmap bitmap = Bitmap.createBitmap(ld.getIntrinsicWidth(), ld.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            ld.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            ld.draw(canvas);
                            Bitmap c = BitmapUtils.cropToCircle(bitmap);
                            bitmap.recycle();
                            icon = new BitmapDrawable(CurrentTasksListDialogActivity.this.context.getResources(), c);
                        }
                    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
                    }
                } else {
                    if (appInfo != null) {
                        icon = appInfo.loadIcon(packageManager);
                    }
                }
                String label = appInfo.loadLabel(packageManager).toString();
                holder.labelView.setText(label);

                // Non-running tasks are dimmed to alpha 50 of 255, about 20%, with a gray label.
                // Both branches set the text color because a recycled cell would otherwise keep
                // its previous color.
                int alpha = 255;
                if(recentInfo.id == -1){
                    alpha = 50;
                    holder.labelView.setTextColor(Color.GRAY);
                } else
                    holder.labelView.setTextColor(Color.WHITE);
                icon.setAlpha(alpha);
            } else
                holder.labelView.setText(null);


            // Set even when null, so a recycled cell does not show a stale icon.
            holder.iconView.setImageDrawable(icon);
            return view;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is the activity itself; createDialog passes it to the grid and the inflater.
        context = this;

        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must exist before createDialog passes it to getMetrics.
        displayMetrics = new DisplayMetrics();

        Intent intent = getIntent();

        // The reflection chain fetches the "statusbar" binder from ServiceManager. It loads the
        // class named by the binder's interface descriptor, turns the binder into a proxy through
        // asInterface on that class's first nested class, then invokes toggleRecentApps. On
        // success the activity ends without a grid. On any caught failure it continues, and
        // onResume shows the grid instead.
        if(intent != null && intent.getBooleanExtra("isDefaultRecentApps", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // システムの「最近使ったアプリ」画面をステータスバーサービス経由で表示する
            try {
                Class serviceManagerClass = Class
                        .forName("android.os.ServiceManager");
                Method getServiceMethod = serviceManagerClass.getMethod(
                        "getService", String.class);
                final IBinder retbinder = (IBinder) getServiceMethod.invoke(
                        serviceManagerClass, "statusbar");
                Class statusBarClass = Class.forName(retbinder
                        .getInterfaceDescriptor());
                Object statusBarObject = statusBarClass.getClasses()[0]
                        .getMethod("asInterface", IBinder.class).invoke(null,
                        new Object[] { retbinder });
                Method clearAllMethod = statusBarClass.getMethod("toggleRecentApps");
                clearAllMethod.setAccessible(true);
                clearAllMethod.invoke(statusBarObject);
                finish();
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Only id 1 is handled. A managed dialog is built on the first showDialog(1) and reused
        // afterwards, so the task list is loaded once per activity instance.
        switch(id) {
            case 1:
                dialog = createDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Chooses the intent in this order: the package's launch intent, unless it resolves to the
        // system chooser ResolverActivity; else an explicit launcher intent for origActivity; else
        // the task's baseIntent.
        RecentTaskInfo recentInfo = recentTasks.get(position);
        Intent intent = recentInfo.baseIntent;
        if (recentInfo.origActivity != null) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(recentInfo.origActivity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        String p = intent.getComponent().getPackageName();

        PackageManager pm = getPackageManager();
        Intent in = pm.getLaunchIntentForPackage(p);
        if(in != null){
            ComponentName componentName = in.getComponent();
            if(componentName != null &&
                    !componentName.getClassName().equals("com.android.internal.app.ResolverActivity")
                    ){
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(componentName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // A failed launch only produces a toast, and the activity finishes in every case.
        String toastmsg = null;
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toastmsg = "ActivityNotFound";
        } catch (SecurityException e) {
            toastmsg = "SecurityException";
        }
        if(toastmsg != null)
            Toast.makeText(this, toastmsg, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Order must match the switch indices in onItemLongClick: 0 force stop, 1 app info, 2
     * uninstall, 3 market page.
     */
    final int[] actionLabelIds = {
            R.string.lock_top_action_app_longpress_force_to_stop,
            R.string.lock_top_action_app_longpress_application_info,
            R.string.lock_top_action_app_longpress_uninstall,
            R.string.lock_top_action_app_longpress_market_page,
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        // Shows a list of package actions titled with the base activity's label, or the unknown
        // string if the lookup fails. It returns true so the long press does not also fire
        // onItemClick.
        RecentTaskInfo recentInfo = recentTasks.get(position);
        Intent intent = recentInfo.baseIntent;

        final PackageManager pm = getPackageManager();
        ComponentName cn = intent.getComponent();
        String label = null;
        String packageName;
        // If the base intent has no component, no list is shown, but the press is still consumed.
        if (cn != null) {
            ActivityInfo ai = null;
            try {
                ai = pm.getActivityInfo(cn, 0);
            } catch (PackageManager.NameNotFoundException nnfe) {
            }

            packageName = cn.getPackageName();
            label = ai == null ? getString(R.string.unknown) : ai.loadLabel(pm).toString();
            final String actionLabels[] = new String[actionLabelIds.length];
            for (int i = 0; i < actionLabelIds.length; i++) {
                actionLabels[i] = getResources().getString(actionLabelIds[i]);
            }
            final String dialogTitle = label;
            final String dialogPackageName = packageName;

            new AlertDialog.Builder(this).setTitle(dialogTitle).setItems(actionLabels,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 0: force stop, 1: information, 2: uninstall, 3: market
                            Intent intent;
                            switch (which) {
                                // Cases 0 and 1 build the same intent, which opens the app-details
                                // settings screen for the package.
                                case 0:
                                case 1:
                                    intent = new Intent();
                                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    intent.setData(Uri.fromParts("package", dialogPackageName, null));
                                    break;
                                case 2:
                                    Uri packageURI = Uri.fromParts("package", dialogPackageName, null);
                                    intent = new Intent(Intent.ACTION_DELETE, packageURI);
                                    break;
                                case 3:
                                    // If no app handles the market scheme, the catch below shows a
                                    // toast instead.
                                    Uri uri = Uri.parse("market://details?id=" + dialogPackageName);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    break;
                                default:
                                    return;
                            }
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(CurrentTasksListDialogActivity.this, "ActivityNotFound", Toast.LENGTH_SHORT).show();
                            }
                            // Any chosen action ends the activity; dismissing the action list
                            // without a choice leaves the grid open.
                            finish();
                        }
                    }).show();
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a hint to the runtime; collection is not guaranteed.
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //言語の変更をリアルタイムに更新する。
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Runs before showDialog, so strings loaded when the dialog is first built use the English
        // configuration.
        if(prefs.getBoolean("change_to_english", false)){
            Locale locale = Locale.ENGLISH; // 変えたい言語
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // Called on every resume. The first call builds the dialog through onCreateDialog; later
        // calls show the cached one.
        showDialog(1);
    }

    // GridViewの高さを制限するため
    public class HeightLimitedGridView extends GridView {
        /**
         * Stays 0 until setItemHeight; at 0, any positive offered height is cut to 0.
         */
        int itemHeight = 0;

        public HeightLimitedGridView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the height at five item rows and keeps the parent's mode. Example: with
            // itemHeight 266, the limit is 1330, so an offer of 2000 becomes 1330 and an offer of
            // 1000 is left unchanged.
            int thisHeight = MeasureSpec.getSize(heightMeasureSpec);
            // アイテム5行分までに制限
            int limitHeight = itemHeight * 5;
            if (thisHeight > limitHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(limitHeight, MeasureSpec.getMode(heightMeasureSpec));
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public void setItemHeight(int height) {
            itemHeight = height;
        }
    }
}
