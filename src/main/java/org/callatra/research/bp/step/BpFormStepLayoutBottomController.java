package org.callatra.research.bp.step;

import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * Controller for the bottom part of Form.
 */
public interface BpFormStepLayoutBottomController {
    /**
     * Shows the given question body in the bottom part of the screen.
     */
    void showBottomQuestionBody(StepBody stepBody);
    /**
     * Hides the question body shown by showBottomQuestionBody.
     */
    void hideBottomQuestionBody();
    /**
     * Reports whether a question body is currently shown at the bottom.
     */
    boolean isShowingBottomQuestionBody();
}
