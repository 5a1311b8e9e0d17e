/*
 * Boolean answer format with the parent's yes and no labels whose body class is
 * BpCheckboxQuestionBody, so the question renders as a checkbox.
 */
package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.BooleanAnswerFormat;

public class BpCheckboxAnswerFormat extends BooleanAnswerFormat
{
    public BpCheckboxAnswerFormat() {
        super();
    }

    public BpCheckboxAnswerFormat(String yesString, String noString) {
        super(yesString, noString);
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpCheckboxQuestionBody.class;
    }
}
