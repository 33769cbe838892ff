/*
 * Forwards the user to another launcher, or starts the screen lock instead. onCreate hands off to
 * the lock at most once per process, when both the 'service_start' and 'screen_lock_start'
 * preferences are set, the static homeRedirectPending is still true and MainService.running is
 * false. Otherwise onResume launches the launcher saved under 'lock_semi_default_home'. When no
 * launcher is saved, or the saved one can no longer be started, showHomeChooser lists the other
 * HOME activities, saves the one the user picks under that key and launches it. chooserShowing
 * stops onResume from opening a second chooser while one is already open.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BootHomeActivity extends Activity {

    /**
     * Flattened component names of the listed launchers, appended by showHomeChooser; onClick
     * reads them by the chooser's item position.
     */
    private List<String> homeComponents = new ArrayList<String>();

    /**
     * Static, so it survives this activity being finished and created again in the same process;
     * once onCreate clears it, later launches skip the lock hand-off.
     */
    static boolean homeRedirectPending = true;
    private Context appContext;
    private PackageManager packageManager;
    /**
     * True from builder.show() until an item is picked or the dialog is cancelled; onResume checks
     * it before opening the chooser.
     */
    private boolean chooserShowing = false;

    public void showHomeChooser() {
        List<ResolveInfo> homeList;
        List<String> homeName = new ArrayList<String>();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Every activity that handles MAIN with CATEGORY_HOME, including this app's own, which the
        // loop skips so the chooser never offers to forward to itself.
        homeList = packageManager.queryIntentActivities(intent, 0);

        if ( homeList != null ) {
            Iterator<ResolveInfo> ite = homeList.iterator();

            if ( ite != null ){
                while(ite.hasNext()){
                    ResolveInfo info = ite.next();

                    if ( info.activityInfo.packageName.equals(getPackageName())) {
                        continue;
                    }

                    try {
                        // If the package cannot be found, the exception skips this entry before
                        // either list is appended, since the component string is only added after
                        // this lookup succeeds.
                        ApplicationInfo ai = packageManager.getApplicationInfo(info.activityInfo.packageName,0);

                        // Flattened as package/class, e.g. com.a/com.a.Home becomes the short form
                        // com.a/.Home, which unflattenFromString reads back.
                        ComponentName cole = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                        homeComponents.add(cole.flattenToString());
                        homeName.add((String)packageManager.getApplicationLabel(ai));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                CharSequence[] cs = homeName.toArray(new CharSequence[homeName.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.set_semi_default_home));
                // Cancelling closes this activity without saving a choice.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        chooserShowing = false;
                    }
                });
                builder.setItems(cs, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences pref = AppConfig.getPrefs(appContext);
                        SharedPreferences.Editor edit = pref.edit();
                        // Saved before launching, so later onResume calls skip the chooser and go
                        // straight to this launcher.
                        edit.putString("lock_semi_default_home", homeComponents.get(which));
                        edit.commit();
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.setComponent(ComponentName.unflattenFromString(homeComponents.get(which)));
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LockLogger.logWithCaller(Log.ERROR,"LActivityNotFoundException!");
                        }
                        // Turns off the transition animation so the hand-off to the launcher is
                        // not animated.
                        overridePendingTransition(0, 0);
                        dialog.dismiss();
                        chooserShowing = false;
                    }
                });
                builder.show();
                chooserShowing = true;
            }
        }
    }

    /**
     * Starts the lock through LockController, then starts and refreshes the background lock
     * activity, and finally marks LockController as needing a refresh; each call gets the
     * application context.
     */
    public void startScreenLock(){
        LockController.getInstance().startLock(appContext);
        // バックグランドのScreenLockActivityを起動・更新
        BackGroundScreenLockActivity.startLock(appContext);
        BackGroundScreenLockActivity.refreshLock();
        LockController.getInstance().setNeedRefresh(true);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LockLogger.logWithCaller(Log.ERROR,"BootHomeActivity onCreate");
        Context context = getApplicationContext();
        SharedPreferences pref = AppConfig.getPrefs(context);
        // Forces English resources when 'change_to_english' is set, before any string such as the
        // chooser title is read.
        if (pref.getBoolean("change_to_english", false)) {
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        appContext = getApplicationContext();
        packageManager = getPackageManager();

        if ( pref.getBoolean("service_start", false )) {
            if ( pref.getBoolean("screen_lock_start", false)) {
                // 2回以上Homeが起動されるのを防ぐ
                if ( homeRedirectPending && !MainService.running ) {
                    startScreenLock();
                    homeRedirectPending = false;
                    // Calling finish() inside onCreate makes the system skip onResume, so the
                    // launcher redirect does not run on this launch.
                    finish();
                    return;
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = AppConfig.getPrefs(appContext);
        // The empty default means nothing is saved yet, which leads to the chooser branch.
        String semi_default_home = pref.getString("lock_semi_default_home", "");
        if ( semi_default_home != null && !semi_default_home.equals("")) {
            // 保存されているものがあれば、そのホームを起動する
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(ComponentName.unflattenFromString(semi_default_home));
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LockLogger.logWithCaller(Log.ERROR, "LActivityNotFoundException!");
                // The saved launcher can no longer be started, for example after it was
                // uninstalled, so the key is removed and the chooser is offered in its place.
                pref.edit().remove("lock_semi_default_home").commit();
                if ( !chooserShowing ) {
                    showHomeChooser();
                }
            }
            overridePendingTransition(0, 0);

        } else {
            // 必要に応じてChooserを表示する
            if ( !chooserShowing ) {
                showHomeChooser();
            }
        }
    }
}
