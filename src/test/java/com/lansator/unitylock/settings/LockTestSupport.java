/*
 * Helpers for lock-screen tests: key files, the stores' static "is set" flags, touches on the
 * pattern grid and PIN pad, and driving the paused main looper. Every change to the key files is
 * followed by syncKeyFlags, so the flags match the files before a screen checks them. draw and tap
 * turn cell indexes and digits into touch coordinates from the view's padding and square size, so
 * both need a laid-out view.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lansator.unitylock.patternlock.LockPatternView;
import com.lansator.unitylock.patternlock.LockPinView;
import com.lansator.unitylock.patternlock.PatternLockUtils;
import com.lansator.unitylock.patternlock.PinLockUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Key files, touches on the pattern grid and the PIN pad, and the main looper, for the lock screens' tests. */
final class LockTestSupport {
	/**
	 * Absolute path of the app's files directory under Robolectric's data directory, where the
	 * four key files are looked up.
	 */
	static final String DIR = Environment.getDataDirectory().getAbsolutePath() + "/data/com.lansator.unitylock/files/";

	private LockTestSupport() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Removes the four key files: no pattern or PIN saved. */
	static void removeKeys() {
		for (String name : new String[]{"gesture.key", "another_gesture.key", "pin.key", "another_pin.key"}) {
			// Deleting an absent file does nothing, so this also works on a clean start.
			new File(DIR + name).delete();
		}
		syncKeyFlags();
	}

	/**
	 * The stores' "is set" flags are statics that a FileObserver keeps on a device (on CLOSE_WRITE too).
	 * Robolectric's FileObserver reports only create/delete, from its own thread, so the flags are set
	 * here from the files as the observer would have set them.
	 */
	static void syncKeyFlags() {
		// Building the stores first means any flag values they set on construction are overwritten
		// below from the files.
		new PatternLockUtils(app());
		new PinLockUtils(app());
		flag(PatternLockUtils.class, "gestureFileExists", "gesture.key");
		flag(PatternLockUtils.class, "anotherGestureFileExists", "another_gesture.key");
		flag(PinLockUtils.class, "pinFileExists", "pin.key");
		flag(PinLockUtils.class, "anotherPinFileExists", "another_pin.key");
	}

	private static void flag(Class<?> store, String field, String file) {
		AtomicBoolean set;
		try {
			set = ReflectionHelpers.getStaticField(store, field);
		} catch (RuntimeException noSuchFlag) {
			// getStaticField throws when the field is absent, which is taken as a store without
			// such a flag.
			return; // a store that reads its file each time needs nothing here
		}
		// Set only for a non-empty file; an absent file has length 0, so it counts as unset just
		// like an empty one.
		set.set(new File(DIR + file).length() > 0);
	}

	static void savePattern(int... cells) {
		new PatternLockUtils(app()).savePattern(cells(cells));
		syncKeyFlags();
	}

	static void savePin(Integer... digits) {
		new PinLockUtils(app()).savePin(Arrays.asList(digits));
		syncKeyFlags();
	}

	/** Cells by index row*3+column. */
	static List<LockPatternView.Cell> cells(int... cells) {
		List<LockPatternView.Cell> result = new ArrayList<LockPatternView.Cell>();
		// Index 5 becomes row 1, column 2 and index 7 becomes row 2, column 1.
		for (int c : cells) result.add(LockPatternView.Cell.get(c / 3, c % 3));
		return result;
	}

	/** Draws through the centres of the given cells (index row*3+column), finger down to finger up. */
	static void draw(LockPatternView view, int... cells) {
		// Before layout the square size is 0 and every touch would land on the padding corner.
		assertTrue("pattern grid laid out", view.getSquareWidth() > 0);
		// All events share one timestamp, so the gesture takes no simulated time.
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			x = view.getPaddingLeft() + (cells[i] % 3 + 0.5f) * view.getSquareWidth();
			// With no padding and 100 px squares, cell 4 gives x = y = 150, the centre of the
			// middle square.
			y = view.getPaddingTop() + (cells[i] / 3 + 0.5f) * view.getSquareHeight();
			touch(view, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
		}
		// The finger lifts where the last cell was drawn, ending the pattern.
		touch(view, t, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the keys of the PIN pad (1-9 in three rows, then CLR 0 DEL). */
	static void tap(LockPinView view, int... digits) {
		assertTrue("PIN pad laid out", view.getSquareWidth() > 0);
		long t = SystemClock.uptimeMillis();
		for (int d : digits) {
			int row = d == 0 ? 3 : (d - 1) / 3;
			// Digit 7 maps to row 2, column 0 and digit 0 to row 3, column 1, between CLR and DEL.
			int column = d == 0 ? 1 : (d - 1) % 3;
			float x = view.getPaddingLeft() + (column + 0.5f) * view.getSquareWidth();
			float y = view.getPaddingTop() + (row + 0.5f) * view.getSquareHeight();
			touch(view, t, MotionEvent.ACTION_DOWN, x, y);
			touch(view, t, MotionEvent.ACTION_UP, x, y);
		}
	}

	private static void touch(View view, long time, int action, float x, float y) {
		// Meta state 0 means no modifier keys; the event is recycled once the view has handled it.
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
