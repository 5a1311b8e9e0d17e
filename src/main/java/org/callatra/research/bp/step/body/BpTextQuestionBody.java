package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.TextQuestionBody;

/**
 * A one-line typed answer, checked by the question's answer format (text or e-mail); the result
 * is the typed text.
 */
public class BpTextQuestionBody extends TextQuestionBody {

    public BpTextQuestionBody(Step step, StepResult result) {
        super(step, result);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = super.getBodyView(viewType, inflater, parent);
        getEditText().setSingleLine(true);
        return view;
    }

    /**
     * Keeps TextAnswerFormat's checks but sends rendering to BpTextQuestionBody.
     */
    public static class AnswerFormat extends TextAnswerFormat {
        public AnswerFormat() {
            super();
        }

        public AnswerFormat(int maximumLength) {
            super(maximumLength);
        }

        @Override
        public QuestionType getQuestionType() {
            return () -> BpTextQuestionBody.class;
        }
    }
}
