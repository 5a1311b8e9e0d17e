// Replaces ResearchStack's IntegerAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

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

    @Override
    public QuestionType getQuestionType() {
        return Type.Integer;
    }
}
