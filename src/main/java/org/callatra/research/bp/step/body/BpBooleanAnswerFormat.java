/*
 * Boolean answer format that keeps the parent's yes and no labels but returns BpChoiceQuestionBody
 * as its body class, so yes/no questions render as that choice body.
 */
package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.BooleanAnswerFormat;

public class BpBooleanAnswerFormat extends BooleanAnswerFormat
{

    public BpBooleanAnswerFormat()
    {
        super();
    }

    public BpBooleanAnswerFormat(String yesString, String noString)
    {
        super(yesString, noString);
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpChoiceQuestionBody.class;
    }
}
