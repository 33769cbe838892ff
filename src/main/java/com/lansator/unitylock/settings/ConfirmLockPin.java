/*
 * Confirms the user's PIN before a protected screen is reached, finishing with RESULT_OK on a
 * match. The pin view's listener checks each finished entry with PinLockUtils and counts wrong
 * ones. After eleven wrong entries of at least three digits it stores a lockout deadline, and a
 * CountDownTimer counts down to it; onResume restarts that timer from the stored deadline. Volume
 * key presses are read separately. A fixed up/down sequence from AppConfig.defaultFlags opens an
 * emergency mode, after which sixteen more presses are compared bit by bit with a code decrypted
 * from preferences. A match stops the lock, deletes the stored key files and resets the lock
 * preferences.
 */
package com.lansator.unitylock.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BackGroundScreenLockActivity;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.BootHomeActivity;
import com.lansator.unitylock.lockcontroller.LockController;
import com.lansator.unitylock.lockcontroller.LockLogger;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.lockscreen.LinearLayoutWithDefaultTouchRecepient;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PinLockUtils;

import java.io.File;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

public class ConfirmLockPin extends Activity {
	private LockPinView pinView;
	private TextView headerText;
	private TextView footerText;
	private PinLockUtils lockStore;
	private CountDownTimer lockoutTimer;
	/**
	 * Counts only wrong entries of three or more digits. It survives recreation through
	 * onSaveInstanceState and is reset to zero when the lockout timer finishes.
	 */
	private int numWrongAttempts;

	/**
	 * Set by onUserLeaveHint and cleared by onResume. When it is true, onPause kills the app
	 * process, which happens only when the user left the screen since the last resume.
	 */
	private boolean leftWhileVisible = false;
	/**
	 * Guards the global layout listener, which fires on every layout pass, so the stored padding
	 * ratios are applied only once per onCreate.
	 */
	private boolean paddingApplied = false;

	private enum LockState {
		NeedToUnlock, NeedToUnlockWrong, LockedOut
	}

	private boolean emergencyMode = false;
	
	/**
	 * Position in the activation sequence. It stops growing at defaultFlags.length, so after a
	 * wrong full sequence no new try starts until loadEmergencyPin resets it to zero.
	 */
	private int pinStepIndex = 0;
	/**
	 * Holds one entry per activation step: true for volume up, false for volume down.
	 */
	private boolean [] enteredVolumeKeys = new boolean[AppConfig.defaultFlags.length];
	
	/**
	 * Filled by loadEmergencyPin with the 16 bits of the decrypted code, most significant first.
	 * Until then it stays all false, but emergencyPinLoaded keeps that state from ever matching.
	 */
	private final boolean [] emergencyPinBits = {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
	private   boolean [] enteredKeyBits = new boolean[emergencyPinBits.length];
	/**
	 * True only once a code was decrypted and decoded. It seeds the comparison result, so with no
	 * loaded code no 16-press entry can succeed.
	 */
	private boolean emergencyPinLoaded = false;
	/**
	 * Index of the next code bit to record. It is reset only by loadEmergencyPin.
	 */
	private int keyBitIndex = 0;

	/**
	 * Posted by scheduleClear to wipe a wrong entry. It is cancelled whenever a new entry starts
	 * or the view clears itself.
	 */
	private Runnable clearPinRunnable = new Runnable() {
		public void run() {
			pinView.clearPattern();
		}
	};

	// Authentifying call back function (after you drow the gesture) is set here.
	private LockPinView.PinListener pinListener = new LockPinView.PinListener() {
		@Override
		public void onDoubleTap(MotionEvent event) {
		}

		// Stores the padding as fractions of the view size, so onGlobalLayout can apply it again
		// at any size. For example, 60 px of left padding on a 300 px wide view is saved as 0.2.
		public void onPaddingChanged(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
			SharedPreferences.Editor clp = AppConfig.getPrefs(getApplicationContext()).edit();
			clp.putFloat("confirm_lockview_padding_left_ratio", (float)paddingLeft/pinView.getWidth());
			clp.putFloat("confirm_lockview_padding_top_ratio", (float)paddingTop/pinView.getHeight());
			clp.putFloat("confirm_lockview_padding_right_ratio", (float)paddingRight/pinView.getWidth());
			clp.putFloat("confirm_lockview_padding_bottom_ratio", (float)paddingBottom/pinView.getHeight());
			clp.commit();
		}
		
		// A wrong entry shorter than three digits short-circuits before the increment. It is shown
		// as wrong but never counted toward the lockout. On the eleventh counted miss, the
		// deadline is stored and the count stays at 11 until the timer finishes.
		public void onPatternComplete(List<Integer> pattern) {
			if (lockStore.checkPin(pattern)) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			else if (pattern.size()>=3 && ++numWrongAttempts >= 11) {
				long deadline = lockStore.setLockoutAttemptDeadline();
				startLockoutTimer(deadline);
			} else {
				showState(LockState.NeedToUnlockWrong);
				scheduleClear();
			}
		}

		@Override
		public void onPatternChanged(List<Integer> pattern) {
			// Echoes the digits entered so far into the header, for example [1, 2, 3] becomes
			// "123". A null list shows an empty header.
			String st = "";
			if (pattern != null) {
				for (int i = 0; i < pattern.size(); i++) {
					st += String.valueOf(pattern.get(i));			
				}
			}
			headerText.setText(st);
		}

		@Override
		public void onPatternStart() {
			// Cancels any pending clear, so a wrong entry's delayed wipe cannot erase input the
			// user has just started.
			pinView.removeCallbacks(clearPinRunnable);
		}

		@Override
		public void onPatternCleared() {
			pinView.removeCallbacks(clearPinRunnable);
		}
	};

	/**
	 * The deadline is on the elapsedRealtime clock, because the timer length is the deadline minus
	 * now. Each one-second tick shows the whole seconds left, for example 30000 ms left shows 30.
	 * LockedOut disables the view, and onFinish re-enables it through NeedToUnlock.
	 */
	private void startLockoutTimer(long deadline) {
		showState(LockState.LockedOut);
		long elapsedRealtime = SystemClock.elapsedRealtime();
		lockoutTimer = new CountDownTimer(
				deadline - elapsedRealtime,
				1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				headerText.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
				final int secondsRemaining = (int) (millisUntilFinished / 1000);
				footerText.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsRemaining));
			}

			@Override
			public void onFinish() {
				numWrongAttempts = 0;
				showState(LockState.NeedToUnlock);
			}
		}.start();
	}

	/**
	 * Removing the runnable first keeps at most one clear pending, so the wrong entry stays
	 * visible for a full two seconds after the latest miss.
	 */
	private void scheduleClear() {
		pinView.removeCallbacks(clearPinRunnable);
		pinView.postDelayed(clearPinRunnable, 2000L);
	}

	/**
	 * Resets both indexes, so the activation sequence and the code entry both start over. It
	 * decodes only in emergency mode and only when a stored code exists. The key is the Google
	 * account name plus the same fixed suffix that dispatchKeyEvent used to encrypt. Example: code
	 * 5 gives shifts of 2 and 0 yielding 1, so bits 13 and 15 are true and the rest are false.
	 */
	private void loadEmergencyPin() {
		pinStepIndex = 0;
		keyBitIndex = 0;
		SharedPreferences prefs;
		String encryptedCode;
		if (emergencyMode) {
			prefs = AppConfig.getPrefs(getApplicationContext());
			encryptedCode = prefs.getString("emergency_code", null);
			if (encryptedCode != null && !encryptedCode.equals("")) {
				String emailAddress = "None";
				Account[] as = AccountManager.get(getApplicationContext()).getAccounts();
				// Keeps the last Google account found. With no such account, "None" is used here
				// and when encrypting, so the two keys still agree.
				for (Account a : as) {
					if (a.type.equals("com.google"))
						emailAddress = a.name;
				}
				if (emailAddress != null && !emailAddress.equals("")) {
					String realCode = null;
					try {
						realCode = BlowfishCipher.decrypt(emailAddress + "+placeholder_salt", encryptedCode);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					if (realCode != null && ! realCode.equals("")) {
						int intRealCode = Integer.parseInt(realCode);
						int targetKey;
						boolean targetKeyFlag;
						// the 16 bits of the code, most significant first
						for (int i=0;i<16;i++) {
							targetKey = i;
							targetKeyFlag = (((intRealCode >> (15-targetKey)) & 1) == 1);
							emergencyPinBits[ i ] = targetKeyFlag;
						}
						emergencyPinLoaded = true;
					}
				}
			}
		}
	}

	/**
	 * LockedOut returns early and leaves the view disabled. The other states fall through to
	 * re-enable input. The Wrong display mode lasts until clearPinRunnable clears the pattern.
	 */
	private void showState(LockState state) {
		switch (state) {
		case LockedOut:
			pinView.clearPattern();
			pinView.setEnabled(false);
			return;
		case NeedToUnlock:
			headerText.setText(R.string.lockpin_need_to_unlock);
			footerText.setText(R.string.lockpattern_need_to_unlock_footer);
			break;
		case NeedToUnlockWrong:
			headerText.setText(R.string.lockpattern_need_to_unlock_wrong);
			footerText.setText(R.string.lockpattern_need_to_unlock_wrong_footer);
			pinView.setDisplayMode(LockPinView.DisplayMode.Wrong);
			break;
		}
		pinView.setEnabled(true);
		pinView.enableInput();
	}

	/**
	 * Every volume key-down is consumed and never reaches super, so the volume does not change
	 * here. Key-up events and all other keys take the normal path. Each press feeds the activation
	 * sequence and, once emergency mode is on, the code entry as well.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		LockLogger.logWithCaller(Log.ERROR, "LockLayout dispatchKeyEvent! " + event);

		int keyCodeInEvent = event.getKeyCode();
		int actionInEvent = event.getAction();
		
		// deal with the emergency pin for resetting password and canceling lock service
		if (actionInEvent==KeyEvent.ACTION_DOWN && (keyCodeInEvent==KeyEvent.KEYCODE_VOLUME_UP || keyCodeInEvent==KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// emergency mode activation
			if (pinStepIndex < AppConfig.defaultFlags.length) {
				if (keyCodeInEvent == KeyEvent.KEYCODE_VOLUME_UP) {
					enteredVolumeKeys[pinStepIndex] = true;
				}
				else if (keyCodeInEvent == KeyEvent.KEYCODE_VOLUME_DOWN) {
					enteredVolumeKeys[pinStepIndex] = false;
				}
				
				// The whole sequence is compared only after the last step, so a wrong press is not
				// reported early.
				if (pinStepIndex == AppConfig.defaultFlags.length-1) {
					boolean equalToDefaultFlags = true;
					for (int i=0;i<AppConfig.defaultFlags.length;i++) {
						if (enteredVolumeKeys[i] != AppConfig.defaultFlags[i]) {
							if (equalToDefaultFlags)
								equalToDefaultFlags = false;
						}
					}
					if (equalToDefaultFlags) {
						this.emergencyMode = true;
						String emailAddress = "None";
						Account[] as = AccountManager.get(getApplicationContext()).getAccounts();
						for (Account a : as) {
							if (a.type.equals("com.google")) {
								emailAddress = a.name;
							}
						}
						SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
						String encryptedCode = prefs.getString("emergency_code",null);
						// A code is generated only when none is stored. nextInt(65535) gives 0 to
						// 65534, which fits the 16 bits that loadEmergencyPin reads.
						if (encryptedCode==null || encryptedCode.equals("")) {
							String plainCode = String.valueOf(new SecureRandom().nextInt(65535));
							try {
								encryptedCode = BlowfishCipher.encrypt(emailAddress + "+placeholder_salt", plainCode);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// If encryption threw, nothing is saved and the dialog shows a null
							// code.
							if (encryptedCode != null) {
								SharedPreferences.Editor edit = prefs.edit();
								edit.putString("emergency_code", encryptedCode);
								edit.commit();
							}
						}
						// The dialog shows only the encrypted code, never the plain one.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Emergency mode");
						builder.setMessage(
								"[email address]\n"
								+ emailAddress
								+ "\n\n"
								+ "[Encrypted code]\n"
								+ encryptedCode
								+ "\n\n\n"
								+ "---------------\n" 
								+ "Please send a capture of this dialog to the developer and then follow the next instruction from the developer. Thanks."
								+ "\n");
						builder.setPositiveButton("Close",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										// Both buttons run loadEmergencyPin, which restarts both
										// counters and loads the bits the code entry is compared
										// with.
										loadEmergencyPin();										
									}
								});
						builder.setNeutralButton("Try",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										loadEmergencyPin();
										headerText.setText("Emergency Mode");
									}
								});
						// Not cancelable, so the dialog can only close through a button, and that
						// always runs loadEmergencyPin.
						builder.setCancelable(false);
						AlertDialog aDialog = builder.create();
						aDialog.show();					
					}
				}
				// increment steps
				pinStepIndex++;
			}
			
			// emergency mode
			if (emergencyMode) {
				// Each press after activation records one bit: volume up is 1, volume down is 0,
				// most significant first. For example, code 5 is entered as thirteen downs
				// followed by up, down, up.
				if (keyBitIndex < emergencyPinBits.length) {
					if (keyCodeInEvent == KeyEvent.KEYCODE_VOLUME_UP) {
						enteredKeyBits[keyBitIndex] = true;
					} else if (keyCodeInEvent == KeyEvent.KEYCODE_VOLUME_DOWN) {
						enteredKeyBits[keyBitIndex] = false;
					}

					// A wrong entry leaves keyBitIndex at 16. Another try needs the activation
					// sequence and dialog again, which reset it through loadEmergencyPin.
					if (keyBitIndex == emergencyPinBits.length - 1) {
						boolean correctInputs = emergencyPinLoaded;
						for (int i = 0; i < emergencyPinBits.length; i++) {
							if (enteredKeyBits[i] != emergencyPinBits[i]) {
								if (correctInputs)
									correctInputs = false;
							}
						}
						
						// correctInputs -> cancel screen lock
						if (correctInputs) {
							// exit process and screen lock
							BackGroundScreenLockActivity.cancelLock();
							LockController.getInstance().stopLock();
		
							// delete the stored gesture and pin keys
							String filePath = Environment.getDataDirectory().getAbsolutePath() + "/data/" + getApplicationContext().getPackageName() + "/files/";
							String[] targetFiles = {"gesture.key","pin.key"};
							for(String targetFile : targetFiles){
								File rm_target;
								rm_target=new File(filePath+targetFile);
								if(rm_target.exists())
									rm_target.delete();
							}
		
							// shared preferences
							SharedPreferences prefs = AppConfig.getPrefs(getApplicationContext());
							SharedPreferences.Editor edit = prefs.edit();
							// Clearing the code makes the next activation generate and show a new
							// one.
							edit.putString("emergency_code", "");

							// cleared
							edit.putBoolean("service_start_pre", false);
							edit.putBoolean("screen_lock_start", false);
							edit.putBoolean("app_lock_start", false);
							edit.putInt("lockscreen.patterneverchosen", 0);	

							// boot lock home settings
							edit.putBoolean("set_boot_lock_home", false);
							edit.putString("lock_semi_default_home", "");

							edit.commit();

						    Toast.makeText(getApplicationContext(), R.string.emergency_mode_clear, Toast.LENGTH_LONG).show();
							
							// reset the boot home component to its default state
							Context context = getApplicationContext();
						    PackageManager pm = context.getPackageManager();
						    ComponentName compName = new ComponentName(context, BootHomeActivity.class);
						    pm.setComponentEnabledSetting(compName,
						            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
						            PackageManager.DONT_KILL_APP);
						    
						    // unlock service
						    Handler hander = new Handler();
						    hander.postDelayed(new Runnable() {
						    	 
						    	@Override
						    	public void run() {
						    		Intent service = new Intent("com.lansator.unitylock.lockcontroller.MainService.stop_service");
						    		getApplicationContext().sendBroadcast(service);
						    	}
						    	}, 3000);
							    	
						    finish();

						}
					}
					keyBitIndex++;	
				}
			}
			// Returning true marks the volume press as handled.
			return true;
		}
		else {
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * The English override is applied before setContentView, so the layout's strings resolve in
	 * English.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change language preference
		SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
		boolean englishForced = pref.getBoolean("change_to_english", false);
		if (englishForced) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		lockStore = new PinLockUtils(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_lock_pin);

		headerText = (TextView) findViewById(R.id.headerText);
		pinView = (LockPinView) findViewById(R.id.lockPin);
		footerText = (TextView) findViewById(R.id.footerText);
		((LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout)).setDefaultTouchRecepient(pinView);
		pinView.setTactileFeedbackEnabled(pref.getBoolean("tactile_feedback", false));
		pinView.setOnPinListener(pinListener);
		pinView.setGesturesEnabled(true, true);
		pinView.setColors(pref.getInt("lock_pin_text_color", 0x64ffffff),
				pref.getInt("lock_pin_pressed_color", 0xa4ff3fff),
				pref.getInt("lock_tile_color", 0x00000000),
				pref.getInt("lock_tile_edge_color", 0x00000000));	

		((LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout)).setBackgroundColor(pref.getInt("settings_confirm_lock_bgcolor", 0xff000000));
						
		// Sets the initial header and footer texts and enables input before any saved state is
		// read.
		showState(LockState.NeedToUnlock);


		// After recreation, only the wrong-attempt count is restored. On a first launch with no
		// PIN stored, the activity finishes at once with RESULT_OK, so callers pass straight
		// through.
		if (savedInstanceState != null) {
			numWrongAttempts = savedInstanceState.getInt("num_wrong_attempts");
		} else {
			// On first launch, if no PIN is set, then finish with
			// success.
			if (!lockStore.isPinSet()) {
				setResult(RESULT_OK);
				finish();
			}
		}		
		
		// call back function for pading setting
		paddingApplied = false;
		// The pin view's size is zero until layout, so the stored padding ratios are turned into
		// pixels here. Each side defaults to 0.2, for example 100 px on a 500 px wide view.
		headerText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (! paddingApplied) {
					SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
					float left = pref.getFloat("confirm_lockview_padding_left_ratio", 0.2f);
					float top = pref.getFloat("confirm_lockview_padding_top_ratio", 0.2f);
					float right = pref.getFloat("confirm_lockview_padding_right_ratio", 0.2f);
					float bottom = pref.getFloat("confirm_lockview_padding_bottom_ratio", 0.2f);
					pinView.layoutGrid((int)(left * pinView.getWidth()),(int)(top * pinView.getHeight()),(int)(right * pinView.getWidth()),(int)(bottom * pinView.getHeight()));
					paddingApplied = true;
				}
			}
		});
	}

	/**
	 * Cancelling the timer loses nothing, because the deadline stays in lockStore and onResume
	 * restarts the timer from it. The activity always finishes, so it never stays behind in the
	 * back stack.
	 */
	protected void onPause() {
		super.onPause();
		// Used to cancel the lockout counter when the activity is about to go
		// away.
		if (lockoutTimer != null) {
			lockoutTimer.cancel();
		}	
		finish();

		// the user left this screen, so leave the app as well
		if (leftWhileVisible) {
			MainService.killApp();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		leftWhileVisible = false;
		// resume the lockout countdown if a deadline is pending
		long deadline = lockStore.getLockoutAttemptDeadline();
		if (deadline != 0) {
			startLockoutTimer(deadline);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the wrong-attempt count is saved. onCreate reads it back when the bundle is not
		// null.
		outState.putInt("num_wrong_attempts", numWrongAttempts);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		leftWhileVisible = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}
}
