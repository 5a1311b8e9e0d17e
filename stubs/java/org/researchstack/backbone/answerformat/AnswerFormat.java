// Replaces ResearchStack's AnswerFormat (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.answerformat;

import org.researchstack.backbone.ui.step.body.IntegerQuestionBody;
import org.researchstack.backbone.ui.step.body.SingleChoiceQuestionBody;
import org.researchstack.backbone.ui.step.body.TextQuestionBody;

import java.io.Serializable;

/** How a question's answer is given; {@link #getQuestionType()} names the body that asks it. */
public abstract class AnswerFormat implements Serializable {

    /** Names the step body class that shows a question of this format. */
    public interface QuestionType {
        Class<?> getStepBodyClass();
    }

    public enum ChoiceAnswerStyle {
        SingleChoice,
        MultipleChoice
    }

    /**
     * The kinds of question. The order is part of the study server's answer format (answers carry
     * the ordinal), so new kinds go at the end.
     */
    public enum Type implements QuestionType {
        None, Scale, SingleChoice, MultipleChoice, Decimal, Integer, Boolean, Eligibility, Text,
        TimeOfDay, DateAndTime, Date, TimeInterval, Location, Form;

        /** The framework's body for the kinds it asks itself; null for the others. */
        @Override
        public Class<?> getStepBodyClass() {
            switch (this) {
                case SingleChoice:
                case Boolean:
                    return SingleChoiceQuestionBody.class;
                case Integer:
                    return IntegerQuestionBody.class;
                case Text:
                    return TextQuestionBody.class;
                default:
                    return null;
            }
        }
    }

    public AnswerFormat() {
    }

    public QuestionType getQuestionType() {
        return Type.None;
    }
}
