/*
 * Robolectric tests of LockNowActivity's device-admin flow and of the receiver it asks the system
 * to enable. With no active admin, the activity shows a notice dialog. Its positive button starts
 * the system add-admin request, and only an OK result with the admin then active ends in a locked
 * keyguard. Declining the request or cancelling the notice finishes the activity without locking.
 * The shadowed DevicePolicyManager never activates the admin by itself, so tests mark it active
 * before delivering a result. The last test checks that the manifest makes MyDeviceReceiver a
 * device admin allowed to force a lock.
 */
package com.lansator.unitylock.locknow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;


import com.lansator.unitylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockNowActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The component the activity must put into EXTRA_DEVICE_ADMIN, and the one tests mark active;
     * ComponentName equality compares package and class name.
     */
    private final ComponentName admin = new ComponentName(app, MyDeviceReceiver.class);

    /**
     * The keyguard-locked flag of the shadowed KeyguardManager is the only sign of locking these
     * tests check.
     */
    private boolean keyguardLocked() {
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void asksForDeviceAdminThenLocks() {
        LockNowActivity a = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        // Returns the latest dialog shown in this test, since Robolectric resets it between tests;
        // that reset is also what lets activeAdminLocksAtOnce expect null.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.device_admin_notice_title), shadowOf(notice).getTitle().toString());
        assertFalse(keyguardLocked());

        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks reach their listener through a main-looper message, so the
        // looper must idle before the started request can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, req.intent.getAction());
        assertEquals(admin, req.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(1, req.requestCode);

        // Marks the admin active first, because the shadow does not turn RESULT_OK into an active
        // admin.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        // receiveResult matches the earlier request by its intent and calls the activity's
        // onActivityResult with that request code.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertTrue(keyguardLocked());
        assertTrue(a.isFinishing());
    }

    @Test
    public void activeAdminLocksAtOnce() {
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        LockNowActivity a = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        // Null means no dialog was shown at all, since the admin was active before the activity
        // was created.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(keyguardLocked());
        assertTrue(a.isFinishing());
    }

    @Test
    public void declinedOrCancelledAdminFinishesWithoutLocking() {
        LockNowActivity a = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // First case: the system request returns RESULT_CANCELED, so no lock happens even though
        // the activity finishes.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertFalse(keyguardLocked());
        assertTrue(a.isFinishing());

        LockNowActivity b = Robolectric.buildActivity(LockNowActivity.class).setup().get();
        // Second case: cancelling the notice itself, as a back press would, ends the flow before
        // any admin request.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyguardLocked());
        assertTrue(b.isFinishing());
        // Null proves that no add-admin request was started for the cancelled notice.
        assertNull(shadowOf(b).getNextStartedActivityForResult());
    }

    /** The system accepts ACTION_ADD_DEVICE_ADMIN only for a device-admin receiver whose policies allow lockNow. */
    @Test
    public void myDeviceReceiverIsADeviceAdminWithForceLock() throws Exception {
        // GET_META_DATA is needed because DeviceAdminInfo reads the receiver's device-admin
        // meta-data to learn its policies.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        assertEquals(MyDeviceReceiver.class.getName(), found.get(0).activityInfo.name);
        assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, found.get(0).activityInfo.permission);
        // The constructor throws if the meta-data is missing or cannot be parsed, which is why the
        // test declares throws Exception.
        DeviceAdminInfo info = new DeviceAdminInfo(app, found.get(0));
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
