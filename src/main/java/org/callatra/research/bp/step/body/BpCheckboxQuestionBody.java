/*
 * Shows a yes/no question as one check box and reports its state as a Boolean answer. The label is
 * taken from the choice whose value is Boolean.TRUE, and a saved true is shown as checked. An
 * unchecked box is a valid false, not a missing answer.
 */
package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;

/**
 * A yes/no question as one check box labelled with the yes text: checked answers true, unchecked
 * false.
 */
public class BpCheckboxQuestionBody implements StepBody {
    protected QuestionStep step;
    protected StepResult<Boolean> result;
    protected CheckBox checkBox;

    public BpCheckboxQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        // Without a saved result a new one is made for the step, so getBodyView can read it
        // without a null check.
        this.result = result != null ? result : new StepResult<>(step);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        checkBox = new CheckBox(parent.getContext());
        // If several choices are valued true, the last one's text wins; if none is, the box has no
        // label.
        for (Choice choice : ((ChoiceAnswerFormat) step.getAnswerFormat()).getChoices()) {
            if (Boolean.TRUE.equals(choice.getValue())) {
                checkBox.setText(choice.getText());
            }
        }
        // A saved null or false both show as unchecked.
        checkBox.setChecked(Boolean.TRUE.equals(result.getResult()));
        return checkBox;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // getBodyView must have run first, since the answer is read from the check box; a skip
        // stores null, not false.
        result.setResult(skipped ? null : checkBox.isChecked());
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }
}
