// Replaces ResearchStack's FormatHelper (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/** The date format of stored date strings. */
public class FormatHelper {
    public static final DateFormat DEFAULT_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private FormatHelper() {
    }
}
