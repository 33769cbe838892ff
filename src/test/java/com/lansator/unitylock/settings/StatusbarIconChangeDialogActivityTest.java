/*
 * Drives the status bar icon picker end to end under Robolectric, then hands its output to the
 * service. It builds the picker activity, checks that the grid offers one cell per entry in
 * AppConfig.iconResIds, and clicks the fourth cell. The click must store index 3 in the prefs,
 * show a toast, finish the activity and start MainService with the show-icon action. That same
 * intent is then fed to the service, which must post notification 1 whose small icon is
 * AppConfig.iconResIds[3].
 */
package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.lansator.unitylock.lockcontroller.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatusbarIconChangeDialogActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedIconIsStoredAndShownInTheStatusBar() {
        StatusbarIconChangeDialogActivity a = Robolectric.buildActivity(StatusbarIconChangeDialogActivity.class).setup().get();
        LinearLayout root = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) root.getChildAt(0);
        assertEquals(AppConfig.iconResIds.length, grid.getAdapter().getCount());
        // Runs every task queued on the main looper before the click, so work posted during setup
        // has finished.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 3 and id 3 pick the fourth icon; the checks below expect that index in the
        // prefs and in iconResIds[3].
        grid.performItemClick(grid.getChildAt(3), 3, 3);

        assertEquals(3, AppConfig.getPrefs(app).getInt("statusbar_icon_index", -1));
        assertEquals("New Icon is registerd", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // Takes the first service start recorded by the shadow application and not yet read, which
        // the click must have produced.
        Intent show = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), show.getComponent().getClassName());
        assertEquals("com.lansator.unitylock.lockcontroller.MainService.show_statusbar_icon", show.getAction());

        // the running service shows the picked icon (built without onCreate, which needs the signed plug-in)
        MainService service = Robolectric.buildService(MainService.class, show).get();
        // The show intent is delivered directly with flags 0 and startId 1.
        service.onStartCommand(show, 0, 1);
        // Reads the notification posted with id 1 through the shadowed NotificationManager.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(AppConfig.iconResIds[3], n.getSmallIcon().getResId());
    }
}
