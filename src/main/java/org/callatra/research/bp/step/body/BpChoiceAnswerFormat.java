/*
 * Choice answer format that passes its style and choices straight to the parent but returns
 * BpChoiceQuestionBody as the body class that renders the question.
 */
package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;

public class BpChoiceAnswerFormat extends ChoiceAnswerFormat {
    public BpChoiceAnswerFormat() {
        super();
    }

    public BpChoiceAnswerFormat(ChoiceAnswerStyle style, Choice... choices) {
        super(style, choices);
    }

    @Override
    public QuestionType getQuestionType() {
        return () -> BpChoiceQuestionBody.class;
    }
}
