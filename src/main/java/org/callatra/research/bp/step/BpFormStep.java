/*
 * A NavigationFormStep that also carries display settings as strings, a button title, a
 * bottom-link task id and a flag to hide the back button, and it is shown with BpFormStepLayout.
 */
package org.callatra.research.bp.step;

import java.util.List;

import org.researchstack.backbone.step.NavigationFormStep;
import org.researchstack.backbone.step.QuestionStep;

public class BpFormStep extends NavigationFormStep {
    public String statusBarColorRes;
    public String backgroundColorRes;
    public String imageBackgroundColorRes;
    public String textContainerBottomPaddingRes;

    public String buttonTitle;
    public String bottomLinkTaskId;

    /**
     * Defaults to false, so the back button stays visible unless this is set.
     */
    public boolean hideBackButton;

    public BpFormStep() {
        super();
    }

    public BpFormStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    public BpFormStep(String identifier, String title, String text,
            List<QuestionStep> questionSteps) {
        super(identifier, title, text, questionSteps);
    }

    @Override
    public Class getStepLayoutClass() {
        return BpFormStepLayout.class;
    }
}
