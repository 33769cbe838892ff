/*
 * Checks AdIntervalChecker.isAdIntervalPassed against the ad_open_lasttime stamp it keeps in the
 * AppConfig prefs. The first call stores the current time and returns false. A stamp one minute
 * short of five hours old still gives false. A stamp one minute past gives true and is left
 * unchanged.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lansator.unitylock.settings.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The five-hour interval since the first recorded ad opening. */
@RunWith(RobolectricTestRunner.class)
public class AdIntervalCheckerTest {
	/**
	 * 5 × 60 × 60 × 1000 = 18,000,000 ms.
	 */
	private static final long FIVE_HOURS = 5L * 60 * 60 * 1000;

	@Test
	public void firstCallRecordsTheTimeAndOnlyMoreThanFiveHoursPass() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = AppConfig.getPrefs(context);
		long before = System.currentTimeMillis();
		assertFalse(AdIntervalChecker.isAdIntervalPassed(context));
		long recorded = prefs.getLong("ad_open_lasttime", 0);
		// The stored stamp must lie between the clock readings taken before and after the call.
		assertTrue(recorded >= before && recorded <= System.currentTimeMillis());

		prefs.edit().putLong("ad_open_lasttime", System.currentTimeMillis() - FIVE_HOURS + 60000).commit();
		assertFalse(AdIntervalChecker.isAdIntervalPassed(context));
		long old = System.currentTimeMillis() - FIVE_HOURS - 60000;
		prefs.edit().putLong("ad_open_lasttime", old).commit();
		assertTrue(AdIntervalChecker.isAdIntervalPassed(context));
		// A passed interval does not move the stamp forward.
		assertEquals(old, prefs.getLong("ad_open_lasttime", 0));
	}
}
