/*
 * Checks the special control screen under Robolectric, with the tab classes given real behaviour
 * by TabContentShadows so the launcher and its tabs can be built. Switching remove_ad on from a
 * screen opened directly stores true, finishes the screen and relaunches the settings launcher as
 * a fresh task with a toast. Switching it off stores false and keeps the screen open until it is
 * paused. The last test reaches a certification dialog from the General tab by a volume key
 * sequence and expects it to fail with only a toast. All tests share the application's preferences
 * and its queue of started activities.
 */
package com.lansator.unitylock.settings;

import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.click;
import static com.lansator.unitylock.settings.SettingsTabGeneralActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.lansator.unitylock.R;
import com.lansator.unitylock.TabContentShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabContentShadows.RealTabActivity.class, TabContentShadows.RealActivityGroup.class,
        TabContentShadows.RealTabHost.class, TabContentShadows.RealTabSpec.class, TabContentShadows.TabActivities.class})
public class SettingsSpecialControlActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The preferences the screens read and write through AppConfig, read back after each click.
    private final SharedPreferences prefs = AppConfig.getPrefs(app);

    @Test
    public void openedDirectlyItStoresRemoveAdAndReopensTheSettings() {
        SettingsSpecialControlActivity s = Robolectric.buildActivity(SettingsSpecialControlActivity.class).setup().get();
        // Runs work posted during setup before the row is clicked.
        ShadowLooper.idleMainLooper();
        click(s, "remove_ad");

        assertTrue(prefs.getBoolean("remove_ad", false));
        assertTrue(s.isFinishing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, settings.getAction());
        assertTrue(settings.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(SettingsTabControllerActivity.class.getName(), settings.getComponent().getClassName());
        // Compared for equality, so no flag beyond these two may be set on the relaunch intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, settings.getFlags());
        assertEquals(app.getString(R.string.remove_ad_activated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningAdsBackOnStaysUntilTheScreenIsLeft() {
        // Committed synchronously before the activity is built, so it starts with ads already
        // removed.
        prefs.edit().putBoolean("remove_ad", true).commit();
        ActivityController<SettingsSpecialControlActivity> c = Robolectric.buildActivity(SettingsSpecialControlActivity.class).setup();
        ShadowLooper.idleMainLooper();
        click(c.get(), "remove_ad");

        assertFalse(prefs.getBoolean("remove_ad", true));
        assertFalse(c.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Leaving the screen is what finishes it in this case; the click alone did not.
        c.pause();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void certificationCannotBeReachedFromHere() throws Exception {
        SettingsTabGeneralActivity g = (SettingsTabGeneralActivity) SettingsTabGeneralActivityTest.openLauncher(app).get()
                .getLocalActivityManager().getActivity("tab1");
        int up = KeyEvent.KEYCODE_VOLUME_UP, down = KeyEvent.KEYCODE_VOLUME_DOWN;
        // This press order on the General tab shows the dialog that the test then takes as the
        // first dialog shown.
        SettingsTabGeneralActivityTest.press(g, up, down, up, up, down, down, up);

        // Any request goes to a closed local proxy port, so nothing leaves this machine.
        String[] keys = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
        String[] saved = new String[keys.length];
        // The current proxy settings are kept, null where unset, so the finally block can put each
        // one back exactly.
        for (int i = 0; i < keys.length; i++) saved[i] = System.getProperty(keys[i]);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 9 on the loopback address; the test expects the request to fail there rather than
        // reach a server.
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        try {
            // Counted before the tap so the loop below waits for a new toast, not an earlier one.
            int toasts = ShadowToast.shownToastCount();
            tap((AlertDialog) ShadowDialog.getShownDialogs().get(0), DialogInterface.BUTTON_POSITIVE);
            // The request runs on its own thread and reports back through the main looper.
            for (int i = 0; i < 500 && ShadowToast.shownToastCount() == toasts; i++) {
                // At most 500 rounds of 20 ms, about ten seconds, before the assertions run
                // anyway.
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            for (int i = 0; i < keys.length; i++) {
                // An unset key is cleared rather than set to null, which System.setProperty
                // rejects, so no proxy setting leaks into later tests in the same JVM.
                if (saved[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], saved[i]);
            }
        }
        assertEquals("Certification was failed...", ShadowToast.getTextOfLatestToast());
        // A failed certification opens nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
