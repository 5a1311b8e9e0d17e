package org.callatra.research.bp.toolbar;

import android.support.annotation.ColorRes;

public interface BpSubmitBarManipulator {
    /**
     * The color for the submit bar. Can be a different color for each step.
     * @return color resource for submit bar background.
     */
    @ColorRes
    int bpSubmitBarColor();

    /**
     * Sentinel return value for bpSubmitBarColor, meaning there is no step-specific color.
     */
    int DEFAULT_COLOR = -1;
}
