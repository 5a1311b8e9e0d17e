package org.callatra.research.bp.step;

/**
 * Accepts a listener that is notified when a form result changes.
 */
public interface BpFormStepLayoutResultChangedController {
    /**
     * The given listener is the one told of each form result change.
     */
    void setResultChangedListener(BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener onResultChangedNotifyListener);
}
