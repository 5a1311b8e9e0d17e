package org.callatra.research.bp.toolbar;

/**
 * Implemented by a StepLayout to receive clicks on the toolbar's left and right icons.
 */
public interface BpTaskToolbarActionManipulator {
    /**
     * Called when the left icon is clicked.
     * @return true if consume message, else false
     */
    boolean bpToolbarLeftIconClicked();

    /**
     * Called when the right icon is clicked.
     * @return true if consume message, else false
     */
    boolean bpToolbarRightIconClicked();
}
