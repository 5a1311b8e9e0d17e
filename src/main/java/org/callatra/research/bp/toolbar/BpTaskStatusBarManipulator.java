package org.callatra.research.bp.toolbar;

import android.support.annotation.ColorRes;

public interface BpTaskStatusBarManipulator {
    /**
     * The status bar color. Can be a different color for each step.
     *
     * @return color resource for status bar background.
     */
    @ColorRes
    int bpStatusBarColor();

    /**
     * Return this from bpStatusBarColor to keep the toolbar's defaultStatusBarColor.
     */
    int DEFAULT_COLOR = -1;
}
