// Replaces ResearchStack's ChoiceAnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

import org.researchstack.backbone.model.Choice;

/** An answer picked from a list of choices, one or several. */
public class ChoiceAnswerFormat extends AnswerFormat {
    private ChoiceAnswerStyle answerStyle;
    private Choice[] choices;

    public ChoiceAnswerFormat() {
    }

    public ChoiceAnswerFormat(ChoiceAnswerStyle answerStyle, Choice... choices) {
        this.answerStyle = answerStyle;
        this.choices = choices;
    }

    public ChoiceAnswerStyle getAnswerStyle() {
        return answerStyle;
    }

    public Choice[] getChoices() {
        return choices;
    }

    @Override
    public QuestionType getQuestionType() {
        return answerStyle == ChoiceAnswerStyle.MultipleChoice ? Type.MultipleChoice : Type.SingleChoice;
    }
}
