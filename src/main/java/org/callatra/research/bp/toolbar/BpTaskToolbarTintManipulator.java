package org.callatra.research.bp.toolbar;

import android.support.annotation.ColorRes;

/**
 * Any tint other than white also switches the step progress text to dark gray.
 */
public interface BpTaskToolbarTintManipulator {
    /**
     * Some layouts may have white text on white background, so they can modify the tint.
     * @return colorResId of tint toolbar
     */
    @ColorRes int bpToolbarTintColor();
}
