/*
 * Handles a long press on a widget row by showing a delete confirmation titled with the widget's
 * label and scaled icon, or "Unknown" with no icon when the id has no provider info. Yes hands
 * this listener to DeleteConfirmListener, which can reach the activity and entry through its
 * fields; Cancel only closes the dialog.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.appwidget.AppWidgetProviderInfo;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lansator.unitylock.R;

class WidgetLongClickListener implements View.OnLongClickListener {
	final WidgetListRegistrationActivity activity;
	final WidgetListRegistrationActivity.WidgetEntry entry;
	WidgetLongClickListener(WidgetListRegistrationActivity activity,final WidgetListRegistrationActivity.WidgetEntry entry) {
		this.activity = activity;
		this.entry = entry;
	}
	@Override
	public boolean onLongClick(View v) {
		AppWidgetProviderInfo appWidget = activity.appWidgetManager.getAppWidgetInfo(entry.widgetId);
		CharSequence label = "Unknown";
		BitmapDrawable iconBitmapDrawable = null;
		if (appWidget != null) {
			label = appWidget.label;
			Drawable drawable = activity.getPackageManager().getDrawable(appWidget.provider.getPackageName(),appWidget.icon, null);
			// Only BitmapDrawable icons are scaled through the activity's scaleIcon; any other
			// kind leaves the dialog without an icon.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				iconBitmapDrawable = (BitmapDrawable) activity.scaleIcon(drawable);
			}
		}
		// activity.activity is the same activity instance, used as the dialog's context.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity.activity)
			    .setTitle(label).setIcon(iconBitmapDrawable)
			    .setMessage(R.string.widget_list_delete_widget)
				.setPositiveButton(activity.getString(R.string.yes), new DeleteConfirmListener(this))
				.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
					}
				});
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
		// Consumes the long press, so the row's click does not also run.
		return true;
	}
}
