/*
 * Handles a long press on one registered-app row by building a confirmation dialog on the host
 * activity. The package's label and icon are looked up fresh on each press. Yes hands this
 * listener, which carries the activity and the entry, to DeleteClickListener. Cancel only closes
 * the dialog.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lansator.unitylock.R;

/**
 * Shows a confirmation dialog for removing one registered app. The title falls back to "Unknown"
 * when the package is not installed. The icon is shown only when it is a BitmapDrawable.
 */
class AppLongClickListener implements View.OnLongClickListener {

    final AppLockListRegistrationActivity activity;
    /**
     * The entry captured when the row was built. Only its packageName is read here.
     */
    final AppLockListRegistrationActivity.RegisteredApp app;

    AppLongClickListener(AppLockListRegistrationActivity context, AppLockListRegistrationActivity.RegisteredApp registeredApp) {
        activity = context;
        app = registeredApp;
    }

    @Override
    public boolean onLongClick(View v) {
        // ロングクリックで削除のダイアログを出す。
        // 対象アプリのアイコン取得
        PackageManager pm = activity.getPackageManager();
        // Both the label and the icon keep these defaults if PackageManager is null or the lookup
        // throws.
        String label = "Unknown";
        Drawable iconImg = null;
        if ( pm != null ) {
            ApplicationInfo appInfo = null;
            try {
                appInfo = pm.getApplicationInfo(app.packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ;
            }
            if ( appInfo != null ) label = appInfo.loadLabel(pm).toString();
            try {
                iconImg = pm.getApplicationIcon(app.packageName);
            } catch (PackageManager.NameNotFoundException ex) {
                ;
            }
        }
        // The cast cannot fail. A BitmapDrawable input comes back either as a new BitmapDrawable
        // or, if scaling fails, as itself.
        BitmapDrawable icon = iconImg != null && iconImg instanceof BitmapDrawable ? (BitmapDrawable)activity.scaleIconToBitmap(iconImg) : null;
        new AlertDialog.Builder(activity.hostActivity)
                .setTitle(label)
                .setIcon(icon)
                .setMessage(R.string.app_lock_app_list_delete_application)
                .setPositiveButton(activity.getString(R.string.yes), new DeleteClickListener(this))
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // The handler is empty because an AlertDialog button dismisses the dialog by
                    // itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ;
                    }
                })
                .create()
                .show();

        // Consumes the long press, so the row's click does not also run.
        return true;
    }
}
