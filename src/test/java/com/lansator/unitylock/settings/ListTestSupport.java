/*
 * Helpers shared by the settings list tests. installLauncherApp registers an app with
 * ShadowPackageManager so it shows up among launcher activities. resetCaches must run before an
 * activity is built, so that background work runs at once and each list screen opens its database
 * anew. press and idle push dialog clicks and posted work through the paused main looper, and
 * indexOfLabel finds a row by its item's label field.
 */
package com.lansator.unitylock.settings;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/** Shared setup for the registration-list tests: installed launcher apps and a clean app-list cache. */
final class ListTestSupport {
    private ListTestSupport() {}

    /** Installs a launcher activity pkg/.Main labelled label, as the system would list it. */
    static ComponentName installLauncherApp(String pkg, String label) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // Adds the activity and, when needed, its package, so the package info read next exists.
        ActivityInfo ai = spm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        spm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        // The label is set on the activity, its package and the activity's application info, so it
        // shows whichever of them the code reads.
        ai.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter is what makes queries for launcher activities return this
        // component.
        spm.addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /** AsyncTasks run inline; statics that cache a database of an earlier test's context are dropped. */
    static void resetCaches() {
        // Tasks run on the calling thread; work they post to the main looper still needs idle().
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override public void execute(Runnable r) { r.run(); }
        });
        // Nulling these statics makes each screen open its database again with the current test's
        // context.
        ReflectionHelpers.setStaticField(AppLockListRegistrationActivity.class, "appDatabase", null);
        ReflectionHelpers.setStaticField(KidsLockListRegistrationActivity.class, "appDatabase", null);
        ReflectionHelpers.setStaticField(WidgetListRegistrationActivity.class, "database", null);
        ReflectionHelpers.setStaticField(ApplicationIconPickerActivity.class, "database", null);
        ReflectionHelpers.setStaticField(ApplicationExtractImagePickerActivity.class, "appDatabase", null);
        ReflectionHelpers.setStaticField(WiFiRegistrationForAppLockPreference.class, "database", null);
        ReflectionHelpers.setStaticField(WiFiRegistrationForScreenLockPreference.class, "database", null);
    }

    /** Clicks a dialog button; AlertDialog delivers the click through the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so the dialog's listener has run before the caller asserts.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Index of the adapter row whose item has the given label (read through the label field). */
    static int indexOfLabel(ListView lv, String label) {
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object entry = adapter.getItem(i);
            // String.valueOf accepts a null or CharSequence label; the first matching row wins and
            // -1 means none.
            if (label.equals(String.valueOf((Object) ReflectionHelpers.getField(entry, "label")))) return i;
        }
        return -1;
    }
}
