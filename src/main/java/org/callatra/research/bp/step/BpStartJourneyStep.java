/*
 * Holds a list of substeps like its parent, adds bottomLinkText, and renders with
 * BpStartJourneyStepLayout.
 */
package org.callatra.research.bp.step;

import java.util.List;

import org.researchstack.backbone.step.Step;

public class BpStartJourneyStep extends BpSubstepListStep {

    public String bottomLinkText;

    public BpStartJourneyStep() {}

    public BpStartJourneyStep(String identifier, List<Step> steps) {
        super(identifier, steps);
    }

    @Override
    public Class getStepLayoutClass() {
        return BpStartJourneyStepLayout.class;
    }
}
