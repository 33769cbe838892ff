/*
 * A preference row for a memo shown on the lock screen. The row has a checkbox, a text view with
 * the memo, and an edit button. onCreateView inflates a custom layout, and each onBindView reads
 * "lock_memo" and "lock_memo_enabled" from AppConfig's preferences into those views. The checkbox
 * saves the enabled flag and enables or disables the edit button. The edit button opens a dialog
 * whose OK button saves the new memo text.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lansator.unitylock.R;

public class MemoPreference extends Preference {
	private LayoutInflater inflater;
	private View rootView;
	private TextView memoView;
	private Button editButton;
	private CheckBox checkBox;
	/**
	 * The constructor's context, used to build the edit dialog.
	 */
	private Context context;

	public MemoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private void bindViews(View view) {
		final SharedPreferences prefs = AppConfig.getPrefs(getContext());
		String memo = prefs.getString("lock_memo", "");
		boolean memo_enabled = prefs.getBoolean("lock_memo_enabled", false);
	
		checkBox = (CheckBox) view.findViewById(R.id.show_memo_on_lockscreen_checkbox);
		editButton = (Button) view.findViewById(R.id.button_edit_memo);
		memoView = (TextView) view.findViewById(R.id.textview_memo);
		
		// The stored state is restored before this bind's listener is attached, so setting it does
		// not trigger a save.
		checkBox.setChecked(memo_enabled);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				// commit stores the flag synchronously on every toggle.
				editor.putBoolean("lock_memo_enabled", isChecked);
				editor.commit();

				// The edit button follows the checkbox, so the memo can only be edited while it is
				// enabled.
				editButton.setEnabled(isChecked);

				// change text color
				memoView.setLinkTextColor(isChecked ? Color.BLACK : Color.GRAY);
			}
		});
		
		editButton.setEnabled(memo_enabled);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(context);
			}
		});

		memoView.setText(memo);

		// change text color
		memoView.setLinkTextColor(memo_enabled ? Color.BLACK : Color.GRAY);
	}

	private void showEditDialog(final Context context) {
		final EditText editText = new EditText(context);
		// The dialog starts from the text currently shown in the row, not from a fresh read of the
		// preferences.
		editText.setText(memoView.getText());
		InputFilter[] filterArray = new InputFilter[1];
		// Typing or pasting stops at 100 characters, so a saved memo is never longer than that.
		filterArray[0] = new InputFilter.LengthFilter(100);
        editText.setFilters(filterArray);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the OK button is wired, so closing the dialog any other way keeps both the
				// row and the stored memo as they were.
				memoView.setText(editText.getText().toString());
				SharedPreferences prefs = AppConfig.getPrefs(getContext());
				String memo = memoView.getText().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("lock_memo", memo);
				editor.commit();
			}
		};
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.lock_settings_show_memo_edit_memo))
				.setView(editText)
				.setPositiveButton(context.getString(R.string.ok), dialogClickListener)
				.create();

		// for show keyboard automatically
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {   
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (focused){
					// Once the editor gains focus, the dialog window is asked to keep the soft
					// keyboard visible.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
				}
			}
		}); 
		
		dialog.show();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		bindViews(view);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// A fresh layout is inflated each time the framework asks for a view; it is returned to
		// the framework without being attached to the parent.
		rootView = inflater.inflate(R.layout.preference_lock_memo, null, false);
		return rootView;
	}

}
