// Replaces ResearchStack's QuestionStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.ui.step.layout.FormStepLayout;

/**
 * A step that asks one question; its answer format decides how the answer is entered. Shown on
 * its own, it is a form of this one question.
 */
public class QuestionStep extends Step {
    private AnswerFormat answerFormat;
    private String placeholder;

    public QuestionStep() {
    }

    public QuestionStep(String identifier) {
        super(identifier);
    }

    public QuestionStep(String identifier, String title) {
        super(identifier, title);
    }

    public QuestionStep(String identifier, String title, AnswerFormat format) {
        super(identifier, title);
        this.answerFormat = format;
    }

    public AnswerFormat getAnswerFormat() {
        return answerFormat;
    }

    public void setAnswerFormat(AnswerFormat answerFormat) {
        this.answerFormat = answerFormat;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public Class getStepLayoutClass() {
        return super.getStepLayoutClass() != null ? super.getStepLayoutClass() : FormStepLayout.class;
    }
}
