package org.callatra.research.bp.toolbar;

/**
 * Implemented by a StepLayout. BpTaskToolbar.refreshViewBehindToolbar checks for it, and otherwise
 * uses its defaultBehindToolbar setting.
 */
public interface BpTaskBehindToolbarManipulator {
    /**
     * Whether or not the StepLayout should be placed behind the toolbar. If using toolbar title, just add extra
     * padding at the top with a placeholder view. Most layouts will look bad if they go behind the toolbar, especially
     * swipable, learning steps. The toolbar title view should not be in the same layout as the step view so it doesn't
     * move when the step scrolls, for example.
     * @return true if step layout should be placed behind toolbar, else false
     */
    boolean bpToolbarStepLayoutBehind();
}
