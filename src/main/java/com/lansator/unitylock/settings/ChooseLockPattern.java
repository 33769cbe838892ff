/*
 * Walks the user through the UiStage steps: draw at least 4 cells (Introduction), press Continue
 * (FirstChoiceValid), draw the same cells again (NeedToConfirm), then press Confirm
 * (ChoiceConfirmed) to store the pattern and finish. Every transition goes through setStage, which
 * reads the header, button labels, button enabled flags and input flag from the stage constant.
 * The transitions are driven by patternListener and onClick. chosenPattern carries the first
 * drawing into the confirm step. When confirm_credentials is set, the existing pattern is checked
 * first under request code 55, and that result arrives in onActivityResult. uiStage and
 * chosenPattern survive recreation through onSaveInstanceState.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockscreen.LinearLayoutWithDefaultTouchRecepient;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPatternView.Cell;
import com.lansator.unitylock.patternlock.LockPatternView.DisplayMode;
import com.lansator.unitylock.patternlock.PatternLockUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Records a new pattern twice (choose, then confirm) and saves it through PatternLockGuard.
 * Finishes with result 1 on cancel and 1001 when the user asks for a PIN lock instead.
 */
public class ChooseLockPattern extends Activity implements View.OnClickListener {

	protected TextView headerText;
	protected LockPatternView lockPatternView;
	protected TextView footerText;
	/**
	 * Null until a first drawing of 4 or more cells is accepted. Retry sets it back to null, and
	 * in the confirm stages the second drawing is compared against it.
	 */
	protected List<Cell> chosenPattern = null;
	private PatternLockGuard lockHelper;
	private TextView footerLeftButton;
	private TextView footerRightButton;

	/**
	 * Read from the get_another_pattern extra in onCreate. When true, it also suppresses the
	 * first-registration dialog.
	 */
	private boolean getAnotherPattern = false;
	/**
	 * The id handed to showDialog in onCreate and matched in onCreateDialog to build the warning
	 * dialog.
	 */
	private int firstRegistrationDialogId = 100;

	/**
	 * The states of the left footer button.
	 */
	enum FooterButton {
		Cancel(R.string.cancel, true),
		/**
		 * Used only by NeedToConfirm. If the button were clicked in this state, onClick would
		 * reach its IllegalStateException branch, because this state is neither Retry nor Cancel.
		 */
		CancelDisabled(R.string.cancel, false),
		Retry(R.string.lockpattern_retry_button_text, true);

		FooterButton(int text, boolean enabled) {
			this.labelResId = text;
			this.enabled = enabled;
		}

		final int labelResId;

		final boolean enabled;
	}

	/**
	 * The states of the right button.
	 */
	enum ButtonAction {
		Continue(R.string.lockpattern_continue_button_text, true),
		/**
		 * For the disabled states, onClick has no branch for the right button, so nextStage stays
		 * null and nothing happens.
		 */
		ContinueDisabled(R.string.lockpattern_continue_button_text, false),
		Confirm(R.string.lockpattern_confirm_button_text, true),
		ConfirmDisabled(R.string.lockpattern_confirm_button_text, false);

		ButtonAction(int text, boolean enabled) {
			this.labelResId = text;
			this.enabled = enabled;
		}

		final int labelResId;

		final boolean enabled;
	}

	/**
	 * The stages of choosing and confirming a pattern, as in ChooseLockPin. The ordinal is saved
	 * in onSaveInstanceState and read back in onCreate.
	 */
	protected enum UiStage {
		/**
		 * The footer argument is -1 for every stage, which setStage treats as "no footer text", so
		 * the footer is always cleared. Reordering these constants changes which stage a saved
		 * ordinal restores to.
		 */
		Introduction(R.string.lockpattern_recording_intro_header, FooterButton.Cancel, ButtonAction.ContinueDisabled, -1, true),
		ChoiceTooShort(R.string.lockpattern_recording_incorrect_too_short, FooterButton.Retry,
				ButtonAction.ContinueDisabled, -1, true),
		/**
		 * showPattern is false here and in ChoiceConfirmed, so input is disabled while the user
		 * decides on the footer buttons.
		 */
		FirstChoiceValid(R.string.lockpattern_pattern_entered_header, FooterButton.Retry, ButtonAction.Continue, -1, false),
		NeedToConfirm(R.string.lockpattern_need_to_confirm, FooterButton.CancelDisabled, ButtonAction.ConfirmDisabled, -1, true),
		ConfirmWrong(R.string.lockpattern_need_to_unlock_wrong, FooterButton.Cancel, ButtonAction.ConfirmDisabled, -1, true),
		ChoiceConfirmed(R.string.lockpattern_pattern_confirmed_header, FooterButton.Cancel, ButtonAction.Confirm, -1, false);

		UiStage(int headerMessage,
				FooterButton leftFooterButton, ButtonAction rightButton, int footerMessage, boolean patternEnabled) {
			headerResId = headerMessage;
			footerLeftButtonType = leftFooterButton;
			footerRightButtonType = rightButton;
			footerTextResId = footerMessage;
			showPattern = patternEnabled;
		}

		final boolean showPattern;
		final int headerResId;
		final FooterButton footerLeftButtonType;
		final ButtonAction footerRightButtonType;
		final int footerTextResId;
	}
	/**
	 * onPatternStart disables both footer buttons while a pattern is being drawn. The setStage
	 * call made in onPatternDetected re-enables them according to the stage the drawing leads to.
	 */
	protected LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener(){
		private void patternInProgress() {
			headerText.setText(R.string.lockpattern_recording_inprogress);
			footerText.setText("");

			footerLeftButton.setEnabled(false);
			footerRightButton.setEnabled(false);
		}
		@Override
		public void onDoubleTap(MotionEvent motionEvent) {
			// nothing
		}

		@Override
		public void onPaddingChanged(int left, int top, int right, int bottom) {
			// nothing
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			// The second drawing is compared with List.equals, element by element in drawing
			// order. So the same cells drawn in a different order count as ConfirmWrong.
			if(uiStage == UiStage.NeedToConfirm || uiStage == UiStage.ConfirmWrong){
				if (chosenPattern == null) {
					throw new IllegalStateException("null chosen pattern in stage 'need to confirm");
				}
				if (chosenPattern.equals(pattern)) {
					setStage(UiStage.ChoiceConfirmed);
				} else {
					setStage(UiStage.ConfirmWrong);
				}
			}else if(uiStage == UiStage.Introduction || uiStage == UiStage.ChoiceTooShort){
				// The minimum length is 4 cells, the 4 passed into the too-short message in setStage.
				if (pattern.size() < 4) {
					setStage(UiStage.ChoiceTooShort);
				} else {
					// Copied, because the view keeps reusing the list it passes in.
					chosenPattern = new ArrayList<Cell>(pattern);
					setStage(UiStage.FirstChoiceValid);
				}
			}else{
				// Reached in FirstChoiceValid or ChoiceConfirmed. Both stages call disableInput in
				// setStage.
				throw new IllegalStateException("Unexpected stage " + uiStage + " when "
						+ "entering the pattern.");
			}
		}

		@Override
		public void onPatternCellAdded(List<Cell> pattern) {
			// nothing
		}

		@Override
		public void onPatternStart() {
			// Cancels any pending delayed reset so it cannot clear the new drawing part way
			// through.
			lockPatternView.removeCallbacks(resetRunnable);
			patternInProgress();
		}

		@Override
		public void onPatternAbort() {
			lockPatternView.removeCallbacks(resetRunnable);
		}
	};
	/**
	 * Written only by setStage. The listener and onClick branch on it, so setStage must run before
	 * they can act.
	 */
	private UiStage uiStage = UiStage.Introduction;
	/**
	 * Kept as one shared instance so removeCallbacks can find and cancel the exact runnable that
	 * postDelayed queued.
	 */
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			lockPatternView.reset();
		}
	};

	/**
	 * Schedule a callback to reset the pattern view
	 */
	private void scheduleReset() {
		// Removing first keeps at most one reset pending. Each wrong drawing therefore restarts
		// the 2000 ms wait instead of stacking resets.
		lockPatternView.removeCallbacks(resetRunnable);
		lockPatternView.postDelayed(resetRunnable, 2000);
	}

	private void saveAndFinish() {
		// Only reached from the Confirm button in ChoiceConfirmed, so chosenPattern holds the
		// confirmed drawing here.
		PatternLockUtils patternUtils = lockHelper.getPatternLock();
		// get_another_pattern selects which of the two stored patterns the confirmed choice is
		// written to.
		if(getAnotherPattern == false)
			patternUtils.savePattern(chosenPattern);
		else
			patternUtils.saveAnotherPattern(chosenPattern);

		// Callers that did not set from_start_service get 1, the same code a cancel returns.
		setResult(getIntent().getBooleanExtra("from_start_service", false) == true ? RESULT_OK : 1);
		finish();
	}

	/**
	 * Must run before the first setStage call, since setStage writes to every view found here.
	 */
	protected void setupViews() {

		setContentView(R.layout.choose_lock_pattern);

		headerText = (TextView) findViewById(R.id.headerText);
		lockPatternView = (LockPatternView) findViewById(R.id.lockPattern);
		lockPatternView.setOnPatternListener(patternListener);
		footerText = (TextView) findViewById(R.id.footerText);
		footerLeftButton = (TextView) findViewById(R.id.footerLeftButton);
		footerRightButton = (TextView) findViewById(R.id.footerRightButton);

		footerLeftButton.setOnClickListener(this);
		footerRightButton.setOnClickListener(this);

		lockPatternView.setGestureDetection(false, true);
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		lockPatternView.setTactileFeedbackEnabled(prefs.getBoolean("tactile_feedback", false));
		// Both colour defaults are 0x000000, which in Android's ARGB packing is black with zero
		// alpha.
		lockPatternView.setColors(prefs.getInt("lock_tile_color", 0x000000),
								  prefs.getInt("lock_tile_edge_color", 0x000000));
	}
	/**
	 * Updates the messages and buttons appropriate to what stage we're at.
	 *
	 * @param stage The stage to update.
	 */
	protected void setStage(UiStage stage) {
		// The stage is stored before the views are updated, so anything reading uiStage during the
		// update already sees the new stage.
		uiStage = stage;

		if (stage == UiStage.ChoiceTooShort) {
			// This header string takes a format argument, the minimum number of cells.
			headerText.setText(getResources().getString(stage.headerResId, Integer.valueOf(4)));
		} else {
			headerText.setText(stage.headerResId);
		}

		if(stage.footerTextResId == -1){
			footerText.setText("");
		}else{
			footerText.setText(stage.footerTextResId);
		}

		footerLeftButton.setText(stage.footerLeftButtonType.labelResId);
		footerLeftButton.setEnabled(stage.footerLeftButtonType.enabled);

		footerRightButton.setText(stage.footerRightButtonType.labelResId);
		footerRightButton.setEnabled(stage.footerRightButtonType.enabled);

		// pattern input
		if(stage.showPattern){
			lockPatternView.enableInput();
		}else{
			lockPatternView.disableInput();
		}

		// Every stage starts in Correct mode. The switch below switches only the two error stages
		// to Wrong.
		lockPatternView.setDisplayMode(DisplayMode.Correct);

		switch (uiStage) {
		// A drawing that is too short, or a wrong confirm, stays on screen in Wrong mode for 2 s
		// and then clears. Introduction and NeedToConfirm clear the view at once so the next
		// drawing starts on an empty grid.
		case ChoiceTooShort:
			lockPatternView.setDisplayMode(DisplayMode.Wrong);
			scheduleReset();
			break;
		case NeedToConfirm:
			lockPatternView.reset();
			break;
		case ConfirmWrong:
			lockPatternView.setDisplayMode(DisplayMode.Wrong);
			scheduleReset();
			break;
		case Introduction:
			lockPatternView.reset();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 55 is the request code passed to requestConfirmIfPatternMode in onCreate. Any result
		// other than OK ends this activity with 1.
		if(requestCode == 55){
			if(resultCode != RESULT_OK){
				setResult(1);
				finish();
			}
			// Reached after a successful check as well, so entry of the new pattern starts at
			// Introduction.
			setStage(UiStage.Introduction);
		}
	}
	@Override
	public void onClick(View v) {
		// Stays null when the click only finishes the activity or does nothing. In that case
		// setStage is not called.
		UiStage nextStage = null;
		if (v == footerLeftButton) {
			// Retry throws away the first choice so the next pattern is treated as a new one.
			if (uiStage.footerLeftButtonType == FooterButton.Retry) {
				chosenPattern = null;
				lockPatternView.reset();
				nextStage = UiStage.Introduction;
			} else if (uiStage.footerLeftButtonType == FooterButton.Cancel) {
				setResult(1);
				finish();
			} else {
				throw new IllegalStateException("left footer button pressed, but stage of " +
						uiStage + " doesn't make sense");
			}
		} else if (v == footerRightButton) {

			if (uiStage.footerRightButtonType == ButtonAction.Continue) {
				if (uiStage != UiStage.FirstChoiceValid) {
					throw new IllegalStateException("expected ui stage " + UiStage.FirstChoiceValid
							+ " when button is " + ButtonAction.Continue);
				}
				// chosenPattern is kept, so the next drawing is checked against it in
				// NeedToConfirm.
				nextStage = UiStage.NeedToConfirm;
			} else if (uiStage.footerRightButtonType == ButtonAction.Confirm) {
				if (uiStage != UiStage.ChoiceConfirmed) {
					throw new IllegalStateException("expected ui stage " + UiStage.ChoiceConfirmed
							+ " when button is " + ButtonAction.Confirm);
				}
				// saveAndFinish sets the result and finishes itself, so nextStage stays null.
				saveAndFinish();
			}
		}

		if (nextStage != null) {
			setStage(nextStage);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		// The locale is forced before setupViews so the layout and its strings load in English.
		if(prefs.getBoolean("change_to_english", false)){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		lockHelper = new PatternLockGuard(this);
		// requestWindowFeature has to come before setContentView, which setupViews calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupViews();

		LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout);
		topLayout.setDefaultTouchRecepient(lockPatternView);
		topLayout.setBackgroundColor(prefs.getInt("settings_confirm_lock_bgcolor", Color.BLACK));

		this.getAnotherPattern = getIntent().getBooleanExtra("get_another_pattern", false);
		// Defaults to true. The stage is set to NeedToConfirm while the existing pattern is
		// checked. If requestConfirmIfPatternMode returns false, no check was started and entry
		// begins at Introduction.
		boolean confirmCredentials = getIntent().getBooleanExtra("confirm_credentials", true);
		// A fresh launch goes through the confirm step or straight to Introduction. A recreated
		// activity restores the saved stage and drawing instead.
		if (savedInstanceState == null) {
			if(confirmCredentials){
				setStage(UiStage.NeedToConfirm);
				if(lockHelper.requestConfirmIfPatternMode(55, null, null) == false){
					setStage(UiStage.Introduction);
				}
			}else{
				setStage(UiStage.Introduction);
			}
		} else {
			final String chosenPatternString = savedInstanceState.getString("chosenPattern");
			if (chosenPatternString != null) {
				chosenPattern = PatternLockUtils.stringToPattern(chosenPatternString);
			}
			// Uses the ordinal written by onSaveInstanceState. This relies on the constant order
			// of UiStage staying the same.
			setStage(UiStage.values()[savedInstanceState.getInt("uiStage")]);
		}

		// The first-registration warning appears only when setting the main pattern and none is
		// stored yet.
		if(getAnotherPattern == false && lockHelper.getPatternLock().isPatternSet() == false){
			showDialog(firstRegistrationDialogId);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id){
		if(id == this.firstRegistrationDialogId){
			// Not cancelable, so back cannot dismiss it. The user must choose to continue, cancel
			// with result 1, or switch to PIN.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.first_registration_caution_title);
			builder.setMessage(R.string.first_pattern_registration_caution_message);
			builder.setPositiveButton(R.string.first_registration_caution_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Only dismisses the dialog, leaving the user at whichever stage onCreate set.
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(1);
					finish();
				}
			});
			builder.setNeutralButton(R.string.change_to_pin, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(1001);
					finish();
				}
			});
			builder.setCancelable(false);

			AlertDialog dialog = builder.create();
			return dialog;
		}
		// Ids other than the first-registration id fall through to the default handling.
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed during Introduction.
		if (keyCode == KeyEvent.KEYCODE_MENU && uiStage == UiStage.Introduction) {
			// Returning true marks the key as handled, so the default menu handling is skipped.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ordinal is read back in onCreate with UiStage.values().
		outState.putInt("uiStage", uiStage.ordinal());
		if (chosenPattern != null) {
			// Written only when non-null, which is why onCreate checks for a missing string before
			// calling stringToPattern.
			outState.putString("chosenPattern", PatternLockUtils.patternToString(chosenPattern));
		}
	}

}
