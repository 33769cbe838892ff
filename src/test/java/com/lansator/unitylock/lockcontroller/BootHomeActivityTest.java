/*
 * Tests BootHomeActivity's three outcomes. It starts the HOME component stored in
 * lock_semi_default_home. It offers a chooser of other HOME activities when none is stored or the
 * stored one cannot be started. On a first launch with MainService not running, it brings up the
 * screen lock instead. Stored homes are flattened "package/class" strings, compared through
 * ComponentName.unflattenFromString. BootHomeActivity.homeRedirectPending, the LockController
 * singleton and BackGroundScreenLockActivity's lock outlive each test, so reset puts them back.
 */
package com.lansator.unitylock.lockcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.lockscreen.LockScreenView;
import com.lansator.unitylock.settings.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BootHomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppConfig.getPrefs(app);
    /**
     * The intent the fake HOME resolve infos are registered against.
     */
    private final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

    private android.app.Activity under;

    @org.junit.Before
    public void setUp() {
        // the activity under the overlay, which startLock starts and Robolectric doesn't launch;
        // held here, as its class keeps it only weakly
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        under = Robolectric.buildActivity(BackGroundScreenLockActivity.class).create().get();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @After
    public void reset() {
        // Set back to true so the next test sees a first launch again.
        BootHomeActivity.homeRedirectPending = true;
        LockController.getInstance().stopLock();
        BackGroundScreenLockActivity.closeLock();
    }

    /** A HOME activity; the package is installed with its label unless installed is false. */
    private ResolveInfo home(String pkg, String label, boolean installed) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // An uninstalled package gives a resolve info the chooser cannot use, which it is expected
        // to leave out.
        if (installed) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = ai;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        // Named pkg + ".Launcher", so a stored choice reads "pkg/pkg.Launcher".
        ri.activityInfo.name = pkg + ".Launcher";
        ri.activityInfo.applicationInfo = ai;
        return ri;
    }

    private void assertStartsHome(Intent started, String component) {
        assertEquals(ComponentName.unflattenFromString(component), started.getComponent());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
        // The flags must match exactly; any extra flag fails.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.getFlags());
    }

    @Test
    public void storedHomeIsStarted() {
        prefs.edit().putString("lock_semi_default_home", "com.example.home/com.example.home.Launcher").commit();
        Robolectric.buildActivity(BootHomeActivity.class).setup();
        assertStartsHome(shadowOf(app).getNextStartedActivity(), "com.example.home/com.example.home.Launcher");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aStoredHomeThatIsGoneIsForgottenAndTheChooserOffered() {
        prefs.edit().putString("lock_semi_default_home", "com.example.gone/com.example.gone.Launcher").commit();
        // With activity checking on, starting a component that does not resolve throws. The
        // activity then forgets the stored home and shows the chooser.
        shadowOf(app).checkActivities(true);
        Robolectric.buildActivity(BootHomeActivity.class).setup();
        assertEquals("", prefs.getString("lock_semi_default_home", ""));
        assertEquals(app.getString(R.string.set_semi_default_home),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void chooserOffersTheOtherHomesAndStoresTheChoice() {
        // Four HOME entries, including this app's own package and one that is not installed,
        // neither of which may be listed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(homeIntent, Arrays.asList(
                home("com.example.one", "Home One", true), home(app.getPackageName(), "Own", true),
                home("com.example.gone", "Gone", false), home("com.example.two", "Home Two", true)));
        Robolectric.buildActivity(BootHomeActivity.class).setup();

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.set_semi_default_home), shadowOf(chooser).getTitle().toString());
        ListView list = chooser.getListView();
        assertEquals(2, list.getCount()); // own package and the unresolvable one left out
        assertEquals("Home One", list.getItemAtPosition(0).toString());
        assertEquals("Home Two", list.getItemAtPosition(1).toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Item 1 is "Home Two"; the idle runs the click handler, which stores the choice and
        // starts that home.
        shadowOf(chooser).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.two/com.example.two.Launcher", prefs.getString("lock_semi_default_home", ""));
        assertStartsHome(shadowOf(app).getNextStartedActivity(), "com.example.two/com.example.two.Launcher");
    }

    @Test
    public void firstHomeLaunchWithTheServiceStoppedStartsTheScreenLock() {
        prefs.edit().putBoolean("service_start", true).putBoolean("screen_lock_start", true)
                .putString("lock_background", "1").commit(); // "0" (wallpaper) needs WallpaperManager, which Robolectric 4.18 can't load on sdk 35
        // Marks the service as stopped, the condition for the screen-lock path.
        MainService.running = false;
        BootHomeActivity a = Robolectric.buildActivity(BootHomeActivity.class).create().get();
        assertTrue(a.isFinishing());
        // The lock controller asks for a refresh, one LockScreenView window is added, and
        // BackGroundScreenLockActivity is started with lockActivityRequest.
        assertTrue(LockController.getInstance().needsRefresh());
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> v instanceof LockScreenView).count());
        Intent background = shadowOf(app).getNextStartedActivity();
        assertEquals(BackGroundScreenLockActivity.class.getName(), background.getComponent().getClassName());
        assertTrue(background.getBooleanExtra("lockActivityRequest", false));

        // A second launch in the same state stays open and starts nothing, because the first
        // launch already used the redirect.
        BootHomeActivity again = Robolectric.buildActivity(BootHomeActivity.class).create().get();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
