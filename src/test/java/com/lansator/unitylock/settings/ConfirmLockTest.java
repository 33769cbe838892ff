/*
 * Drives ConfirmLockPin and ConfirmLockPattern against keys saved by LockTestSupport. The tests
 * cover a match, a mismatch, finishing at once when nothing is saved, and cancelling on pause.
 * They also cover the one-minute lockout: its deadline is stored in preferences and shared by
 * every screen. The volume-key emergency mode is tested too. A fixed sequence of key presses opens
 * a dialog, and then 16 presses spell the stored code bit by bit, highest bit first. The code is
 * kept encrypted with BlowfishCipher under a key built from the account name, and entering it
 * deletes the key files and turns the lock flags off.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.LockTestSupport.app;
import static com.lansator.unitylock.settings.LockTestSupport.draw;
import static com.lansator.unitylock.settings.LockTestSupport.idle;
import static com.lansator.unitylock.settings.LockTestSupport.idleFor;
import static com.lansator.unitylock.settings.LockTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockcontroller.BlowfishCipher;
import com.lansator.unitylock.lockcontroller.LockLayer;
import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPinView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

/** Confirming the saved PIN or pattern: a match, a mismatch, the lockout after 11 wrong tries, the emergency reset. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmLockTest {

	@Before
	@After
	public void noKeys() {
		LockTestSupport.removeKeys();
	}

	/**
	 * Returns the controller, not the activity, so a test can drive the lifecycle, such as pause.
	 */
	private static <T extends Activity> ActivityController<T> start(Class<T> type) {
		ActivityController<T> c = Robolectric.buildActivity(type, new Intent(app(), type)).setup();
		idle();
		return c;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theSavedPinUnlocksAndAWrongOneIsShown() {
		LockTestSupport.savePin(4, 8, 1, 5);
		ConfirmLockPin a = start(ConfirmLockPin.class).get();
		assertEquals("Enter your PIN", text(a, R.id.headerText));
		LockPinView pad = a.findViewById(R.id.lockPin);

		tap(pad, 4, 8, 1, 6);
		assertEquals("Wrong, try again", text(a, R.id.headerText));
		assertEquals("Try again.", text(a, R.id.footerText));
		assertFalse(a.isFinishing());

		idleFor(2000);
		tap(pad, 4, 8, 1, 5);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/**
	 * With no key saved, both screens finish with RESULT_OK in setup, so callers are never
	 * blocked.
	 */
	@Test
	public void withNothingSavedBothConfirmationsAnswerOkAtOnce() {
		ConfirmLockPin pin = start(ConfirmLockPin.class).get();
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		ConfirmLockPattern pattern = start(ConfirmLockPattern.class).get();
		assertTrue(pattern.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pattern).getResultCode());
	}

	@Test
	public void leavingTheConfirmationClosesItWithoutOk() {
		LockTestSupport.savePin(4, 8, 1, 5);
		ActivityController<ConfirmLockPin> c = start(ConfirmLockPin.class);
		// Pausing finishes the screen with RESULT_CANCELED, so leaving it never counts as a
		// confirmation.
		c.pause();
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
	}

	@Test
	public void elevenWrongPinsLockTheScreenForAMinute() {
		LockTestSupport.savePin(4, 8, 1, 5);
		ConfirmLockPin a = start(ConfirmLockPin.class).get();
		LockPinView pad = a.findViewById(R.id.lockPin);
		// Ten wrong PINs only show the mismatch, and the 11th triggers the lockout.
		for (int i = 0; i < 10; i++) tap(pad, 1, 1, 1, 1);
		assertEquals("Wrong, try again", text(a, R.id.headerText));

		tap(pad, 1, 1, 1, 1);
		// Lets the posted lockout display run before the header and countdown are read.
		idle();
		assertEquals("Too many incorrect attempts", text(a, R.id.headerText));
		assertTrue(text(a, R.id.footerText).matches("Try again in (59|60) seconds\\."));
		long deadline = AppConfig.getPrefs(app()).getLong("lockscreen.lockoutattemptdeadline", 0);
		// The deadline is measured in elapsedRealtime milliseconds, and one minute ahead gives a
		// value in (now + 59000, now + 60000].
		assertTrue(deadline > SystemClock.elapsedRealtime() + 59000 && deadline <= SystemClock.elapsedRealtime() + 60000);
		// The right PIN is ignored while locked out.
		tap(pad, 4, 8, 1, 5);
		assertFalse(a.isFinishing());

		// The deadline is kept, so the screen opened again is still locked out.
		ConfirmLockPin again = start(ConfirmLockPin.class).get();
		assertEquals("Too many incorrect attempts", text(again, R.id.headerText));

		idleFor(60000);
		// Once the minute passes, the first screen returns to normal entry by itself, and the
		// saved PIN works again.
		assertEquals("Enter your PIN", text(a, R.id.headerText));
		tap(pad, 4, 8, 1, 5);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void theSavedPatternUnlocksAndAWrongOneIsShown() {
		LockTestSupport.savePattern(0, 1, 2, 5, 8);
		ConfirmLockPattern a = start(ConfirmLockPattern.class).get();
		assertEquals("Draw your pattern", text(a, R.id.headerText));
		LockPatternView grid = a.findViewById(R.id.lockPattern);

		draw(grid, 0, 1, 2, 5);
		assertEquals("Wrong, try again", text(a, R.id.headerText));
		assertFalse(a.isFinishing());

		idleFor(2000);
		draw(grid, 0, 1, 2, 5, 8);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void onlyPatternsOfThreeDotsOrMoreCountTowardsTheLockout() {
		LockTestSupport.savePattern(0, 1, 2, 5, 8);
		ConfirmLockPattern a = start(ConfirmLockPattern.class).get();
		LockPatternView grid = a.findViewById(R.id.lockPattern);
		// Eleven 2-dot patterns do not count at all. Only the 3-dot ones move towards the 11 that
		// lock the screen.
		for (int i = 0; i < 11; i++) draw(grid, 6, 7);
		for (int i = 0; i < 10; i++) draw(grid, 6, 7, 8);
		assertEquals("Wrong, try again", text(a, R.id.headerText));

		draw(grid, 6, 7, 8);
		idle();
		assertEquals("Too many incorrect attempts", text(a, R.id.headerText));
		assertTrue(text(a, R.id.footerText).matches("Try again in (59|60) seconds\\."));
		draw(grid, 0, 1, 2, 5, 8);
		assertFalse(a.isFinishing());

		idleFor(60000);
		assertEquals("Draw your pattern", text(a, R.id.headerText));
		draw(grid, 0, 1, 2, 5, 8);
		assertTrue(a.isFinishing());
	}

	/**
	 * Sends only ACTION_DOWN events: true is volume up and false is volume down.
	 */
	private static void press(Activity a, boolean... ups) {
		for (boolean up : ups) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN));
		}
	}

	private static final boolean U = true, D = false;

	@Test
	public void theVolumeKeyEmergencyCodeClearsTheLocks() throws Exception {
		LockTestSupport.savePin(4, 8, 1, 5);
		LockTestSupport.savePattern(0, 1, 2, 5, 8);
		// The code the developer would give back for this device (no Google account: "None"): 43690 = 1010101010101010.
		SharedPreferences prefs = AppConfig.getPrefs(app());
		// Stores 43690 encrypted under this device's account key. The lock flags are set on so the
		// reset can be seen turning them off.
		prefs.edit().putString("emergency_code", BlowfishCipher.encrypt("None+placeholder_salt", "43690"))
				.putBoolean("service_start_pre", true).putBoolean("screen_lock_start", true)
				.putBoolean("app_lock_start", true).putBoolean("set_boot_lock_home", true).commit();

		// A wrong code changes nothing.
		ConfirmLockPin a = start(ConfirmLockPin.class).get();
		// This 7-press sequence opens the emergency dialog. Here the neutral button leads on to
		// code entry.
		press(a, U, U, D, U, D, D, U);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Emergency mode", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("Emergency Mode", text(a, R.id.headerText));
		// Sixteen downs spell 0, not 43690, so the screen stays open and pin.key remains.
		press(a, D, D, D, D, D, D, D, D, D, D, D, D, D, D, D, D);
		assertFalse(a.isFinishing());
		assertTrue(new File(LockTestSupport.DIR + "pin.key").exists());

		ConfirmLockPin b = start(ConfirmLockPin.class).get();
		press(b, U, U, D, U, D, D, U);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// 43690 written highest bit first, with 1 as up, alternates U and D sixteen times.
		press(b, U, D, U, D, U, D, U, D, U, D, U, D, U, D, U, D);
		assertTrue(b.isFinishing());
		assertFalse(new File(LockTestSupport.DIR + "pin.key").exists());
		assertFalse(new File(LockTestSupport.DIR + "gesture.key").exists());
		// The reset empties the stored code and turns each of the four flags off, along with
		// deleting both key files.
		assertEquals("", prefs.getString("emergency_code", null));
		assertFalse(prefs.getBoolean("service_start_pre", true));
		assertFalse(prefs.getBoolean("screen_lock_start", true));
		assertFalse(prefs.getBoolean("app_lock_start", true));
		assertFalse(prefs.getBoolean("set_boot_lock_home", true));
		assertEquals("Emergency reset done: the locks have been turned off.", ShadowToast.getTextOfLatestToast());

		// After the 3-second delay, the last broadcast sent is the stop_service action.
		idleFor(3000);
		Intent stop = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
		assertEquals("com.lansator.unitylock.lockcontroller.MainService.stop_service", stop.getAction());
	}

	@Test
	public void theEmergencyDialogStaysAtBackAndACodeThatCantBeDecodedClearsNothing() throws Exception {
		LockTestSupport.savePin(4, 8, 1, 5);
		// kept under another account than this device's ("None")
		AppConfig.getPrefs(app()).edit()
				.putString("emergency_code", BlowfishCipher.encrypt("someone@example.com+placeholder_salt", "43690")).commit();
		ConfirmLockPin a = start(ConfirmLockPin.class).get();
		press(a, U, U, D, U, D, D, U);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back does not dismiss the emergency dialog.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		press(a, D, D, D, D, D, D, D, D, D, D, D, D, D, D, D, D);
		assertFalse(a.isFinishing());
		assertTrue(new File(LockTestSupport.DIR + "pin.key").exists());
	}

	@Test
	public void theCodeALockScreenShowsServesTheEmergencyResetHereToo() throws Exception {
		LockTestSupport.savePin(4, 8, 1, 5);
		SharedPreferences prefs = AppConfig.getPrefs(app());
		// These two settings are put in place before the lock layer starts.
		prefs.edit().putString("lock_screen_type", "1").putString("app_lock_background", "1").commit();
		// the app lock makes the code (no Google account: "None") when its key sequence is entered
		LockLayer.getInstance().startLock(app(), app().getPackageName());
		// The first view added to the window manager is the lock overlay, and the emergency key
		// sequence is sent to it.
		View lock = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app().getSystemService(Context.WINDOW_SERVICE))).getViews().get(0);
		for (boolean up : new boolean[] {U, U, D, U, D, D, U}) {
			lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN));
		}
		// Reads back the code the overlay generated, by decrypting it with this device's key.
		int code = Integer.parseInt(BlowfishCipher.decrypt("None+placeholder_salt", prefs.getString("emergency_code", null)));
		LockLayer.getInstance().stopLock();

		ConfirmLockPin a = start(ConfirmLockPin.class).get();
		press(a, U, U, D, U, D, D, U);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Presses the code's 16 bits from bit 15 down to bit 0, with up for a 1. For 43690 this
		// starts with up, because bit 15 is 1.
		for (int bit = 15; bit >= 0; bit--) {
			press(a, (code >> bit & 1) == 1);
		}
		assertTrue(a.isFinishing());
		assertFalse(new File(LockTestSupport.DIR + "pin.key").exists());
	}
}
