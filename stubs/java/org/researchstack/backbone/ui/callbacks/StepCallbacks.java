// Replaces ResearchStack's StepCallbacks (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.callbacks;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;

/** What a step layout tells its task screen: a step's result with where to go next, or a cancel. */
public interface StepCallbacks {
    int ACTION_PREV = -1;
    int ACTION_NONE = 0;
    int ACTION_NEXT = 1;
    int ACTION_END = 2;

    void onSaveStep(int action, Step step, StepResult result);

    void onCancelStep();
}
