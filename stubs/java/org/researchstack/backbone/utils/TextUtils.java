// Replaces ResearchStack's TextUtils (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import android.content.Context;
import android.content.res.Configuration;

/** Text helpers. */
public class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Caps the font scale of the context's resources at maxScale. */
    public static void adjustFontScale(Configuration configuration, Context context, float maxScale) {
        if (configuration.fontScale > maxScale) {
            configuration.fontScale = maxScale;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
    }
}
