/*
 * Step type with no behavior of its own: both constructors pass straight through to
 * BpInstructionStep, so only its class sets it apart.
 */
package org.callatra.research.bp.step.consent;

import org.callatra.research.bp.step.BpInstructionStep;

public class BpConsentIneligibleStep extends BpInstructionStep {
    public BpConsentIneligibleStep() {
    }

    public BpConsentIneligibleStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }
}
