// Replaces ResearchStack's ViewUtils (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import android.text.InputFilter;

import java.util.Arrays;

public class ViewUtils {
    private ViewUtils() {
    }

    /** A new array of the given filters with one more at the end. */
    public static InputFilter[] addFilter(InputFilter[] existing, InputFilter newFilter) {
        InputFilter[] filters = Arrays.copyOf(existing, existing.length + 1);
        filters[existing.length] = newFilter;
        return filters;
    }
}
