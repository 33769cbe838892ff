/*
 * Robolectric tests for the top action settings, which store a display name under
 * "lock_top_action_standing_by_name" and an intent URI under "lock_top_action_standing_by_intent",
 * read back with Intent.parseUri. The menu dialog stores no action or opens the app picker or the
 * shortcut list, and those store the pick and finish. Further tests start the dialog activities
 * that the stored intent launches at lock time. Setup installs two fake launcher apps and makes
 * AsyncTask work run inline; idle() then drains the main looper so the scan's results reach the
 * dialogs. Every dialog under test is fetched by dialog id 1.
 */
package com.lansator.unitylock.settings.topaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import com.lansator.unitylock.R;
import com.lansator.unitylock.originalshortcut.ImmediateScreenLockAndOffShortcutActivity;
import com.lansator.unitylock.originalshortcut.ImmediateScreenLockAndOffShortcutTriggerActivity;
import com.lansator.unitylock.settings.AppConfig;
import com.lansator.unitylock.settings.SettingsTabControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TopActionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppConfig.getPrefs(app);

    @Before
    public void setUp() {
        ApplicationDialogActivity.database = null; // static, would keep the previous test's files dir
        // Background work runs on the calling thread; what it posts to the main looper waits until
        // idle() is called.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installLauncherApp("com.example.alpha", "Alpha");
        installLauncherApp("com.example.beta", "Beta");
    }

    @After
    public void tearDown() {
        // Resets the executor override so it does not carry into other test classes.
        ShadowPausedAsyncTask.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the package an activity pkg + ".Main" with a MAIN/LAUNCHER filter, so launcher queries
     * find it under the label from nonLocalizedLabel.
     */
    private void installLauncherApp(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = pkg + ".Main";
        act.applicationInfo = ai;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(act);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), launcher);
        shadowOf(app.getPackageManager()).setApplicationIcon(pkg, // a device always has one; Robolectric gives null
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    /** Taps the grid cell with this label in the app grid dialog of an ApplicationDialogActivity. */
    private void tapApp(ApplicationDialogActivity a, String label) {
        // The app grid is the custom view of dialog 1; each item is an AppItem matched by its
        // label.
        GridView grid = (GridView) shadowOf((AlertDialog) shadowOf(a).getDialogById(1)).getView();
        for (int i = 0; i < grid.getCount(); i++) {
            if (label.equals(((ApplicationDialogActivity.AppItem) grid.getItemAtPosition(i)).label)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // Fails loudly instead of passing with no tap when the label is missing.
        throw new AssertionError(label + " not in the grid");
    }

    private ShortCutDialogActivity shortcutList() {
        return Robolectric.buildActivity(ShortCutDialogActivity.class).setup().get();
    }

    /**
     * Parsed with flags 0, so the stored string must be in the intent URI form.
     */
    private Intent storedIntent() throws Exception {
        return Intent.parseUri(prefs.getString("lock_top_action_standing_by_intent", null), 0);
    }

    @Test
    public void menuStoresNoActionOrOpensThePickers() {
        // Non-empty values are seeded so that the assertions prove item 0 overwrote them; the "x"
        // is never parsed.
        prefs.edit().putString("lock_top_action_standing_by_name", "Alpha").putString("lock_top_action_standing_by_intent", "x").commit();
        TopActionMenuDialogActivity m = Robolectric.buildActivity(TopActionMenuDialogActivity.class).setup().get();
        AlertDialog menu = (AlertDialog) shadowOf(m).getDialogById(1);
        assertEquals(app.getString(R.string.select_item), shadowOf(menu).getTitle().toString());
        assertEquals(3, menu.getListView().getCount());
        // Cleared first, so that the later true proves choosing an item set it.
        SettingsTabControllerActivity.returnedFromChild = false;
        // Item 0 is no action: the name becomes the no_action string and the intent an empty
        // string.
        shadowOf(menu).clickOnItem(0);
        assertEquals(app.getString(R.string.no_action), prefs.getString("lock_top_action_standing_by_name", null));
        assertEquals("", prefs.getString("lock_top_action_standing_by_intent", null));
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertEquals(app.getString(R.string.no_action), ShadowToast.getTextOfLatestToast());
        assertTrue(m.isFinishing());
        assertTrue(SettingsTabControllerActivity.returnedFromChild);

        // Items 1 and 2 only open a picker and store nothing, so the no_action name from above
        // remains at the end.
        m = Robolectric.buildActivity(TopActionMenuDialogActivity.class).setup().get();
        shadowOf((AlertDialog) shadowOf(m).getDialogById(1)).clickOnItem(1);
        assertEquals(ApplicationDialogActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        m = Robolectric.buildActivity(TopActionMenuDialogActivity.class).setup().get();
        shadowOf((AlertDialog) shadowOf(m).getDialogById(1)).clickOnItem(2);
        Intent shortcuts = shadowOf(m).getNextStartedActivity();
        assertEquals(ShortCutDialogActivity.class.getName(), shortcuts.getComponent().getClassName());
        // Only the NEW_TASK bit is masked out and checked; other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shortcuts.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(app.getString(R.string.no_action), prefs.getString("lock_top_action_standing_by_name", null));
    }

    @Test
    public void pickedApplicationIsStoredAsNameAndIntent() throws Exception {
        ApplicationDialogActivity a = Robolectric.buildActivity(ApplicationDialogActivity.class).setup().get();
        // The scan completes only after idle(); the update flag of 1 shows the app list was
        // written once.
        idle();
        assertEquals(1L, dbUpdateFlag());
        tapApp(a, "Beta");
        assertEquals("Beta", prefs.getString("lock_top_action_standing_by_name", null));
        Intent stored = storedIntent();
        // The stored intent targets the picked app's launcher activity and keeps
        // CATEGORY_LAUNCHER.
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), stored.getComponent());
        assertTrue(stored.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getString(R.string.item_registered, "Beta"), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    private long dbUpdateFlag() {
        // Read from the default preferences, not from AppConfig's preferences.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("applist_db_update_flag", 0);
    }

    /** Refresh rescans the apps; the grid then shown must list what was rescanned. */
    @Test
    public void refreshShowsTheRescannedApps() {
        ApplicationDialogActivity a = Robolectric.buildActivity(ApplicationDialogActivity.class).setup().get();
        idle();
        // Installed after the first scan, so only a rescan can list it; it is expected in the
        // first cell, ahead of Alpha and Beta.
        installLauncherApp("com.example.aardvark", "Aardvark");
        AlertDialog shown = (AlertDialog) shadowOf(a).getDialogById(1);
        // The button in the dialog's custom title starts the rescan.
        shadowOf(shown).getCustomTitleView().findViewById(R.id.custom_dialog_title_button_imageview).performClick();
        idle();
        // Fetched again, since the rescan may show a new dialog under id 1.
        shown = (AlertDialog) shadowOf(a).getDialogById(1);
        assertTrue(shown.isShowing());
        GridView grid = (GridView) shadowOf(shown).getView();
        assertEquals("Aardvark", ((TextView) grid.getChildAt(0).findViewById(R.id.add_list_text)).getText().toString());
        // Uses the real child view, so the click goes through the cell as the user would tap it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("Aardvark", prefs.getString("lock_top_action_standing_by_name", null));
    }

    /** The scan's progress is published as a percentage, so the bar's maximum must stay 100. */
    @Test
    public void appScanProgressIsAPercentage() {
        Robolectric.buildActivity(ApplicationDialogActivity.class).setup();
        // The progress dialog is shown during setup, before idle() lets the scan publish anything.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        idle();
        int apps = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0).size();
        assertEquals(100, progress.getMax());
        // The last published value is (n-1)*100/n for n launcher activities, for example 2 gives
        // 50 and 4 gives 75. That value needs a maximum of 100 to read as a percentage.
        assertEquals((apps - 1) * 100 / apps, progress.getProgress());
    }

    @Test
    public void builtInShortcutsAreStored() throws Exception {
        ShortCutDialogActivity s = shortcutList();
        AlertDialog list = (AlertDialog) shadowOf(s).getDialogById(1);
        // List positions used here: 0 app launcher, 1 current tasks, 3 status bar, 4 home;
        // creators start at 5.
        shadowOf(list).clickOnItem(3);
        assertEquals(app.getString(R.string.app_name_status_bar), prefs.getString("lock_top_action_standing_by_name", null));
        assertEquals(StartNotificationBarActivity.class.getName(), storedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.item_registered, app.getString(R.string.app_name_status_bar)), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isFinishing());

        s = shortcutList();
        shadowOf((AlertDialog) shadowOf(s).getDialogById(1)).clickOnItem(1);
        // Current tasks first asks which task list to use; the positive button with the default
        // choice selects the system recents.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name_current_tasks), shadowOf(choice).getTitle().toString());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // system recents, the default choice
        // The store happens only after the looper is drained, so idle() comes before the reads.
        idle();
        assertEquals(app.getString(R.string.app_name_current_tasks), prefs.getString("lock_top_action_standing_by_name", null));
        assertEquals(CurrentTasksListDialogActivity.class.getName(), storedIntent().getComponent().getClassName());
        assertTrue(storedIntent().getBooleanExtra("isDefaultRecentApps", false));

        s = shortcutList();
        shadowOf((AlertDialog) shadowOf(s).getDialogById(1)).clickOnItem(4);
        assertEquals(app.getString(R.string.app_name_home), prefs.getString("lock_top_action_standing_by_name", null));
        // Home is stored as an intent with CATEGORY_HOME rather than a fixed component.
        assertTrue(storedIntent().hasCategory(Intent.CATEGORY_HOME));

        s = shortcutList();
        shadowOf((AlertDialog) shadowOf(s).getDialogById(1)).clickOnItem(0);
        // The launcher entry stores AppLauncherDialogActivity itself; the app is picked at lock
        // time.
        assertEquals(AppLauncherDialogActivity.class.getName(), storedIntent().getComponent().getClassName());
    }

    /** Positions 5 on are the system's shortcut creators; the creator's result is stored. */
    @Test
    public void createdShortcutIsStored() throws Exception {
        ShortCutDialogActivity s = shortcutList();
        AlertDialog list = (AlertDialog) shadowOf(s).getDialogById(1);
        String title = app.getString(R.string.additional_shortcut_immediate_screenlock_off_title);
        // Searched by label from 5 on, because the number and order of the system's creators are
        // not fixed. An absent title would end in an exception rather than a clean failure.
        int pos = 5;
        while (!title.equals(((ShortCutDialogActivity.ShortcutListAdapter.ListItem) list.getListView().getItemAtPosition(pos)).label)) {
            pos++;
        }
        shadowOf(list).clickOnItem(pos);
        ShadowActivity.IntentForResult creator = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(ImmediateScreenLockAndOffShortcutTriggerActivity.class.getName(), creator.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, creator.intent.getAction());
        // 0x200 is 512.
        assertEquals(0x200, creator.requestCode);
        // The trigger activity is only created, then its own result code and intent are fed back
        // as the creator's result.
        Activity t = Robolectric.buildActivity(ImmediateScreenLockAndOffShortcutTriggerActivity.class, creator.intent).create().get();
        shadowOf(s).receiveResult(creator.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());

        assertEquals(app.getString(R.string.additional_shortcut_immediate_screenlock_off_title),
                prefs.getString("lock_top_action_standing_by_name", null));
        assertEquals(ImmediateScreenLockAndOffShortcutActivity.class.getName(), storedIntent().getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    /** The app launcher and the home screen are two entries of the list; their stored names must tell them apart. */
    @Test
    public void appLauncherEntryIsNotNamedLikeTheHomeEntry() {
        shadowOf((AlertDialog) shadowOf(shortcutList()).getDialogById(1)).clickOnItem(0);
        String launcher = prefs.getString("lock_top_action_standing_by_name", null);
        shadowOf((AlertDialog) shadowOf(shortcutList()).getDialogById(1)).clickOnItem(4);
        assertNotEquals(prefs.getString("lock_top_action_standing_by_name", null), launcher);
    }

    @Test
    public void appLauncherAtLockTimeStartsThePickedApp() throws Exception {
        shadowOf((AlertDialog) shadowOf(shortcutList()).getDialogById(1)).clickOnItem(0);
        Intent atLock = storedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // as MainReceiver launches it
        AppLauncherDialogActivity l = Robolectric.buildActivity(AppLauncherDialogActivity.class, atLock).setup().get();
        idle();
        // Clears earlier starts, so the next started activity is the one the tap launched.
        shadowOf(app).clearNextStartedActivities();
        tapApp(l, "Alpha");
        Intent started = shadowOf(l).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"), started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertTrue(l.isFinishing());
        // Launching an app at lock time leaves the stored setting unchanged.
        assertEquals(AppLauncherDialogActivity.class.getName(), storedIntent().getComponent().getClassName()); // setting kept
    }

    @Test
    public void currentTasksAtLockTimeListsAndStartsRecentApps() throws Exception {
        ShortCutDialogActivity s = shortcutList();
        shadowOf((AlertDialog) shadowOf(s).getDialogById(1)).clickOnItem(1);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Choice 1 is this app's own task list; the positive button then stores it.
        choice.getListView().performItemClick(null, 1, 1); // this app's task list dialog
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent atLock = storedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The app's own list is marked by the absence of isDefaultRecentApps.
        assertFalse(atLock.hasExtra("isDefaultRecentApps"));

        ActivityManager.RecentTaskInfo beta = new ActivityManager.RecentTaskInfo();
        beta.id = 12;
        beta.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example.beta", "com.example.beta.Main"));
        // A single running recent task for Beta.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(beta));

        CurrentTasksListDialogActivity c = Robolectric.buildActivity(CurrentTasksListDialogActivity.class, atLock).setup().get();
        GridView grid = (GridView) shadowOf((AlertDialog) shadowOf(c).getDialogById(1)).getView();
        // Exactly the one recent task is shown.
        assertEquals(1, grid.getCount());
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(c).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), started.getComponent());
        assertTrue(c.isFinishing());
    }

    private static ActivityManager.RecentTaskInfo task(int id, String pkg, String cls) {
        ActivityManager.RecentTaskInfo t = new ActivityManager.RecentTaskInfo();
        t.id = id;
        t.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, cls));
        return t;
    }

    /** Running tasks come first, then tasks no longer running (id -1); one entry per app; no apps without a launcher entry. */
    @Test
    public void recentTasksListRunningAppsFirstOncePerApp() {
        // Gamma needs a launcher entry, or its task would be filtered out.
        installLauncherApp("com.example.gamma", "Gamma");
        // Traced: Beta 7 and Gamma 9 are running and come first in order. Beta -1 and Beta Other
        // are later tasks of Beta and are dropped. The nolauncher task has no launcher entry and
        // is dropped. Alpha -1 comes last, giving beta, gamma, alpha.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Arrays.asList(
                task(-1, "com.example.alpha", "com.example.alpha.Main"),
                task(7, "com.example.beta", "com.example.beta.Main"),
                task(-1, "com.example.beta", "com.example.beta.Main"),
                task(8, "com.example.nolauncher", "com.example.nolauncher.Service"),
                task(9, "com.example.gamma", "com.example.gamma.Main"),
                task(10, "com.example.beta", "com.example.beta.Other")));
        CurrentTasksListDialogActivity c = Robolectric.buildActivity(CurrentTasksListDialogActivity.class).setup().get();
        GridView grid = (GridView) shadowOf((AlertDialog) shadowOf(c).getDialogById(1)).getView();
        String[] shown = new String[grid.getCount()];
        for (int i = 0; i < shown.length; i++) {
            // Grid items are the RecentTaskInfo objects themselves, compared by package.
            shown[i] = ((ActivityManager.RecentTaskInfo) grid.getItemAtPosition(i)).baseIntent.getComponent().getPackageName();
        }
        assertEquals(Arrays.asList("com.example.beta", "com.example.gamma", "com.example.alpha"), Arrays.asList(shown));
    }

    @Test
    public void notificationBarAtLockTimeFinishes() {
        // Started as at lock time, with NEW_TASK; the activity finishes during setup.
        Intent atLock = new Intent(app, StartNotificationBarActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity n = Robolectric.buildActivity(StartNotificationBarActivity.class, atLock).setup().get();
        assertTrue(n.isFinishing());
    }
}
