/*
 * Opens a confirmation dialog when a registered app's row is long-pressed, titled with the app's
 * label and icon from PackageManager, falling back to "Unknown" and no icon when the package is
 * not found. Pressing "yes" hands this listener, with its activity and entry, to
 * DeleteConfirmListener, which deletes the entry.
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

class ItemLongClickListener implements View.OnLongClickListener{
	KidsLockListRegistrationActivity activity = null;
	KidsLockListRegistrationActivity.RegisteredApp entry = null;
	ItemLongClickListener(KidsLockListRegistrationActivity activity, KidsLockListRegistrationActivity.RegisteredApp entry){
		this.activity = activity;
		this.entry = entry;
	}
	public boolean onLongClick (View v){
		PackageManager packageManager = activity.getPackageManager();
		String label = "Unknown";
		Drawable icon = null;

		if(packageManager != null) {
			ApplicationInfo applicationInfo = null;
			try {
				// A missing package leaves applicationInfo null and the label stays "Unknown".
				applicationInfo = packageManager.getApplicationInfo(entry.packageName, 0);
			} catch (final PackageManager.NameNotFoundException e) {
			}

			if(applicationInfo != null) {
				label = applicationInfo.loadLabel(packageManager).toString();
			}

			try {
				icon = packageManager.getApplicationIcon(entry.packageName);
			} catch (final PackageManager.NameNotFoundException e) {
			}
		}

		// The cast holds because scaleIcon returns either a new BitmapDrawable or the input, which
		// is already checked to be a BitmapDrawable.
		BitmapDrawable bitmapDrawable = (icon != null && icon instanceof BitmapDrawable) ? (BitmapDrawable)activity.scaleIcon(icon) : null;

		new AlertDialog.Builder(activity.hostActivity)
		.setTitle(label)
		.setIcon(bitmapDrawable)
		.setMessage(R.string.app_lock_app_list_delete_application)
		.setPositiveButton(activity.getString(R.string.yes), new DeleteConfirmListener( this ) )
		.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) { }
		}
		).create().show();
		// Returning true consumes the long press, so the row's click handler does not also toggle
		// the checkbox.
		return true;
	}

}
