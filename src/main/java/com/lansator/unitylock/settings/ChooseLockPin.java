/*
 * Runs a two-entry PIN setup screen: the LockPinView listener checks each finished entry, and
 * setStage turns the result into header text, footer button states and whether input is enabled.
 * The current UiStage and chosenPin are the state shared by the listener, the button handler and
 * the save/restore code. A PIN of at least four digits is entered, accepted with Continue, typed
 * again to match, and then Confirm stores it through PinLockGuard's PinLockUtils and finishes with
 * a result code. When the confirm_credentials extra is true, a request with code 55 may be started
 * first, and its outcome returns through onActivityResult.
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
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.LockPinView.DisplayMode;
import com.lansator.unitylock.patternlock.PinLockUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseLockPin extends Activity implements View.OnClickListener {

	protected TextView headerText;	
	protected LockPinView lockPinView;
	protected TextView footerText;
	/**
	 * First valid entry, copied in onPatternComplete. It is null until then, is set back to null
	 * by Retry, and is saved across recreation as a string.
	 */
	protected List<Integer> chosenPin = null;
	private PinLockGuard lockHelper;
	private TextView footerLeftButton;
	private TextView footerRightButton;

	/**
	 * Read from the get_another_pin extra in onCreate. It makes saveAndFinish call saveAnotherPin
	 * instead of savePin and suppresses the first-registration dialog.
	 */
	private boolean getAnotherPin = false;
	/**
	 * Dialog id passed to showDialog in onCreate and matched in onCreateDialog.
	 */
	private int firstRegistrationDialogId = 100;

	/**
	 * The states of the left footer button.
	 */
	enum FooterButton {
		Cancel(R.string.cancel, true),
		CancelDisabled(R.string.cancel, false),
		Retry(R.string.lockpattern_retry_button_text, true),
		RetryDisabled(R.string.lockpattern_retry_button_text, false),
		/**
		 * Its -1 label is never set as text, because setStage hides the button for this state
		 * instead.
		 */
		Gone(-1, false);

		FooterButton(int text, boolean enabled) {
			this.labelResId = text;
			this.enabled = enabled;
		}

		/**
		 * The text resource.
		 */
		final int labelResId;

		/**
		 * Whether the button should be enabled.
		 */
		final boolean enabled;
	}
	
	/**
	 * The states of the right button.
	 */
	enum ButtonAction {
		Continue(R.string.lockpattern_continue_button_text, true),
		ContinueDisabled(R.string.lockpattern_continue_button_text, false),
		Confirm(R.string.lockpattern_confirm_button_text, true),
		ConfirmDisabled(R.string.lockpattern_confirm_button_text, false),
		Ok(android.R.string.ok, true);

		ButtonAction(int text, boolean enabled) {
			this.labelResId = text;
			this.enabled = enabled;
		}

		/**
		 * The text resource.
		 */
		final int labelResId;

		/**
		 * Whether the button should be enabled.
		 */
		final boolean enabled;
	}
	
	/**
	 * The stages of choosing and confirming a PIN.
	 */
	protected enum UiStage {
		/**
		 * Arguments are header text, left button state, right button state, footer text (-1 clears
		 * it) and whether PIN input stays enabled.
		 */
		Introduction(R.string.lockpin_recording_intro_header, FooterButton.Cancel, ButtonAction.ContinueDisabled, -1, true),
		ChoiceTooShort(R.string.lockpin_recording_incorrect_too_short, FooterButton.Retry,
				ButtonAction.ContinueDisabled, -1, true),		
		FirstChoiceValid(R.string.lockpin_pin_entered_header, FooterButton.Retry, ButtonAction.Continue, -1, false),
		NeedToConfirm(R.string.lockpin_need_to_confirm, FooterButton.CancelDisabled, ButtonAction.ConfirmDisabled, -1, true),
		ConfirmWrong(R.string.lockpattern_need_to_unlock_wrong, FooterButton.Cancel, ButtonAction.ConfirmDisabled, -1, true),
		ChoiceConfirmed(R.string.lockpin_pin_confirmed_header, FooterButton.Cancel, ButtonAction.Confirm, -1, false);

		UiStage(int headerMessage,
				FooterButton leftFooterButton, ButtonAction rightButton, int footerMessage, boolean patternEnabled) {
			headerResId = headerMessage;
			footerLeftButtonType = leftFooterButton;
			footerRightButtonType = rightButton;
			footerTextResId = footerMessage;
			showPin = patternEnabled;
		}

		/**
		 * False only in FirstChoiceValid and ChoiceConfirmed, the stages that wait for a button
		 * press rather than typing.
		 */
		final boolean showPin;
		/**
		 * The message of the header.
		 */
		final int headerResId;
		/**
		 * The state of the left footer button.
		 */
		final FooterButton footerLeftButtonType;
		/**
		 * The state of the right footer button.
		 */
		final ButtonAction footerRightButtonType;

		/**
		 * The message of the footer.
		 */
		final int footerTextResId;
	}
	protected LockPinView.PinListener pinListener = new LockPinView.PinListener(){
		// Runs when a new entry starts: it restores the instructions, blanks the footer and greys
		// out both buttons until setStage sets them again after completion.
		private void resetIntroduction() {
			headerText.setText(R.string.lockscreen_pin_instructions);
			footerText.setText("");
			
			footerLeftButton.setEnabled(false);
			footerRightButton.setEnabled(false);
		}
		@Override
		public void onDoubleTap(MotionEvent motionEvent) {
			// nothing
		}

		@Override
		public void onPaddingChanged(int left, int right, int top, int bottom) {
			// nothing
		}

		@Override
		public void onPatternComplete(List<Integer> pin) {
			// Second entry: it is compared with the first. A mismatch leaves chosenPin in place so
			// the user can retry confirming.
			if(uiStage == UiStage.NeedToConfirm || uiStage == UiStage.ConfirmWrong){
				if (chosenPin == null) {
					throw new IllegalStateException("null chosen Pin in stage 'need to confirm");
				};
				// List.equals compares element by element in order, so [1,2,3,4] matches only
				// [1,2,3,4] and not [4,3,2,1].
				if (chosenPin.equals(pin)) {
					setStage(UiStage.ChoiceConfirmed);
				} else {
					setStage(UiStage.ConfirmWrong);
				}
			}else if(uiStage == UiStage.Introduction || uiStage == UiStage.ChoiceTooShort){				
				// Four is the minimum length; the same 4 is formatted into the ChoiceTooShort
				// header in setStage.
				if (pin.size() < 4) {
					setStage(UiStage.ChoiceTooShort);
				} else {
					// The list is copied so that later changes to the view's own list cannot alter
					// the stored choice.
					chosenPin = new ArrayList<Integer>(pin);
					setStage(UiStage.FirstChoiceValid);
				}
			}else{
				// FirstChoiceValid and ChoiceConfirmed expect a button press, so an entry
				// finishing in them is treated as an inconsistent stage.
				throw new IllegalStateException("Unexpected stage " + uiStage + " when "
						+ "entering the Pin.");				
			}
			
		}
		
		@Override
		public void onPatternChanged(List<Integer> pattern) {
			// Echoes the digits typed so far into the header, e.g. [7,0,3] shows "703". A null
			// list shows empty text.
			String mes = "";
			if(pattern != null){
				for(int i = 0; i < pattern.size(); i++){
					mes = mes + String.valueOf(pattern.get(i).intValue());
				}
			}
			headerText.setText(mes);
		}
		
		@Override
		public void onPatternStart() {
			// Cancels a pending clear so that a reset scheduled after an error cannot wipe the
			// entry now being typed.
			lockPinView.removeCallbacks(resetRunnable);
			resetIntroduction();
		}

		@Override
		public void onPatternCleared() {
			lockPinView.removeCallbacks(resetRunnable);
		}
	};
	private UiStage uiStage = UiStage.Introduction;
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			lockPinView.clearPattern();
		}
	};

	/**
	 * Schedule a callback to reset the Pin view
	 */
	private void scheduleReset() {
		// Removing first keeps at most one reset pending; a repeated error restarts the full 2000
		// ms delay.
		lockPinView.removeCallbacks(resetRunnable);
		lockPinView.postDelayed(resetRunnable, 2000);
	}

	private void saveAndFinish() {
		PinLockUtils pinUtils = lockHelper.getPinLock();
		if(getAnotherPin == false)
			pinUtils.savePin(chosenPin);
		else
			pinUtils.saveAnotherPin(chosenPin);

		// Result code is RESULT_OK only when the from_start_service extra is true; otherwise it is
		// 1.
		setResult(getIntent().getBooleanExtra("from_start_service", false) == true ? RESULT_OK : 1);
		finish();
	}
	
	protected void setupViews() {

		setContentView(R.layout.choose_lock_pin);

		headerText = (TextView) findViewById(R.id.headerText);
		lockPinView = (LockPinView) findViewById(R.id.lockPin);
		lockPinView.setOnPinListener(pinListener);
		footerText = (TextView) findViewById(R.id.footerText);
		footerLeftButton = (TextView) findViewById(R.id.footerLeftButton);
		footerRightButton = (TextView) findViewById(R.id.footerRightButton);

		footerLeftButton.setOnClickListener(this);
		footerRightButton.setOnClickListener(this);
		
		lockPinView.setGesturesEnabled(false, true);
		// Feedback and colors come from preferences, with the given defaults used when a key is
		// absent.
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		lockPinView.setTactileFeedbackEnabled(prefs.getBoolean("tactile_feedback", false));
		lockPinView.setColors(prefs.getInt("lock_pin_text_color", 0x64FFFFFF),
							  prefs.getInt("lock_pin_pressed_color", 0xA4FF3FFF),
							  prefs.getInt("lock_tile_color", 0x000000),
							  prefs.getInt("lock_tile_edge_color", 0x000000));
	}
	/**
	 * Updates the messages and buttons appropriate to what stage we're at.
	 * 
	 * @param stage The stage to update.
	 */
	protected void setStage(UiStage stage) {
		uiStage = stage;

		// header text, footer text, left button, right button all in one place! 
		if (stage == UiStage.ChoiceTooShort) {
			// The too-short message is a format string and receives the same minimum of 4 used in
			// onPatternComplete.
			headerText.setText(getResources().getString(stage.headerResId, Integer.valueOf(4)));
		} else {
			headerText.setText(stage.headerResId);
		}

		// -1 marks a stage with no footer message.
		if(stage.footerTextResId == -1){
			footerText.setText("");
		}else{
			footerText.setText(stage.footerTextResId);
		}

		// gone = hidden, disabled = greyed-out
		if(stage.footerLeftButtonType == FooterButton.Gone){
			footerLeftButton.setVisibility(View.GONE);		
		}else{
			footerLeftButton.setVisibility(View.VISIBLE);
			footerLeftButton.setText(stage.footerLeftButtonType.labelResId);
			footerLeftButton.setEnabled(stage.footerLeftButtonType.enabled);
		}
		
		footerRightButton.setText(stage.footerRightButtonType.labelResId);
		footerRightButton.setEnabled(stage.footerRightButtonType.enabled);


		// pin input
		if(stage.showPin){
			lockPinView.enableInput();
		}else{
			lockPinView.disableInput();			
		}

		// Resets to Correct on every stage change; the two error stages switch it to Wrong in the
		// switch below.
		lockPinView.setDisplayMode(DisplayMode.Correct);

		switch (uiStage) {
		case FirstChoiceValid:
			String mes = "";
			if(chosenPin != null){
				for(int i = 0; i < chosenPin.size(); i++){
					mes = mes + String.valueOf(chosenPin.get(i).intValue());
				}
			}
			// Overwrites the header set above and appends the chosen digits, e.g. "<header>
			// PIN:1234".
			headerText.setText(getString(stage.headerResId) + " PIN:" + mes);
			break;
		case ChoiceTooShort:
			// Error stages show the entry as wrong and clear it after two seconds through
			// scheduleReset.
			lockPinView.setDisplayMode(DisplayMode.Wrong);
			scheduleReset();
			break;
		case NeedToConfirm:
			// Clears the first entry from the view so confirmation starts from an empty field.
			lockPinView.clearPattern();
			break;
		case ConfirmWrong:
			lockPinView.setDisplayMode(DisplayMode.Wrong);
			scheduleReset();
			break;
		case Introduction:
			lockPinView.clearPattern();
			break;
		case ChoiceConfirmed:
			String m = "";
			if(chosenPin != null){
				for(int i = 0; i < chosenPin.size(); i++){
					m = m + String.valueOf(chosenPin.get(i).intValue());
				}
			}
			// Shows the confirmed digits after the header text, separated by a space.
			headerText.setText(getString(stage.headerResId) + " " + m);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 55 is the request code passed to requestConfirmIfPinMode in onCreate.
		if(requestCode == 55){
			if(resultCode != RESULT_OK){
				setResult(1);
				finish();
			}
			// finish() does not return early, so the stage is still reset to Introduction after a
			// failed confirmation as well.
			setStage(UiStage.Introduction);
		}
	}
	@Override
	public void onClick(View v) {
		UiStage nextStage = null;
		if (v == footerLeftButton) {
			// Retry discards the first choice and returns to Introduction. Cancel ends the
			// activity with result 1.
			if (uiStage.footerLeftButtonType == FooterButton.Retry) {
				chosenPin = null;
				lockPinView.clearPattern();
				nextStage = UiStage.Introduction;
			} else if (uiStage.footerLeftButtonType == FooterButton.Cancel) {
				setResult(1);
				finish();
			} else {
				// Disabled buttons should not deliver clicks, so any other state here means the
				// stage and buttons disagree.
				throw new IllegalStateException("left footer button pressed, but stage of " +
						uiStage + " doesn't make sense");
			}
		} else if (v == footerRightButton) {

			if (uiStage.footerRightButtonType == ButtonAction.Continue) {
				// The stage checks keep the button label and the stage in step; Continue is
				// expected only after a valid first entry.
				if (uiStage != UiStage.FirstChoiceValid) {
					throw new IllegalStateException("expected ui stage " + UiStage.FirstChoiceValid
							+ " when button is " + ButtonAction.Continue);
				}
				nextStage = UiStage.NeedToConfirm;
			} else if (uiStage.footerRightButtonType == ButtonAction.Confirm) {
				if (uiStage != UiStage.ChoiceConfirmed) {
					throw new IllegalStateException("expected ui stage " + UiStage.ChoiceConfirmed
							+ " when button is " + ButtonAction.Confirm);
				}
				saveAndFinish();
			} else if (uiStage.footerRightButtonType == ButtonAction.Ok) {
				lockPinView.clearPattern();
				lockPinView.setDisplayMode(DisplayMode.Correct);
				nextStage = UiStage.Introduction;
			}
		}

		// Only Retry, Continue and Ok move to another stage; Cancel and Confirm finish the
		// activity instead.
		if (nextStage != null) {
			setStage(nextStage);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
		// The locale is forced before setupViews so that the layout and strings inflate in
		// English.
		if(prefs.getBoolean("change_to_english", false)){
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		lockHelper = new PinLockGuard(this);
		// requestWindowFeature must come before setContentView, which setupViews calls, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setupViews();
		
		LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout);
		// Touches elsewhere in the top layout are routed to the PIN view.
		topLayout.setDefaultTouchRecepient(lockPinView);
		topLayout.setBackgroundColor(prefs.getInt("settings_confirm_lock_bgcolor", Color.BLACK));
		
		// check to see if we must request confirm Pin or not
		this.getAnotherPin  = getIntent().getBooleanExtra("get_another_pin", false);
		// Defaults to true when the extra is absent, so confirmation is attempted unless the
		// caller opts out.
		boolean lauchedFromDPM = getIntent().getBooleanExtra("confirm_credentials", true);
		if (savedInstanceState == null) {// most common case
			if(lauchedFromDPM){
				setStage(UiStage.NeedToConfirm);
				// If no confirmation request is started, the screen goes straight to Introduction.
				// Otherwise it stays in NeedToConfirm until onActivityResult.
				if(lockHelper.requestConfirmIfPinMode(55, null, null) == false){
					setStage(UiStage.Introduction);
				}
			}else{
				setStage(UiStage.Introduction);
			}
		} else { // restore from previous state
			// Restores the first entry and stage written by onSaveInstanceState.
			final String chosenPatternString = savedInstanceState.getString("chosenPin");
			if (chosenPatternString != null) {
				chosenPin = PinLockUtils.stringToPin(chosenPatternString);
			}
			// The stage is stored by ordinal, so reordering UiStage constants would restore the
			// wrong stage.
			setStage(UiStage.values()[savedInstanceState.getInt("uiStage")]);
		}
		
		// Shown only when setting the main PIN and none is stored yet.
		if(getAnotherPin == false && lockHelper.getPinLock().isPinSet() == false){
			showDialog(firstRegistrationDialogId);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id){
		if(id == this.firstRegistrationDialogId){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.first_registration_caution_title);
			builder.setMessage(R.string.first_pin_registration_caution_message);
			builder.setPositiveButton(R.string.first_registration_caution_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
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
			builder.setNeutralButton(R.string.change_to_pattern, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Result code 1000 separates "change to pattern" from a plain cancel, which
					// returns 1.
					setResult(1000);
					finish();
				}
			});
			// The dialog is not cancelable, so the back key cannot dismiss it and the user must
			// press one of its three buttons.
			builder.setCancelable(false);
			
			AlertDialog dialog = builder.create();
			return dialog;
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.getRepeatCount();
		}
		// The menu key is consumed while in Introduction.
		if (keyCode == KeyEvent.KEYCODE_MENU && uiStage == UiStage.Introduction) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("uiStage", uiStage.ordinal());
		if (chosenPin != null) {
			// pinToString here pairs with stringToPin in onCreate.
			outState.putString("chosenPin", PinLockUtils.pinToString(chosenPin));
		}
	}
	
}
