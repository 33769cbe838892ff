/*
 * Replaces the inherited item tap with a launch: the tapped item's intent is started and the
 * activity always finishes, so tapping an item with no intent only closes the grid.
 */
package com.lansator.unitylock.settings.topaction;

import android.view.View;
import android.widget.AdapterView;

/**
 * The app launcher that ShortCutDialogActivity offers as the first top action: the same grid of
 * launcher apps as ApplicationDialogActivity, but a tap starts the app and the activity finishes.
 */
public class AppLauncherDialogActivity extends ApplicationDialogActivity {
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		AppItem item = (AppItem) parent.getItemAtPosition(position);
		if (item != null && item.intent != null) {
			startActivity(item.intent);
		}
		finish();
	}
}
