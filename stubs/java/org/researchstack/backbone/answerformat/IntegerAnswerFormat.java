// Replaces ResearchStack's IntegerAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

import org.researchstack.backbone.R;
import org.researchstack.backbone.ui.step.body.BodyAnswer;

/** A typed whole number between a minimum and a maximum. */
public class IntegerAnswerFormat extends TextAnswerFormat {
    private int minValue;
    private int maxValue = Integer.MAX_VALUE;

    public IntegerAnswerFormat() {
    }

    public IntegerAnswerFormat(int minValue, int maxValue) {
        super(Integer.toString(maxValue).length());
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    /** An answer is valid when it is a whole number from the minimum to the maximum. */
    @Override
    public BodyAnswer validateAnswer(String answer) {
        try {
            int value = Integer.parseInt(answer == null ? "" : answer.trim());
            if (value >= minValue && value <= maxValue) {
                return BodyAnswer.VALID;
            }
        } catch (NumberFormatException e) {
            // not a whole number
        }
        return new BodyAnswer(false, R.string.rsb_invalid_answer_integer,
                String.valueOf(minValue), String.valueOf(maxValue));
    }

    @Override
    public QuestionType getQuestionType() {
        return Type.Integer;
    }
}
