package org.callatra.bridge.researchstack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import org.researchstack.backbone.AppPrefs;
import org.researchstack.backbone.PermissionRequestManager;

/**
 * For each required permission, implements a hasPermission check and, as necessary,
 * non-system permission result and request actions.
 */
public class BpPermissionRequestManager extends PermissionRequestManager{
    /**
     * Request code used to identify the permission request result from the notification preparation screen
     */
    private static final int RESULT_REQUEST_CODE_NOTIFICATION = 143;
    /**
     * An app-defined permission name. It is never checked with checkSelfPermission; its state
     * lives in AppPrefs.
     */
    public static final String PERMISSION_NOTIFICATIONS = "BP.permission.NOTIFICATIONS";

    public BpPermissionRequestManager() {
        int sdkVersion = Build.VERSION.SDK_INT;
    }

    @Override
    public boolean hasPermission(Context context, String permission) {
        switch (permission) {
            case PERMISSION_NOTIFICATIONS:
                // Notifications count as granted when task reminders are enabled
                return AppPrefs.getInstance(context).isTaskReminderEnabled();

            default:
                // Every other string is treated as an Android runtime permission.
                return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public boolean isNonSystemPermission(String permission) {
        switch (permission) {
            // Only the notification permission is non-system. All others go through the system
            // request path.
            case PERMISSION_NOTIFICATIONS:
                return true;
        }

        return false;
    }

    @Override
    public void onRequestNonSystemPermission(Activity context, String permission) {
    }

    /**
     * Returns true only for request code 143, marking the result as handled. Any result code other
     * than RESULT_OK, including cancel, records reminders as not complete.
     */
    @Override
    public boolean onNonSystemPermissionResult(Activity context, int requestCode, int resultCode,
            Intent data) {
        // Only the notification request code is handled here
        if (requestCode == RESULT_REQUEST_CODE_NOTIFICATION) {
            // If task reminder was completed from request result, set value in app prefs
            AppPrefs.getInstance(context).setTaskReminderComplete(resultCode == Activity.RESULT_OK);
            return true;
        }

        return false;
    }
}
