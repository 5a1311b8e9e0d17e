package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.EmailAnswerFormat;

/**
 * An e-mail address, asked in a BpTextQuestionBody; only a well-formed address is accepted.
 */
public class BpEmailAnswerFormat extends EmailAnswerFormat {
    public BpEmailAnswerFormat() {
        super();
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpTextQuestionBody.class;
    }
}
