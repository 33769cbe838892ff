/*
 * Checks how the pattern and PIN key stores save, compare and clear the lock keys, using the same
 * calls the lock screens make. Each test builds a fresh PatternLockUtils or PinLockUtils on the
 * Robolectric application context and saves a key. It then checks which inputs match. The main and
 * "another" keys live in separate files under DIR, and removeKeyFiles deletes all four after every
 * test so no key carries over into the next one.
 */
package com.lansator.unitylock.patternlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.lansator.unitylock.settings.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The lock pattern and PIN, and their "another" second ones, saved and checked as the lock screens do. */
@RunWith(RobolectricTestRunner.class)
public class LockKeyStoreTest {
	/**
	 * The app's files directory under the Robolectric data directory, where the key files are
	 * written and later deleted.
	 */
	private static final String DIR = Environment.getDataDirectory().getAbsolutePath() + "/data/com.lansator.unitylock/files/";
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Runs after each test and deletes only the key files. The "ever chosen" preference flags are
	 * left as they are.
	 */
	@After
	public void removeKeyFiles() {
		for (String name : new String[]{"gesture.key", "another_gesture.key", "pin.key", "another_pin.key"}) {
			new File(DIR + name).delete();
		}
	}

	/**
	 * Maps a cell index 0–8 on the 3×3 grid to row c / 3 and column c % 3. For example, 5 becomes
	 * row 1, column 2, and 8 becomes row 2, column 2.
	 */
	private static List<LockPatternView.Cell> pattern(int... cells) {
		List<LockPatternView.Cell> result = ListFactory.create();
		for (int c : cells) result.add(LockPatternView.Cell.get(c / 3, c % 3));
		return result;
	}

	@Test
	public void savedPatternMatchesOnlyItselfAndClearingItLetsAnyThrough() {
		PatternLockUtils utils = new PatternLockUtils(context);
		utils.savePattern(pattern(0, 1, 2, 5, 8));
		assertEquals(20, new File(DIR + "gesture.key").length());
		assertEquals(1, AppConfig.getPrefs(context).getInt("lockscreen.patterneverchosen", 0));
		assertTrue(utils.checkPattern(pattern(0, 1, 2, 5, 8)));
		// The same cells in reverse order fail, so the order of the cells counts, not just which
		// cells are used.
		assertFalse(utils.checkPattern(pattern(8, 5, 2, 1, 0)));
		// A prefix of the saved pattern fails, so the length must match as well.
		assertFalse(utils.checkPattern(pattern(0, 1, 2, 5)));

		// Saving null clears the key, and after that checkPattern accepts any pattern.
		utils.savePattern(null);
		assertTrue(utils.checkPattern(pattern(6, 7, 8)));
	}

	@Test
	public void anotherPatternMatchesOnlyOnceSavedAndOnlyItself() {
		PatternLockUtils utils = new PatternLockUtils(context);
		// Unlike checkPattern, matchesAnotherPattern rejects everything while no second pattern
		// has been saved.
		assertFalse(utils.matchesAnotherPattern(pattern(0, 4, 8)));
		utils.saveAnotherPattern(pattern(0, 4, 8));
		assertTrue(utils.matchesAnotherPattern(pattern(0, 4, 8)));
		assertFalse(utils.matchesAnotherPattern(pattern(2, 4, 6)));
		// The main pattern is another file: still unset, so it lets any pattern through.
		assertTrue(utils.checkPattern(pattern(2, 4, 6)));
	}

	@Test
	public void savedPinMatchesOnlyItselfAndAnotherPinIsSeparate() {
		PinLockUtils utils = new PinLockUtils(context);
		utils.savePin(Arrays.asList(1, 2, 3, 4));
		assertEquals(1, AppConfig.getPrefs(context).getInt("lockscreen.pineverchosen", 0));
		assertTrue(utils.checkPin(Arrays.asList(1, 2, 3, 4)));
		assertFalse(utils.checkPin(Arrays.asList(4, 3, 2, 1)));
		assertFalse(utils.checkPin(Arrays.asList(1, 2, 3, 4, 5)));

		// Before saveAnotherPin, the main PIN does not count as the second one.
		assertFalse(utils.matchesAnotherPin(Arrays.asList(1, 2, 3, 4)));
		utils.saveAnotherPin(Arrays.asList(9, 0, 9, 0));
		assertTrue(utils.matchesAnotherPin(Arrays.asList(9, 0, 9, 0)));
		assertFalse(utils.matchesAnotherPin(Arrays.asList(1, 2, 3, 4)));
		// The second PIN is checked only by matchesAnotherPin, and checkPin still expects 1234.
		assertFalse(utils.checkPin(Arrays.asList(9, 0, 9, 0)));
	}
}
