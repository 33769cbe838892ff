package com.lansator.unitylock.settings;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

/**
 * Deletes the long-pressed entry at its stored position, saves, rebuilds the rows and updates the
 * add button against the limit of 5.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final WidgetLongClickListener longClickListener;
	DeleteConfirmListener(WidgetLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}
	@Override
	public void onClick(DialogInterface dialog,int whichButton) {
		int position = longClickListener.entry.position;	
		List<WidgetListRegistrationActivity.WidgetEntry> list = longClickListener.activity.widgetList;
		if (list != null) {
			// Removes by index. This relies on position matching the index, which holds because
			// rows are rebuilt after every change.
			longClickListener.activity.widgetList.remove(position);
			longClickListener.activity.saveWidgetList();
			if (longClickListener.activity.listLayout != null) {
				longClickListener.activity.listLayout.removeAllViews();
				longClickListener.activity.loadWidgetList();
				longClickListener.activity.showWidgetRows(false, -1, -1);
			}
		}
		longClickListener.activity.addButton.setVisibility(longClickListener.activity.getRegisteredWidgetCount()>=5?View.INVISIBLE:View.VISIBLE);	// 登録可能数を5に設定した
	}
	
}
