/*
 * Runs when "yes" is pressed in a delete-confirmation dialog and removes one entry from either the
 * kids-lock app list or the widget list, whichever listener built it. Only one listener field is
 * non-null, and the widget one is checked first. Each path removes the entry from the activity's
 * in-memory list by its stored position, saves the list, rebuilds the rows from storage and
 * updates the add button.
 */
package com.lansator.unitylock.settings;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

/**
 * Deletes the long-pressed row after confirmation: a kids-lock app (ItemLongClickListener, limit 6)
 * or a registered widget (WidgetLongClickListener, limit 5).
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener{
	ItemLongClickListener itemLongClickListener = null;
	WidgetLongClickListener longClickListener = null;
	DeleteConfirmListener(ItemLongClickListener itemLongClickListener){
		this.itemLongClickListener = itemLongClickListener;
	}
	DeleteConfirmListener(WidgetLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (longClickListener != null) {
			onWidgetClick();
			return;
		}
		// 登録を消す
		int index = itemLongClickListener.entry.index;
		if(itemLongClickListener.activity.registeredApps != null) {
			itemLongClickListener.activity.registeredApps.remove(index);
			itemLongClickListener.activity.saveRegisteredApps();
			// 画面更新
			if (itemLongClickListener.activity.appListLayout != null) {
				// Rows are cleared first because refreshRegisteredRows only appends rows.
				itemLongClickListener.activity.appListLayout.removeAllViews();
				itemLongClickListener.activity.loadRegisteredApps();
				itemLongClickListener.activity.refreshRegisteredRows();
			}
		}
		// 登録アプリ数制限を満たしたらUIを消す
		itemLongClickListener.activity.addButton.setVisibility(itemLongClickListener.activity.getRegisteredCount() < 6 ? View.VISIBLE : View.INVISIBLE);
	}

	private void onWidgetClick() {
		int position = longClickListener.entry.position;	
		List<WidgetListRegistrationActivity.WidgetEntry> list = longClickListener.activity.widgetList;
		if (list != null) {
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
