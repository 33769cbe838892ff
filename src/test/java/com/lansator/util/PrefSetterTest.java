/*
 * Tests PrefSetter's check of the app's signature against the value in "app_sign_enc", through the
 * service path setServicePrefFromContext and the activity path setServicePrefFromActivity. Without
 * a matching value, the first check records a day in "the_first_day" and a repeat on the same day
 * changes nothing. A check on a later day turns off four start flags and broadcasts STOP, at once
 * on the service path and only after the user confirms on the activity path. A match removes the
 * recorded day and sets service_start from service_start_pre.
 */
package com.lansator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.lansator.unitylock.settings.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** PrefSetter's rule on the app's signature, as the service and the settings run it. */
@RunWith(RobolectricTestRunner.class)
public class PrefSetterTest {
	/**
	 * Installed as the package signature in setUp; the match test encrypts this same string.
	 */
	private static final String SIGNATURE = "3082010a0282010100c0ffee";
	/**
	 * The only broadcast action that stops() counts.
	 */
	private static final String STOP = "com.lansator.unitylock.lockcontroller.MainService.stop_service";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Changes the shadow package info, so PrefSetter reads this signature for the app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[]{new Signature(SIGNATURE)};
		// PrefSetter writes the default preferences; the app reads them through AppConfig.
		prefs = AppConfig.getPrefs(app);
	}

	/**
	 * Whole days since the epoch plus 2440588; the tests assert that PrefSetter stores this same
	 * number, so today() - 1 is yesterday. Example: at 86400000 ms it gives 2440589.
	 */
	private static int today() {
		return (int) (System.currentTimeMillis() / 86400000L) + 2440588;
	}

	/**
	 * Sets all four flags true, except service_start_pre, which takes the servicePre argument. A
	 * firstDay of 0 leaves "the_first_day" absent, as before any mismatch.
	 */
	private void startWith(boolean servicePre, int firstDay) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("service_start_pre", servicePre).putBoolean("service_start", true)
				.putBoolean("lock_start", true).putBoolean("sidelauncher_menu_start", true);
		if (firstDay != 0) e.putInt("the_first_day", firstDay);
		e.commit();
	}

	private boolean fromService() throws Throwable {
		// The application is also held by a field, so the weak reference stays set during the
		// call.
		return new PrefSetter().setServicePrefFromContext(new WeakReference<Context>(app));
	}

	private List<Intent> stops() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Keeps only STOP broadcasts, so other intents the code sends do not affect the counts.
		sent.removeIf(i -> !STOP.equals(i.getAction()));
		return sent;
	}

	@Test
	public void firstMismatchRecordsTheDayAndSameDayChangesNothing() throws Throwable {
		// No "app_sign_enc" is stored, so the check is a mismatch with no recorded day yet.
		startWith(true, 0);
		assertTrue(fromService());
		assertEquals(today(), prefs.getInt("the_first_day", 0));
		assertTrue(prefs.getBoolean("service_start", false));

		// A second check on the same day keeps the day and the flags and sends no stop.
		assertTrue(fromService());
		assertEquals(today(), prefs.getInt("the_first_day", 0));
		assertTrue(prefs.getBoolean("service_start", false));
		assertTrue(prefs.getBoolean("lock_start", false));
		assertTrue(stops().isEmpty());
	}

	@Test
	public void mismatchOnALaterDayTurnsTheServiceOffAndStopsIt() throws Throwable {
		// A day recorded yesterday makes this check fall on a later day.
		startWith(true, today() - 1);
		assertTrue(fromService());
		for (String key : new String[]{"service_start_pre", "service_start", "lock_start", "sidelauncher_menu_start"}) {
			assertFalse(key, prefs.getBoolean(key, true));
		}
		assertEquals(1, stops().size());
		assertEquals("Service will be stopped!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void matchClearsTheDayAndServiceStartFollowsPre() throws Throwable {
		// Blowfish with the package name bytes as the key, then Base64 without line breaks,
		// applied to the installed signature, gives a value PrefSetter treats as a match.
		SecretKeySpec key = new SecretKeySpec(app.getPackageName().getBytes(), "Blowfish");
		Cipher cipher = Cipher.getInstance("Blowfish");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		String enc = Base64.encodeToString(cipher.doFinal(SIGNATURE.getBytes()), Base64.NO_WRAP);
		// service_start_pre is false and a day is recorded, so the match must clear the day, copy
		// false into service_start and leave lock_start on.
		startWith(false, today() - 3);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_sign_enc", enc).commit();

		assertTrue(fromService());
		assertFalse(prefs.contains("the_first_day"));
		assertFalse(prefs.getBoolean("service_start", true));
		assertTrue(prefs.getBoolean("lock_start", false));
		assertTrue(stops().isEmpty());
	}

	@Test
	public void fromActivityWarnsOnTheSameDayAndStopsOnlyOnALaterDayAfterYes() throws Throwable {
		// A plain Activity only hosts the dialogs PrefSetter shows.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PrefSetter setter = new PrefSetter();
		// On the recorded day itself the activity path only shows a warning and changes no flag.
		startWith(true, today());
		assertTrue(setter.setServicePrefFromActivity(new WeakReference<>(activity)));
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("I suspect that this version is not official. Are you sure?",
				shadowOf(warning).getMessage().toString());
		assertTrue(prefs.getBoolean("service_start", false));

		// On a later day the flags are already off when the dialog shows, but the STOP broadcast
		// waits for its positive button; the dialog cannot be cancelled.
		startWith(true, today() - 1);
		assertTrue(setter.setServicePrefFromActivity(new WeakReference<>(activity)));
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please download the official version instead.", shadowOf(stop).getMessage().toString());
		assertFalse(shadowOf(stop).isCancelable());
		assertFalse(prefs.getBoolean("service_start", true));
		assertFalse(prefs.getBoolean("lock_start", true));
		assertTrue(stops().isEmpty());

		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The broadcast and toast are checked only after the main looper is drained.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, stops().size());
		assertEquals("Service will be stopped!", ShadowToast.getTextOfLatestToast());
	}
}
