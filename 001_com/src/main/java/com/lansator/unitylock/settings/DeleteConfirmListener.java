package com.lansator.unitylock.settings;

import android.content.DialogInterface;
import android.view.View;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
	ItemLongClickListener itemLongClickListener = null;
	DeleteConfirmListener(ItemLongClickListener itemLongClickListener){
		this.itemLongClickListener = itemLongClickListener;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 登録を消す
		int index = itemLongClickListener.entry.index;
		if(itemLongClickListener.activity.registeredApps != null) {
			itemLongClickListener.activity.registeredApps.remove(index);
			itemLongClickListener.activity.saveRegisteredApps();
			// 画面更新
			if (itemLongClickListener.activity.appListLayout != null) {
				itemLongClickListener.activity.appListLayout.removeAllViews();
				// The rows are reloaded and rebuilt from the saved string so the remaining entries
				// are renumbered from 0.
				itemLongClickListener.activity.loadRegisteredApps();
				itemLongClickListener.activity.refreshRegisteredRows();
			}
		}
		// 登録アプリ数制限を満たしたらUIを消す
		itemLongClickListener.activity.addButton.setVisibility(itemLongClickListener.activity.getRegisteredCount() < 6 ? View.VISIBLE : View.INVISIBLE);
	}

}
