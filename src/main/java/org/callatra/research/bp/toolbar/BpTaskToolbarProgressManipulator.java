package org.callatra.research.bp.toolbar;

/**
 * Checked by refreshStepProgress. When false, both the step progress text and the toolbar progress
 * bar are hidden. Layouts that don't implement this always show progress.
 */
public interface BpTaskToolbarProgressManipulator {
    /**
     * Whether or not this is progress tracking relevant to the users (e.g. some stats view may be relevant to
     * the user). If a step is just a button and doesn't contain meaningful information, it's not a real step and
     * probably isn't included in the steps progress calculations.
     * @return true if either text progress or progress bar should be shown, else false
     */
    boolean bpToolbarShowProgress();
}
