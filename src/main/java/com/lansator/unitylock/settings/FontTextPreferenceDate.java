/*
 * Gives a dialog for picking the font of the lock screen date, listing bundled font files with a
 * sample string drawn in each, and stores the chosen asset path under this preference's key.
 * onPrepareDialogBuilder fills the path list and checks the saved entry. DateFontAdapter renders
 * its rows from that list by position. onClick saves a tapped row at once and dismisses the
 * dialog. Both the adapter and onClick need the list that preparing the dialog creates.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FontTextPreferenceDate extends DialogPreference implements DialogInterface.OnClickListener {
	/**
	 * Shared by the adapter and onClick; row position and list index are the same number.
	 */
	private List<String> fontPaths;

	public FontTextPreferenceDate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = AppConfig.getPrefs(getContext());
		// Negative values come from dialog buttons such as cancel (-2) and are ignored, so only a
		// real row changes the setting.
		if (which < 0 || which >= fontPaths.size()) {
			return;
		}
		String selectedFontPath = fontPaths.get(which);
		// save the choice as soon as it is clicked
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getKey(), selectedFontPath);
		// The write is synchronous, so the new path is stored before the dialog closes.
		editor.commit();
		dialog.dismiss();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		fontPaths = new ArrayList<String>();
		fontPaths.add("fonts/DroidSans.ttf");
		fontPaths.add("fonts/11.ttf");
		fontPaths.add("fonts/12.ttf");
		fontPaths.add("fonts/13.ttf");
		fontPaths.add("fonts/14.ttf");
		fontPaths.add("fonts/15.ttf");
		fontPaths.add("fonts/16.ttf");
		fontPaths.add("fonts/17.ttf");
		fontPaths.add("fonts/18.ttf");
		fontPaths.add("fonts/19.ttf");
		fontPaths.add("fonts/20.ttf");
		fontPaths.add("fonts/21.ttf");
		fontPaths.add("fonts/22.ttf");
		fontPaths.add("fonts/23.ttf");
		fontPaths.add("fonts/24.ttf");
		fontPaths.add("fonts/25.ttf");
		fontPaths.add("fonts/26.ttf");
		fontPaths.add("fonts/27.ttf");
		fontPaths.add("fonts/28.ttf");
		fontPaths.add("fonts/29.ttf");
		fontPaths.add("fonts/30.ttf");

		// get previous preference value
		SharedPreferences prefs = AppConfig.getPrefs(getContext());
		// With nothing stored, the default is the first list entry, so row 0 is checked; a saved
		// path found nowhere in the list also leaves row 0 checked.
		String value = prefs.getString(getKey(), "fonts/DroidSans.ttf");
		
		// find index
		int selectedIndex = 0;
		for (int i = 0, size = fontPaths.size(); i < size; i++) {
			String src = fontPaths.get(i);
			if (src == null) {
				continue;
			}

			if (src.equals(value)) {
				selectedIndex = i;
			}
		}

		ListAdapter adapter = new DateFontAdapter();
		builder.setSingleChoiceItems(adapter, selectedIndex, this);  // 選択肢あり
		// Clears the positive button that DialogPreference adds, leaving the row taps as the only
		// way to save.
		builder.setPositiveButton(null, null);
    }
	
	public class DateFontAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return fontPaths.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						android.R.layout.select_dialog_singlechoice, parent,
						false);
			}

			if (convertView != null) {
				CheckedTextView ctv = (CheckedTextView) convertView
						.findViewById(android.R.id.text1);
				// Each bind loads the typeface again, so a reused row never keeps the font of its
				// previous position.
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontPaths.get(position));
				ctv.setTypeface(tf);
				ctv.setText("0123ABCD");
				SharedPreferences prefs = AppConfig.getPrefs(getContext());
				// Sample size is the stored date factor plus 10, in sp: the default 5 gives 15 sp,
				// and 0 gives 10 sp.
				int sizeFactor = prefs.getInt("lock_text_size_factor_date", 5)
						+ 10;
				ctv.setTextSize(sizeFactor);
			}

			return convertView;
		}
	}

}
