package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;

/**
 * One choice picked on a slider, in the order of the choices; rendered by
 * BpIntegerSliderQuestionBody.
 */
public class BpSliderAnswerFormat extends ChoiceAnswerFormat {
    public BpSliderAnswerFormat() {
        super();
    }

    public BpSliderAnswerFormat(ChoiceAnswerStyle style, Choice... choices) {
        super(style, choices);
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpIntegerSliderQuestionBody.class;
    }
}
