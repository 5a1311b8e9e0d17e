// Replaces ResearchStack's PermissionRequestManager (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Answers and requests the permissions the task framework's permission steps ask for. */
public abstract class PermissionRequestManager {
    private static PermissionRequestManager instance;

    public static PermissionRequestManager getInstance() {
        return instance;
    }

    static void init(PermissionRequestManager manager) {
        instance = manager;
    }

    public abstract boolean hasPermission(Context context, String permissionId);

    /** True for permissions the app grants itself rather than the system. */
    public abstract boolean isNonSystemPermission(String permissionId);

    public abstract void onRequestNonSystemPermission(Activity activity, String permissionId);

    public abstract boolean onNonSystemPermissionResult(Activity activity, int requestCode, int resultCode, Intent data);
}
