/*
 * An instruction step whose only addition is choosing BpStartTaskStepLayout as the layout that
 * renders it.
 */
package org.callatra.research.bp.step;

public class BpStartTaskStep extends BpInstructionStep {
    public BpStartTaskStep() {
    }

    public BpStartTaskStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    @Override public Class getStepLayoutClass() {
        return BpStartTaskStepLayout.class;
    }
}
