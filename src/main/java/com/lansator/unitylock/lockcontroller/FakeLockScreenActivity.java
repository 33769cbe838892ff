/*
 * Shows a dimmed, transparent screen with a decoy dialog on it. A plain tap on OK sends the user
 * home, while a long press starts the lock for the package passed in the 'target_pkg_name' extra.
 * onResume applies the locale and calls showDialog(1), and onCreateDialog builds that dialog once.
 * The tap handler, the dismiss listener and onPause all start the HOME intent unless
 * longPressConfirmed is set. The long-press handler sets that flag, then posts the lock start, the
 * background lock refresh and the 'app_lock_counter' increment.
 */
package com.lansator.unitylock.lockcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;

import java.util.Locale;

/**
 * 偽のダイアログを表示し、OKボタンの長押しで対象アプリのロックを開始するアクティビティ.
 */
public class FakeLockScreenActivity extends Activity {
    private Context context;
    private LinearLayout rootLayout;
    /**
     * Set only by the long-press handler; while it is false, dismissing the dialog or pausing this
     * activity sends the user to the home screen.
     */
    private boolean longPressConfirmed = false;

    /**
     * Stays empty when the intent has no extras; if there are extras but no 'target_pkg_name' key,
     * getString returns null and that null goes to LockLayer.
     */
    private String targetPackage="";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so the transparent style applies when the window
        // is created.
        setTheme(R.style.Theme_Transparent);
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which follows below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;

        rootLayout = new LinearLayout(context);
        // Alpha 190 of 255 covers the screen underneath at about 75% opacity, leaving it faintly
        // visible.
        rootLayout.setBackgroundColor(Color
                .argb(190, 31, 31, 31));

        rootLayout.setOrientation(LinearLayout.VERTICAL);

        setContentView(rootLayout);

        longPressConfirmed = false;

        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            targetPackage = extras.getString("target_pkg_name");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 1, the id onResume passes to showDialog, builds a dialog; any other id gets
        // null.
        if ( id == 1 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View alertView = LayoutInflater.from(context).inflate(
                    R.layout.fake_dialog, null);
            final Button okButton = (Button)alertView.findViewById(R.id.fake_ok);

            final AlertDialog dialog;
            dialog = builder.create();
            dialog.setTitle(R.string.fake_dlg_title);
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.setView(alertView);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialog.dismiss();
                    longPressConfirmed = false;
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addCategory(Intent.CATEGORY_HOME);

                    // Sends MainService the reset action before going home; from API 26 (O)
                    // onward, a background start must use startForegroundService.
                    Intent resetCurrentTopTask = new Intent(context, MainService.class);
                    resetCurrentTopTask.setAction("com.lansator.unitylock.lockcontroller.MainService.applock_reset_current_top_pkg");

                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
                        context.startService(resetCurrentTopTask);
                    } else {
                        context.startForegroundService(resetCurrentTopTask);
                    }

                    context.startActivity(intent);
                    finish();
                }

            });

            okButton.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View view) {
                    dialog.dismiss();
                    // Set before finish(), so onPause and the dismiss listener skip their home
                    // redirect on this exit.
                    longPressConfirmed = true;
                    // Posting defers the lock work to a later pass of the main thread's queue,
                    // after this long-press event has been handled.
                    new Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            LockLayer.getInstance().startLock(getApplicationContext(),
                                    targetPackage);

                            // バックグランドのAppLockActivityを起動・更新
                            BackGroundAppLockActivity.startLock(getApplicationContext());
                            BackGroundAppLockActivity.refreshLock();

                            SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
                            // ロックカウンタをインクリメントして保存する
                            int app_lock_counter = pref.getInt("app_lock_counter", 0);
                            app_lock_counter++;
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putInt("app_lock_counter", app_lock_counter);
                            edit.commit();
                        }

                    });
                    finish();
                    return false;
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Covers exits that bypass the OK button, such as back, which cancels and so
                    // dismisses the dialog.
                    if (!longPressConfirmed) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        context.startActivity(intent);
                    }
                    finish();
                }
            });

            return dialog;
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Anything that takes this activity off screen without a confirmed long press, including
        // its own finish() after a tap, sends the user home.
        if (!longPressConfirmed) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context c = getApplicationContext();
        SharedPreferences pref = AppConfig.getPrefs(c);
        // Applied before showDialog, so on the first call onCreateDialog inflates the dialog with
        // English strings.
        if(pref.getBoolean("change_to_english", false)){
            Locale locale = Locale.ENGLISH;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

         showDialog(1);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through HOME or recents ends this activity instead of leaving it paused in the
        // background.
        super.onUserLeaveHint();
        finish();
    }

}
