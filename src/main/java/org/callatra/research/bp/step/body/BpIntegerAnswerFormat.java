/*
 * A whole-number answer format whose question type names BpIntegerQuestionBody; both constructors
 * pass their arguments straight to IntegerAnswerFormat.
 */
package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.IntegerAnswerFormat;

/**
 * Keeps IntegerAnswerFormat's range check but sends rendering to BpIntegerQuestionBody.
 */
public class BpIntegerAnswerFormat extends IntegerAnswerFormat {
    public BpIntegerAnswerFormat() {
        super();
    }

    public BpIntegerAnswerFormat(int minValue, int maxValue) {
        super(minValue, maxValue);
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpIntegerQuestionBody.class;
    }
}
