package org.callatra.research.bp.toolbar;

/**
 * Checked on the StepLayout by refreshViewHideToolbar. Without it, the toolbar view stays visible.
 */
public interface BpTaskHideToolbarManipulator {
    /**
     * If true, hide toolbar
     * @return true to hide toolbar, else false to show toolbar
     */
    boolean bpToolbarHide();
}
