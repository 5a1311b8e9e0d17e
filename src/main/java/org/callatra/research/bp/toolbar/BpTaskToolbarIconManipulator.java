package org.callatra.research.bp.toolbar;

import android.support.annotation.DrawableRes;

public interface BpTaskToolbarIconManipulator {

    /**
     * Returned as the right icon, this hides the clear menu item. Returned as the left icon, it
     * leaves the current up indicator unchanged.
     */
    int NO_ICON = -1;

    /**
     * The left/up icon of the action bar. Can be a different icon for each step.
     * @return drawable resource for the left/up icon of the action bar.
     */
    @DrawableRes int bpToolbarLeftIcon();

    /**
     * The right/done icon of the action bar. Can be a different icon for each step.
     * @return drawable resource for the right/done icon of the action bar.
     */
    @DrawableRes int bpToolbarRightIcon();
}
