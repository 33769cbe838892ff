/*
 * Robolectric tests drive the widget list screen and the widget dialog activity through the picker
 * and configure steps, with the shadow AppWidgetManager binding ids as the system would. The list
 * lives in the AppConfig preferences under "lock_widget_registered_list" as comma-separated
 * "id:-1:-1:flag" entries, where the last field is 1 when the widget is enabled and 0 when it is
 * switched off. pickAndBind plays the picker's part: it takes the pick request the activity has
 * already started, binds that request's id and returns RESULT_OK. A test must therefore start the
 * pick before calling it, and a configure request, if any, follows it.
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import com.lansator.unitylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetListRegistrationActivityTest {
    /**
     * The same preferences the screen writes, so tests can seed the stored list and read it back
     * directly.
     */
    private SharedPreferences prefs;
    private AppWidgetManager widgets;

    @Before
    public void setUp() {
        // Runs before the preferences are read, so that a list cached by an earlier test is not
        // seen by this one.
        ListTestSupport.resetCaches();
        prefs = AppConfig.getPrefs(RuntimeEnvironment.getApplication());
        widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The provider component is always the same ClockWidget; only the label, which appears in the
     * "was added" toast, and the configure component differ. A null configure means the add
     * completes straight after the pick, as the first test shows.
     */
    private AppWidgetProviderInfo provider(String label, ComponentName configure) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.alpha", "com.example.alpha.ClockWidget");
        info.label = label;
        info.configure = configure;
        return info;
    }

    /** The picker binds the allocated id to the provider and returns it, as the system picker does. */
    private ShadowActivity.IntentForResult pickAndBind(Activity a, AppWidgetProviderInfo info) {
        // Taking the next started-for-result intent consumes it, so a later call in the same test
        // sees the configure request instead.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.intent.getAction());
        // Picks use request code 256; configure requests use 512.
        assertEquals(256, pick.requestCode);
        // The activity allocates the id and places it in the pick intent; -1 would mean no id was
        // sent.
        int id = pick.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // The id is bound before the result is delivered, because the activity then reads this
        // provider info for the id, for the toast label and the configure component.
        shadowOf(widgets).addBoundWidget(id, info);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return pick;
    }

    @Test
    public void addedWidgetIsStoredEnabledUpToFiveAndCanBeSwitchedOffAndDeleted() {
        // Four entries, the second switched off, so one more add reaches the limit of five.
        String four = "11:-1:-1:1,12:-1:-1:0,13:-1:-1:1,14:-1:-1:1";
        prefs.edit().putString("lock_widget_registered_list", four).commit();
        WidgetListRegistrationActivity a = Robolectric.buildActivity(WidgetListRegistrationActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        View add = a.findViewById(R.id.buttonNewWidgetAdd);
        assertEquals(View.VISIBLE, add.getVisibility());

        // Adding appends "id:-1:-1:1", enabled by default, to the end of the list. The add button
        // then becomes INVISIBLE because five entries are stored.
        add.performClick();
        int id = pickAndBind(a, provider("Clock", null)).intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        assertEquals(four + "," + id + ":-1:-1:1", prefs.getString("lock_widget_registered_list", null));
        assertEquals("Clock was added", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, add.getVisibility());

        LinearLayout rows = (LinearLayout) a.findViewById(R.id.layoutRegWidgetList);
        assertEquals(5, rows.getChildCount());
        // A tap on the new fifth row flips its last field from 1 to 0 and leaves the other entries
        // alone.
        rows.getChildAt(4).performClick();
        assertEquals(four + "," + id + ":-1:-1:0", prefs.getString("lock_widget_registered_list", null));

        // A long click opens a delete confirmation; the negative button keeps all five rows.
        assertTrue(rows.getChildAt(4).performLongClick());
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(5, rows.getChildCount());
        // Row 1 holds entry 12. Confirming removes only that entry, which leaves four rows, so the
        // add button is VISIBLE again.
        rows.getChildAt(1).performLongClick();
        ListTestSupport.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("11:-1:-1:1,13:-1:-1:1,14:-1:-1:1," + id + ":-1:-1:0", prefs.getString("lock_widget_registered_list", null));
        assertEquals(4, rows.getChildCount());
        assertEquals(View.VISIBLE, add.getVisibility());
    }

    @Test
    public void dialogActivityPicksConfiguresAndReturnsTheWidgetId() {
        // This activity starts the pick during setup, so no click is needed before pickAndBind.
        Activity a = Robolectric.buildActivity(AppWidgetDialogActivity.class).setup().get();
        ComponentName configure = new ComponentName("com.example.alpha", "com.example.alpha.ClockConfig");
        int id = pickAndBind(a, provider("Clock", configure)).intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        // Because the provider has a configure component, the activity next starts
        // ACTION_APPWIDGET_CONFIGURE aimed at that component, carrying the same id.
        ShadowActivity.IntentForResult config = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, config.intent.getAction());
        assertEquals(configure, config.intent.getComponent());
        assertEquals(id, config.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(512, config.requestCode);

        // When configure returns OK, the activity hands the id back as its own OK result and
        // finishes.
        shadowOf(a).receiveResult(config.intent, Activity.RESULT_OK,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void screenStaysWhilePickerAndConfigureAreOpenAndFinishesOnLeaveAfterTheAdd() {
        // The controller is kept so the lifecycle can be stepped while the picker and configure
        // screens are in front.
        ActivityController<WidgetListRegistrationActivity> c = Robolectric.buildActivity(
                WidgetListRegistrationActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        WidgetListRegistrationActivity a = c.get();
        a.findViewById(R.id.buttonNewWidgetAdd).performClick();
        // Being paused and stopped while the picker is up must not finish the screen, or the pick
        // result would have nowhere to go.
        c.pause().stop();                                              // the picker in front
        assertFalse(a.isFinishing());
        int id = pickAndBind(a, provider("Clock", new ComponentName("com.example.alpha", "com.example.alpha.ClockConfig")))
                .intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        ShadowActivity.IntentForResult config = shadowOf(a).getNextStartedActivityForResult();
        // Delivering the pick result brings the screen back; it is then paused and stopped again
        // while the configure screen is in front.
        c.start().resume().pause().stop();                             // the configure screen in front
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(config.intent, Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        c.start().resume();
        // The list starts empty, so after configure succeeds the stored value is just this one
        // enabled entry.
        assertEquals(id + ":-1:-1:1", prefs.getString("lock_widget_registered_list", null));
        // With the add done, leaving the screen is enough to finish it.
        c.pause();                                                     // the user leaves the screen
        assertTrue(a.isFinishing());
    }
}
