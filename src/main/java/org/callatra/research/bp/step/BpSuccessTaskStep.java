/*
 * A start-task step that adds skipIdentifier, the step to jump to from its bottom link, and
 * renders with BpSuccessTaskStepLayout.
 */
package org.callatra.research.bp.step;

public class BpSuccessTaskStep extends BpStartTaskStep {
    public String skipIdentifier;

    public BpSuccessTaskStep() {
    }

    public BpSuccessTaskStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    @Override
    public Class getStepLayoutClass() {
        return BpSuccessTaskStepLayout.class;
    }
}
