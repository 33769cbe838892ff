/*
 * Drives ChooseLockPin and ChooseLockPattern through their flows with Intent extras.
 * confirm_credentials, from_start_service and get_another_pin/pattern decide whether the
 * first-time caution dialog shows, whether a saved key must be confirmed first (ConfirmLockPin,
 * request 55), which file the key goes to and what result code comes back. Each flow is enter,
 * footer right button, enter again, footer right button. Then PinLockUtils or PatternLockUtils
 * checks what was written. Keys are removed before and after each test, so every test starts with
 * no lock saved.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.LockTestSupport.app;
import static com.lansator.unitylock.settings.LockTestSupport.cells;
import static com.lansator.unitylock.settings.LockTestSupport.draw;
import static com.lansator.unitylock.settings.LockTestSupport.idle;
import static com.lansator.unitylock.settings.LockTestSupport.idleFor;
import static com.lansator.unitylock.settings.LockTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.patternlock.PinLockUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** Choosing a PIN or a pattern: entered twice, a mismatch shown, the second PIN and pattern, the first-time caution. */
@RunWith(RobolectricTestRunner.class)
public class ChooseLockTest {

	/**
	 * The key files are removed both before and after each test, so a leftover from a failed run
	 * cannot turn a first-time flow into a change flow.
	 */
	@Before
	@After
	public void noKeys() {
		LockTestSupport.removeKeys();
	}

	/**
	 * Sets the component on the caller's intent, so its extras reach the activity. The idle lets
	 * work the activity posted in onCreate run, such as showing the caution dialog.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent extras) {
		T a = Robolectric.buildActivity(type, extras.setClass(app(), type)).setup().get();
		idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Presses a button on the latest dialog and lets whatever that posts run before the next
	 * assert.
	 */
	private static void clickDialog(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void aPinEnteredTwiceIsSavedAndTheLauncherGetsOk() {
		// No key is saved yet, so even with confirm_credentials set, a caution dialog comes first
		// instead of a confirmation screen.
		ChooseLockPin a = start(ChooseLockPin.class, new Intent().putExtra("key_lock_method", "pin")
				.putExtra("confirm_credentials", true).putExtra("from_start_service", true));
		AlertDialog caution = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Before you set a lock", shadowOf(caution).getTitle().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Enter a new PIN", text(a, R.id.headerText));

		LockPinView pad = a.findViewById(R.id.lockPin);
		tap(pad, 1, 9, 7, 3);
		assertEquals("PIN recorded. PIN:1973", text(a, R.id.headerText));
		// The right footer button moves from the first entry to the confirm step.
		click(a, R.id.footerRightButton);
		assertEquals("Enter the PIN again to confirm", text(a, R.id.headerText));
		tap(pad, 1, 9, 7, 3);
		assertEquals("Your new PIN: 1973", text(a, R.id.headerText));
		click(a, R.id.footerRightButton);

		assertTrue(a.isFinishing());
		// This screen was opened with from_start_service and a PIN was saved, so it returns
		// RESULT_OK. The next test shows the result when from_start_service is missing.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		PinLockUtils pins = new PinLockUtils(app());
		assertTrue(pins.checkPin(Arrays.asList(1, 9, 7, 3)));
		assertFalse(pins.checkPin(Arrays.asList(3, 7, 9, 1)));
	}

	@Test
	public void aPinMismatchIsShownAndTheRightOneStillSaves() {
		// As the General tab opens it: no from_start_service, so a saved PIN answers 1.
		ChooseLockPin a = start(ChooseLockPin.class, new Intent().putExtra("confirm_credentials", true));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		LockPinView pad = a.findViewById(R.id.lockPin);
		tap(pad, 2, 5, 8, 0);
		click(a, R.id.footerRightButton);
		tap(pad, 2, 5, 8, 1);
		assertEquals("Wrong, try again", text(a, R.id.headerText));
		// After a mismatch only the left footer button stays enabled, so the wrong PIN cannot be
		// accepted.
		assertTrue(a.findViewById(R.id.footerLeftButton).isEnabled());
		assertFalse(a.findViewById(R.id.footerRightButton).isEnabled());
		// File.length is 0 for a missing file, so nothing has been written yet.
		assertEquals(0, new File(LockTestSupport.DIR + "pin.key").length());

		// Waits out the 2-second wrong-state display. The next entry is still compared against
		// 2580 from the first step.
		idleFor(2000);
		tap(pad, 2, 5, 8, 0);
		assertEquals("Your new PIN: 2580", text(a, R.id.headerText));
		click(a, R.id.footerRightButton);
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(new PinLockUtils(app()).checkPin(Arrays.asList(2, 5, 8, 0)));
	}

	@Test
	public void theSecondPinGoesToItsOwnFileAndLeavesTheMainOne() {
		LockTestSupport.savePin(1, 2, 3, 4);
		// As the Screen Lock tab opens it.
		ChooseLockPin a = start(ChooseLockPin.class, new Intent().putExtra("confirm_credentials", false)
				.putExtra("from_start_service", true).putExtra("get_another_pin", true));
		// For a second PIN opened with confirm_credentials false, no caution dialog is shown, even
		// though the flow is the same.
		assertNull(ShadowDialog.getLatestDialog());
		LockPinView pad = a.findViewById(R.id.lockPin);
		tap(pad, 9, 0, 9, 0);
		click(a, R.id.footerRightButton);
		tap(pad, 9, 0, 9, 0);
		click(a, R.id.footerRightButton);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		PinLockUtils pins = new PinLockUtils(app());
		assertTrue(pins.matchesAnotherPin(Arrays.asList(9, 0, 9, 0)));
		assertTrue(pins.checkPin(Arrays.asList(1, 2, 3, 4)));
		assertFalse(pins.checkPin(Arrays.asList(9, 0, 9, 0)));
	}

	@Test
	public void theFirstPinCautionOffersAPatternInsteadOrCancels() {
		ChooseLockPin a = start(ChooseLockPin.class, new Intent().putExtra("from_start_service", true));
		assertEquals("Use pattern instead",
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		// The neutral button finishes with 1000, a result distinct from cancel (1), so the caller
		// can tell the choice apart.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		assertEquals(1000, shadowOf(a).getResultCode());

		ChooseLockPin b = start(ChooseLockPin.class, new Intent().putExtra("from_start_service", true));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(b.isFinishing());
		assertEquals(1, shadowOf(b).getResultCode());
	}

	@Test
	public void changingASavedPinAsksForItFirst() {
		LockTestSupport.savePin(1, 2, 3, 4);
		ChooseLockPin a = start(ChooseLockPin.class, new Intent().putExtra("confirm_credentials", true));
		// With a PIN already saved there is no caution. Instead, ConfirmLockPin is started for
		// request 55 while the header waits.
		assertNull(ShadowDialog.getLatestDialog());
		ShadowActivity.IntentForResult confirm = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ConfirmLockPin.class.getName(), confirm.intent.getComponent().getClassName());
		assertEquals(55, confirm.requestCode);
		assertEquals("Enter the PIN again to confirm", text(a, R.id.headerText));
		// A successful confirmation moves the screen on to entering a new PIN.
		shadowOf(a).receiveResult(confirm.intent, Activity.RESULT_OK, null);
		assertEquals("Enter a new PIN", text(a, R.id.headerText));
		assertFalse(a.isFinishing());

		ChooseLockPin b = start(ChooseLockPin.class, new Intent().putExtra("confirm_credentials", true));
		confirm = shadowOf(b).getNextStartedActivityForResult();
		// A cancelled confirmation finishes this screen with 1, so the saved PIN can't be changed
		// without it.
		shadowOf(b).receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
		assertTrue(b.isFinishing());
		assertEquals(1, shadowOf(b).getResultCode());
	}

	@Test
	public void aPatternDrawnTwiceIsSavedAndTheLauncherGetsOk() {
		ChooseLockPattern a = start(ChooseLockPattern.class, new Intent().putExtra("key_lock_method", "pattern")
				.putExtra("confirm_credentials", true).putExtra("from_start_service", true));
		AlertDialog caution = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remember this pattern. If you forget it, you cannot open the settings or unlock the screen.",
				shadowOf(caution).getMessage().toString());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Draw an unlock pattern", text(a, R.id.headerText));

		LockPatternView grid = a.findViewById(R.id.lockPattern);
		draw(grid, 0, 1, 2, 5, 8);
		assertEquals("Pattern recorded", text(a, R.id.headerText));
		click(a, R.id.footerRightButton);
		assertEquals("Draw the pattern again to confirm", text(a, R.id.headerText));
		draw(grid, 0, 1, 2, 5, 8);
		assertEquals("Your new unlock pattern", text(a, R.id.headerText));
		click(a, R.id.footerRightButton);

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		PatternLockUtils patterns = new PatternLockUtils(app());
		assertTrue(patterns.checkPattern(cells(0, 1, 2, 5, 8)));
		assertFalse(patterns.checkPattern(cells(8, 5, 2, 1, 0)));
	}

	@Test
	public void aShortPatternOrAMismatchIsShownAndNothingIsSaved() {
		ChooseLockPattern a = start(ChooseLockPattern.class, new Intent().putExtra("confirm_credentials", true));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		LockPatternView grid = a.findViewById(R.id.lockPattern);
		// Three dots are below the 4-dot minimum, so the pattern is rejected before any confirm
		// step.
		draw(grid, 0, 4, 8);
		assertEquals("Connect at least 4 dots. Try again.", text(a, R.id.headerText));
		assertEquals("Retry", text(a, R.id.footerLeftButton));
		assertFalse(a.findViewById(R.id.footerRightButton).isEnabled());

		// After the short-pattern message clears, a valid 5-dot pattern is drawn, then its 4-dot
		// prefix, which counts as a mismatch.
		idleFor(2000);
		draw(grid, 6, 3, 0, 1, 2);
		click(a, R.id.footerRightButton);
		draw(grid, 6, 3, 0, 1);
		assertEquals("Wrong, try again", text(a, R.id.headerText));
		assertFalse(a.findViewById(R.id.footerRightButton).isEnabled());
		// Leaving at the mismatch returns 1 and writes no gesture file.
		click(a, R.id.footerLeftButton);
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals(0, new File(LockTestSupport.DIR + "gesture.key").length());
	}

	@Test
	public void theSecondPatternGoesToItsOwnFileAndLeavesTheMainOne() {
		LockTestSupport.savePattern(0, 1, 2, 5, 8);
		ChooseLockPattern a = start(ChooseLockPattern.class, new Intent().putExtra("confirm_credentials", false)
				.putExtra("from_start_service", true).putExtra("get_another_pattern", true));
		assertNull(ShadowDialog.getLatestDialog());
		LockPatternView grid = a.findViewById(R.id.lockPattern);
		// A 4-dot second pattern is accepted here because it meets the minimum.
		draw(grid, 6, 7, 8, 4);
		click(a, R.id.footerRightButton);
		draw(grid, 6, 7, 8, 4);
		click(a, R.id.footerRightButton);

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		PatternLockUtils patterns = new PatternLockUtils(app());
		assertTrue(patterns.matchesAnotherPattern(cells(6, 7, 8, 4)));
		assertTrue(patterns.checkPattern(cells(0, 1, 2, 5, 8)));
		assertFalse(patterns.checkPattern(cells(6, 7, 8, 4)));
	}

	@Test
	public void theFirstPatternCautionOffersAPinInstead() {
		ChooseLockPattern a = start(ChooseLockPattern.class, new Intent().putExtra("from_start_service", true));
		assertEquals("Use PIN instead",
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
		// This is the pattern screen's counterpart to the PIN screen's 1000.
		assertEquals(1001, shadowOf(a).getResultCode());
	}
}
