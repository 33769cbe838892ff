/*
 * Drives the settings launcher activity under Robolectric as a user would on first start and
 * prints a text transcript. It shows the title and version, any toast, and the terms dialog with
 * its buttons. After accepting, it shows the tabs, the first tab's preference tree, every activity
 * started and whether the settings are visible. The Config shadows let the real TabActivity and
 * TabHost run, so the tabs and their child activities exist to be read.
 */
package com.lansator.unitylock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lansator.unitylock.settings.SettingsTabControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not a test: its name keeps it out of the normal run): opens the launcher activity
 * as on a first start and prints what it shows.
 *
 *     mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabContentShadows.RealTabActivity.class, TabContentShadows.RealActivityGroup.class,
        TabContentShadows.RealTabHost.class, TabContentShadows.RealTabSpec.class, TabContentShadows.TabActivities.class})
public class StartApp {

    @Test
    public void start() {
        SettingsTabControllerActivity a = Robolectric.buildActivity(SettingsTabControllerActivity.class).setup().get();
        // Runs the work the activity posted to the main looper, such as the dialog and toast,
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + a.getTitle() + " " + ((TextView) a.findViewById(R.id.app_version)).getText());
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
        }

        // Expects the most recent dialog to be the terms AlertDialog; if another dialog came last,
        // the cast or the view lookup stops the run with an exception.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("-- dialog: " + ((ShadowAlertDialog) Shadow.extract(terms)).getTitle());
        String text = ((TextView) terms.findViewById(R.id.textview_terms_and_conditions)).getText().toString();
        // Prints at most the first 300 characters, one output line per text line.
        for (String line : text.substring(0, Math.min(text.length(), 300)).split("\n")) {
            System.out.println("   | " + line);
        }
        System.out.println("   | ...");
        System.out.println("   [" + terms.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]  ["
                + terms.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");

        System.out.println("-- tap " + terms.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Accepting the terms lets the activity carry on; idling again runs whatever that click
        // posted.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TabWidget tabs = a.getTabHost().getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            View tab = tabs.getChildTabViewAt(i);
            // A tab whose indicator is not VISIBLE is still counted, and it is listed with a note.
            System.out.println("-- tab " + (i + 1) + ": " + ((TextView) tab.findViewById(android.R.id.title)).getText()
                    + (tab.getVisibility() == View.VISIBLE ? "" : "  (hidden until the service is started)"));
        }
        // tab1 is the id the first tab's activity was started under; the TabActivities shadow
        // returns it from its own map.
        PreferenceActivity general = (PreferenceActivity) a.getLocalActivityManager().getActivity("tab1");
        printPreferences(general.getPreferenceScreen(), "   ");

        ShadowActivity shadow = Shadow.extract(a);
        // Drains the queue of started intents: explicit ones print their class's short name,
        // implicit ones their action.
        for (Intent next; (next = shadow.getNextStartedActivity()) != null; ) {
            System.out.println("-- opens: " + (next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction()));
        }
        System.out.println("-- settings shown: " + (a.getTabHost().getVisibility() == View.VISIBLE
                ? "yes" : "no, behind the lock (a pattern or PIN is asked for or chosen first)"));
    }

    private static void printPreferences(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + (p instanceof PreferenceGroup ? "[" + p.getTitle() + "]" : p.getTitle()));
            if (p instanceof PreferenceGroup) {
                printPreferences((PreferenceGroup) p, indent + "   ");
            }
        }
    }
}
