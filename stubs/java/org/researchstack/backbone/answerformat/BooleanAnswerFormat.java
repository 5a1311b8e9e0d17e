// Replaces ResearchStack's BooleanAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

import org.researchstack.backbone.model.Choice;

/** A yes or no answer: two choices whose values are true and false. */
public class BooleanAnswerFormat extends ChoiceAnswerFormat {
    public BooleanAnswerFormat() {
        this("Yes", "No");
    }

    public BooleanAnswerFormat(String yesString, String noString) {
        super(ChoiceAnswerStyle.SingleChoice, new Choice<>(yesString, true), new Choice<>(noString, false));
    }

    @Override
    public QuestionType getQuestionType() {
        return Type.Boolean;
    }
}
