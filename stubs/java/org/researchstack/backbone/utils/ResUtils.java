// Replaces ResearchStack's ResUtils (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import android.content.Context;

/** Looks up the app's resources by the names that JSON files give; 0 when there is none. */
public class ResUtils {
    private ResUtils() {
    }

    public static int getDrawableResourceId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getStringResourceId(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    public static int getColorResourceId(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    private static int getResourceId(Context context, String name, String type) {
        return name == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
