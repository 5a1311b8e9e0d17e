/*
 * Checks how the permission manager handles its notification permission, which is granted through
 * a screen's result and not the system dialog. Only one request code's result is handled. That
 * result grants the permission on OK and takes it back on cancel, while other codes leave it
 * unchanged.
 */
package org.callatra.bridge.researchstack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BpPermissionRequestManagerTest {

    @Test
    public void notificationPermissionFollowsTheReminderScreensResult() {
        // The activity is only instantiated, not created. It serves as the context the permission
        // state is read and written through.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        BpPermissionRequestManager manager = new BpPermissionRequestManager();
        String notifications = BpPermissionRequestManager.PERMISSION_NOTIFICATIONS;

        // Notifications are not a system permission, so their result goes through
        // onNonSystemPermissionResult.
        assertTrue(manager.isNonSystemPermission(notifications));
        // Request code 143 with OK is handled and grants the permission.
        assertTrue(manager.onNonSystemPermissionResult(activity, 143, Activity.RESULT_OK, null));
        assertTrue(manager.hasPermission(activity, notifications));

        // Request code 142 is not handled, so the grant from before is kept.
        assertFalse(manager.onNonSystemPermissionResult(activity, 142, Activity.RESULT_CANCELED, null));
        assertTrue(manager.hasPermission(activity, notifications));

        // The same code canceled is handled and revokes the permission.
        assertTrue(manager.onNonSystemPermissionResult(activity, 143, Activity.RESULT_CANCELED, null));
        assertFalse(manager.hasPermission(activity, notifications));
    }
}
