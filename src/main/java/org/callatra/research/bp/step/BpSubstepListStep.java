/*
 * A substep list step that carries optional status bar and text colour resource names and a
 * remindMeLater flag that starts as true; BpSubstepListStepLayout renders it.
 */
package org.callatra.research.bp.step;

import java.util.List;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.SubstepListStep;

public class BpSubstepListStep extends SubstepListStep {
    public String statusBarColorRes;
    public String textColorRes;
    public boolean remindMeLater = true;

    public BpSubstepListStep() {
    }

    public BpSubstepListStep(String identifier, List<Step> steps) {
        super(identifier, steps);
    }

    @Override
    public Class getStepLayoutClass() {
        return BpSubstepListStepLayout.class;
    }
}
