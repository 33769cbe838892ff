/*
 * Offers a single-choice dialog of bundled font files for the lock clock, with each row drawn in
 * its own typeface, and stores the tapped file's asset path under this preference's key.
 * onPrepareDialogBuilder builds the path list and preselects the stored entry. The inner adapter
 * draws its rows from that same list. onClick saves and closes. The list only exists once the
 * dialog has been prepared, so the adapter and onClick both depend on that step running first.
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

public class FontClockPreference extends DialogPreference implements
		DialogInterface.OnClickListener {
	/**
	 * Asset paths in display order; a row's position is its index here, both when it is drawn and
	 * when it is saved.
	 */
	private List<String> fontPaths;

	public FontClockPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = AppConfig.getPrefs(getContext());

		// Button clicks arrive here too with negative constants (the cancel button reports -2), so
		// only 0..size-1 counts as a row tap; anything else leaves the stored font as it was.
		if (which < 0 || which >= fontPaths.size()) {
			return;
		}

		String selectedFontPath = fontPaths.get(which);

		// save the choice as soon as it is clicked
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getKey(), selectedFontPath);
		editor.commit();
		dialog.dismiss();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		fontPaths = new ArrayList<String>();

		fontPaths.add("fonts/Clockopia.ttf");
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
		String value = prefs.getString(getKey(), "");

		// find index
		int selectedIndex = 0;
		for (int i = 0, size = fontPaths.size(); i < size; i++) {
			String fontpath = fontPaths.get(i);
			if (fontpath == null) {
				continue;
			}
			if (fontpath.equals(value)) {
				selectedIndex = i;
			}
		}

		ListAdapter adapter = new ClockFontAdapter();
		builder.setSingleChoiceItems(adapter, selectedIndex, this);

		// DialogPreference sets a positive button before calling this method; a null label removes
		// it, so tapping a row is the only way to save.
		builder.setPositiveButton(null, null);
	}

	public class ClockFontAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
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

				// The font is loaded from assets on every bind, because a recycled row may have
				// shown another font.
				Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
						fontPaths.get(position));
				ctv.setTypeface(tf);
				ctv.setText("12:34");
				SharedPreferences prefs = AppConfig.getPrefs(getContext());
				// The sample follows the clock size setting: (factor + 50) / 100 * 56 sp, so the
				// default 50 gives 56 sp and a factor of 0 gives 28 sp.
				int sizeFactor = prefs.getInt("lock_clock_text_size_factor", 50)
						+ 50;
				ctv.setTextSize(sizeFactor / 100.0F * 56.0F);
			}
			return convertView;
		}
	}

}
