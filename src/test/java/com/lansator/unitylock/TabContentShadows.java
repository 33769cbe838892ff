/*
 * Four empty shadows extend Robolectric's base shadows but define no Implementation methods, so
 * the framework's own code runs for those classes. TabActivities takes over LocalActivityManager.
 * It keeps one ActivityController per tab id, tracks which controller is current and whether the
 * host is resumed, and pauses and resumes tab activities so that only the current one is resumed,
 * and only while the host is.
 */
package com.lansator.unitylock;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric fakes TabActivity and TabHost (its TabHost adds no tab indicators); these shadows let the
 * framework's own TabActivity and TabHost run, and start each tab's activity as Android would, as a child
 * of the TabActivity (the one part of LocalActivityManager that Robolectric can't run).
 */
public class TabContentShadows {

    @Implements(TabActivity.class) public static class RealTabActivity extends ShadowActivity {}
    @Implements(android.app.ActivityGroup.class) public static class RealActivityGroup extends ShadowActivity {}
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}

    @Implements(LocalActivityManager.class)
    public static class TabActivities {
        @RealObject LocalActivityManager manager;
        /**
         * Controllers by tab id. An entry lives for the whole test, so a tab's activity is built
         * only once, and switching back reuses it.
         */
        final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        ActivityController<? extends Activity> current;
        /**
         * Mirrors the host's resumed state, so a tab started or switched to later is resumed only
         * while the host is.
         */
        boolean resumed;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> c = started.get(id);
            if (c == null) {
                // Needs an explicit intent; the class named in its component is built with that
                // same intent.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                c = Robolectric.buildActivity(type, intent);
                ((ShadowActivity) Shadow.extract(c.get())).setParent((Activity) ReflectionHelpers.getField(manager, "mParent"));
                // The activity is brought to started but not resumed; resuming happens below or in
                // dispatchResume.
                c.create().start().postCreate(null);
                started.put(id, c);
            }
            // On a switch while the host is resumed, the old tab pauses before the new one
            // resumes; starting the current tab again changes nothing.
            if (resumed && current != c) {
                if (current != null) current.pause();
                c.resume();
            }
            current = c;
            // The real TabHost shows this window's decor view as the tab's content.
            return c.get().getWindow();
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) current.resume();
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            resumed = false;
            if (current != null) current.pause();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Null for an id that was never started.
            return started.containsKey(id) ? started.get(id).get() : null;
        }
    }
}
