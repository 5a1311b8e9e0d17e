// Replaces ResearchStack's TextAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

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

    @Override
    public QuestionType getQuestionType() {
        return Type.Text;
    }
}
