/*
 * Handles the confirm button of the delete dialog: removes the long-pressed entry from the
 * activity's list, saves it, then reloads and redraws the rows.
 */
package com.lansator.unitylock.settings;

import android.content.DialogInterface;

class DeleteClickListener implements DialogInterface.OnClickListener {

    final AppLongClickListener longClickListener;

    DeleteClickListener(AppLongClickListener listener) {
        longClickListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This works as an index because loadRegisteredApps renumbers every position after
        // sorting.
        int position = longClickListener.app.position;
        if (longClickListener.activity.registeredApps != null) {
            longClickListener.activity.registeredApps.remove(position);
            longClickListener.activity.saveRegisteredApps();
            if (longClickListener.activity.appListLayout != null) {
                longClickListener.activity.appListLayout.removeAllViews();
                longClickListener.activity.loadRegisteredApps();
                longClickListener.activity.refreshAppRows();
            }
        }
    }
}
