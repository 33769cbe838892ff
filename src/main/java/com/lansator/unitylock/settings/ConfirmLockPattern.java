/*
 * Checks a drawn pattern against the stored one with PatternLockUtils and finishes with RESULT_OK
 * on a match, or at once if no pattern is stored. Wrong drawings are counted, and the eleventh one
 * of 3 or more cells sets a lockout deadline through lockStore. A CountDownTimer then counts down
 * with input disabled, and onResume restarts that timer while a deadline is pending. Padding moved
 * by the user is stored as ratios of the view size and reapplied on the first layout. onPause
 * always finishes the activity, and it also ends the app when the user left through
 * onUserLeaveHint.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.MainService;
import com.lansator.unitylock.lockscreen.LinearLayoutWithDefaultTouchRecepient;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPatternView.Cell;
import com.lansator.unitylock.patternlock.PatternLockUtils;

import java.util.List;
import java.util.Locale;

/**
 * Asks for the saved pattern and finishes with RESULT_OK when it matches (the pattern twin of
 * ConfirmLockPin).
 */
public class ConfirmLockPattern extends Activity {
	private LockPatternView patternView;
	private TextView headerText;
	private TextView footerText;
	private PatternLockUtils lockStore;
	private CountDownTimer lockoutTimer;
	/**
	 * Counts only wrong drawings of 3 or more cells. It is saved across recreation and reset to 0
	 * when a lockout ends.
	 */
	private int numWrongAttempts;

	/**
	 * Set by onUserLeaveHint and cleared by onResume. onPause reads it to decide whether to end
	 * the app.
	 */
	private boolean leftWhileVisible = false;
	private boolean paddingApplied = false;

	private enum LockState {
		NeedToUnlock, NeedToUnlockWrong, LockedOut
	}

	/**
	 * One shared instance, so removeCallbacks in the pattern callbacks can cancel the clear that
	 * scheduleClear queued.
	 */
	private Runnable clearPatternRunnable = new Runnable() {
		public void run() {
			patternView.reset();
		}
	};

	private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		@Override
		public void onDoubleTap(MotionEvent event) {
		}

		@Override
		public void onPaddingChanged(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
			SharedPreferences.Editor clp = AppConfig.getPrefs(getApplicationContext()).edit();
			// Stored as fractions of the view size so they survive a size change. Padding of 80 px
			// on a 400 px wide view is saved as 0.2.
			clp.putFloat("confirm_lockview_padding_left_ratio", (float)paddingLeft/patternView.getWidth());
			clp.putFloat("confirm_lockview_padding_top_ratio", (float)paddingTop/patternView.getHeight());
			clp.putFloat("confirm_lockview_padding_right_ratio", (float)paddingRight/patternView.getWidth());
			clp.putFloat("confirm_lockview_padding_bottom_ratio", (float)paddingBottom/patternView.getHeight());
			clp.commit();
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			if (lockStore.checkPattern(pattern)) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			else if (pattern.size()>=3 && ++numWrongAttempts >= 11) {
				// The deadline comes from lockStore, so onResume can find it and restart the
				// countdown.
				long deadline = lockStore.setLockoutAttemptDeadline();
				startLockoutTimer(deadline);
			} else {
				showState(LockState.NeedToUnlockWrong);
				scheduleClear();
			}
		}

		@Override
		public void onPatternCellAdded(List<Cell> pattern) {
		}

		@Override
		public void onPatternStart() {
			patternView.removeCallbacks(clearPatternRunnable);
		}

		@Override
		public void onPatternAbort() {
			patternView.removeCallbacks(clearPatternRunnable);
		}
	};

	private void startLockoutTimer(long deadline) {
		showState(LockState.LockedOut);
		long elapsedRealtime = SystemClock.elapsedRealtime();
		// The duration is the deadline minus SystemClock.elapsedRealtime(), so the deadline is
		// read on that clock.
		lockoutTimer = new CountDownTimer(
				deadline - elapsedRealtime,
				1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				headerText.setText(R.string.lockpattern_too_many_failed_confirmation_attempts_header);
				// Integer division truncates, so 30500 ms left is shown as 30 seconds.
				final int secondsRemaining = (int) (millisUntilFinished / 1000);
				footerText.setText(getString(R.string.lockpattern_too_many_failed_confirmation_attempts_footer, secondsRemaining));
			}

			@Override
			public void onFinish() {
				// Clearing the count means the next lockout again needs 11 qualifying wrong
				// drawings.
				numWrongAttempts = 0;
				showState(LockState.NeedToUnlock);
			}
		}.start();
	}

	private void scheduleClear() {
		patternView.removeCallbacks(clearPatternRunnable);
		// A wrong drawing stays on screen in Wrong mode for 2 s before the grid clears.
		patternView.postDelayed(clearPatternRunnable, 2000L);
	}

	private void showState(LockState state) {
		switch (state) {
		case LockedOut:
			patternView.reset();
			patternView.setEnabled(false);
			// Returns early, skipping the re-enable below. The header and footer for this state
			// are written by the timer's onTick.
			return;
		case NeedToUnlock:
			headerText.setText(R.string.lockpattern_need_to_unlock);
			footerText.setText(R.string.lockpattern_need_to_unlock_footer);
			break;
		case NeedToUnlockWrong:
			headerText.setText(R.string.lockpattern_need_to_unlock_wrong);
			footerText.setText(R.string.lockpattern_need_to_unlock_wrong_footer);
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			break;
		}
		patternView.setEnabled(true);
		patternView.enableInput();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change language preference
		SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
		if (pref.getBoolean("change_to_english", false)) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}

		lockStore = new PatternLockUtils(getApplicationContext());
		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_lock_pattern);

		headerText = (TextView) findViewById(R.id.headerText);
		patternView = (LockPatternView) findViewById(R.id.lockPattern);
		footerText = (TextView) findViewById(R.id.footerText);
		LinearLayoutWithDefaultTouchRecepient topLayout = (LinearLayoutWithDefaultTouchRecepient) findViewById(R.id.topLayout);
		topLayout.setDefaultTouchRecepient(patternView);
		patternView.setTactileFeedbackEnabled(pref.getBoolean("tactile_feedback", false));
		patternView.setOnPatternListener(patternListener);
		patternView.setGestureDetection(true, true);
		patternView.setColors(pref.getInt("lock_tile_color", 0x00000000),
				pref.getInt("lock_tile_edge_color", 0x00000000));

		// The default 0xff000000 is opaque black.
		topLayout.setBackgroundColor(pref.getInt("settings_confirm_lock_bgcolor", 0xff000000));

		// Runs before the early-finish check, so the views are set even when the activity finishes
		// at once.
		showState(LockState.NeedToUnlock);

		if (savedInstanceState != null) {
			numWrongAttempts = savedInstanceState.getInt("num_wrong_attempts");
		} else {
			// On first launch, if no pattern is set, then finish with success.
			if (!lockStore.isPatternSet()) {
				setResult(RESULT_OK);
				finish();
			}
		}

		// the saved padding ratios are applied once, at the first layout
		paddingApplied = false;
		// The listener fires on every layout pass. The flag limits the work to the first pass,
		// when patternView already has its real width and height.
		headerText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (! paddingApplied) {
					SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
					// Each side defaults to 0.2. At a 400 px width that is 80 px of padding.
					float left = pref.getFloat("confirm_lockview_padding_left_ratio", 0.2f);
					float top = pref.getFloat("confirm_lockview_padding_top_ratio", 0.2f);
					float right = pref.getFloat("confirm_lockview_padding_right_ratio", 0.2f);
					float bottom = pref.getFloat("confirm_lockview_padding_bottom_ratio", 0.2f);
					patternView.updateLayout((int)(left * patternView.getWidth()),(int)(top * patternView.getHeight()),(int)(right * patternView.getWidth()),(int)(bottom * patternView.getHeight()));
					paddingApplied = true;
				}
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// Used to cancel the lockout counter when the activity is about to go away.
		if (lockoutTimer != null) {
			lockoutTimer.cancel();
		}
		// The activity never outlives a pause, so a later check always starts from onCreate again.
		finish();

		// the user left this screen, so leave the app as well
		if (leftWhileVisible) {
			// onUserLeaveHint runs before onPause when the user leaves by their own action, so
			// this ends the app only in that case.
			MainService.killApp();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared here so that returning to the screen and later pausing for another reason does
		// not end the app.
		leftWhileVisible = false;
		// resume the lockout countdown if a deadline is pending
		long deadline = lockStore.getLockoutAttemptDeadline();
		// A value of 0 means no lockout is pending. Any other value restarts the countdown and
		// disables input again.
		if (deadline != 0) {
			startLockoutTimer(deadline);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the counter is saved. The lockout itself lives in lockStore.
		outState.putInt("num_wrong_attempts", numWrongAttempts);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Read in onPause to end the app once this screen goes away.
		leftWhileVisible = true;
	}
}
