package org.callatra.research.bp.step.body;

import android.util.Patterns;

import org.researchstack.backbone.answerformat.EmailAnswerFormat;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.callatra.research.bp.R;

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

    @Override
    public BodyAnswer validateAnswer(String answer) {
        if (answer == null || !Patterns.EMAIL_ADDRESS.matcher(answer.trim()).matches()) {
            return new BodyAnswer(false, R.string.bp_invalid_answer_email);
        }
        return BodyAnswer.VALID;
    }
}
