/*
 * Choice answer format whose question type makes a question be drawn with
 * BpVennDiagramQuestionBody instead of a list of plain choices.
 */
package org.callatra.research.bp.step.body;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.model.Choice;

public class BpVennDiagramAnswerFormat extends BpChoiceAnswerFormat {
    public BpVennDiagramAnswerFormat() {

    }
    public BpVennDiagramAnswerFormat(AnswerFormat.ChoiceAnswerStyle style, Choice... choices) {
        super(style, choices);
    }

    @Override
    public AnswerFormat.QuestionType getQuestionType() {
        return () -> BpVennDiagramQuestionBody.class;
    }
}
