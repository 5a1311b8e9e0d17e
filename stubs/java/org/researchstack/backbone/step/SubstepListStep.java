// Replaces ResearchStack's SubstepListStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

import java.util.ArrayList;
import java.util.List;

/** A step whose screen pages through a list of sub-steps. */
public class SubstepListStep extends Step {
    private List<Step> stepList = new ArrayList<>();

    public SubstepListStep() {
    }

    public SubstepListStep(String identifier, List<Step> steps) {
        super(identifier);
        this.stepList = steps;
    }

    public List<Step> getStepList() {
        return stepList;
    }

    public void setStepList(List<Step> stepList) {
        this.stepList = stepList;
    }
}
