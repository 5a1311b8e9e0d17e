// Replaces ResearchStack's TextAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

import org.researchstack.backbone.R;
import org.researchstack.backbone.ui.step.body.BodyAnswer;

/** A typed answer, at most {@link #getMaximumLength()} characters long (0 means no limit). */
public class TextAnswerFormat extends AnswerFormat {
    private int maximumLength;

    public TextAnswerFormat() {
    }

    public TextAnswerFormat(int maximumLength) {
        this.maximumLength = maximumLength;
    }

    public int getMaximumLength() {
        return maximumLength;
    }

    /** An answer is valid when it is not blank and not longer than the maximum. */
    public BodyAnswer validateAnswer(String answer) {
        if (answer == null || answer.trim().isEmpty()
                || (maximumLength > 0 && answer.length() > maximumLength)) {
            return new BodyAnswer(false, R.string.rsb_invalid_answer_text);
        }
        return BodyAnswer.VALID;
    }

    @Override
    public QuestionType getQuestionType() {
        return Type.Text;
    }
}
