/*
 * Shows a settings row for an optional lock-screen memo and keeps its text and on/off flag in the
 * preferences from AppConfig.getPrefs under "app_lock_memo" and "app_lock_memo_enabled".
 * onCreateView inflates the row layout, and onBindView then loads both values into the views and
 * wires their listeners. The checkbox saves the flag and turns the edit button on or off. The edit
 * button opens a dialog whose OK button saves the new text.
 */
package com.lansator.unitylock.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

public class AppLockMemoPreference extends Preference {

	private LayoutInflater inflater;
	private Context context;
	private View rootView;

	public AppLockMemoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	private CheckBox memoCheckBox;
	private Button editButton;
	private TextView memoText;

	/**
	 * Runs on every bind, so each call reloads both values from the preferences and replaces the
	 * listeners. The views never hold state across binds.
	 */
	private void bindViews(View view) {
		final SharedPreferences prefs = AppConfig.getPrefs(getContext());
		String memo = prefs.getString("app_lock_memo", "");
		boolean enabled = prefs.getBoolean("app_lock_memo_enabled", false);
		memoCheckBox = (CheckBox) view.findViewById(R.id.show_memo_on_lockscreen_checkbox);
		editButton = (Button) view.findViewById(R.id.button_edit_memo);
		memoText = (TextView) view.findViewById(R.id.textview_memo);

		// メモに関する	
		memoCheckBox.setChecked(enabled);
		// commit() writes the flag to disk before returning. Unchecking disables the edit button
		// and sets the link colour to grey (0xFF888888) instead of black.
		memoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("app_lock_memo_enabled", isChecked);
				editor.commit();
				editButton.setEnabled(isChecked);
				memoText.setLinkTextColor(isChecked ? 0xFF000000 : 0xFF888888);
			}
		});
		editButton.setEnabled(enabled);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(context);
			}
		});
		memoText.setText(memo);
		memoText.setLinkTextColor(enabled ? 0xFF000000 : 0xFF888888);
	}

	/**
	 * The dialog's field starts from the text currently shown rather than from the preferences.
	 * After a bind, the two hold the same value.
	 */
	private void showEditDialog(Context context) {
		final EditText editText = new EditText(context);
		editText.setText(memoText.getText());
		// Input is capped at 100 characters, so the saved memo can never be longer than that.
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });

		final AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.lock_settings_show_memo_edit_memo)).setView(editText)
		.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The shown text is updated first and then read back, so the stored memo is always
				// exactly what the row displays.
				memoText.setText(editText.getText().toString());
				SharedPreferences prefs = AppConfig.getPrefs(getContext());
				String memo = memoText.getText().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("app_lock_memo", memo);
				editor.commit();
			}
		}).create();
		// When the field gains focus, the soft keyboard is forced open so the user can type
		// without tapping again.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if ( hasFocus ) {
					dialog.getWindow().setSoftInputMode( 
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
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
		// The layout is inflated with no parent. The Preference framework attaches the returned
		// view itself.
		rootView = inflater.inflate(R.layout.preference_lock_memo, null, false);
		return rootView;
	}
}
