/*
 * Variant of BpChoiceAnswerFormat with the same style and choices, whose body class is
 * BpCirclesQuestionBody instead of the plain choice body.
 */
package org.callatra.research.bp.step.body;

import org.researchstack.backbone.model.Choice;

public class BpCirclesAnswerFormat extends BpChoiceAnswerFormat
{
    public BpCirclesAnswerFormat()
    {
        super();
    }

    public BpCirclesAnswerFormat(ChoiceAnswerStyle style, Choice... choices) {
        super(style, choices);
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpCirclesQuestionBody.class;
    }
}
