// Replaces ResearchStack's SingleChoiceQuestionBody (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.researchstack.backbone.R;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;

/** One answer picked from the format's choices; the result is the picked choice's value. */
public class SingleChoiceQuestionBody<T> implements StepBody {
    protected QuestionStep step;
    protected StepResult<T> result;
    protected Choice[] choices;
    protected T currentSelected;

    public SingleChoiceQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        this.choices = ((ChoiceAnswerFormat) this.step.getAnswerFormat()).getChoices();
        this.currentSelected = this.result.getResult();
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        RadioGroup group = new RadioGroup(inflater.getContext());
        for (Choice choice : choices) {
            RadioButton button = new RadioButton(inflater.getContext());
            button.setId(View.generateViewId());
            button.setText(choice.getText());
            group.addView(button);
            if (choice.getValue().equals(currentSelected)) {
                group.check(button.getId());
            }
            button.setOnClickListener(v -> currentSelected = (T) choice.getValue());
        }
        return group;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        result.setResult(skipped ? null : currentSelected);
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return currentSelected == null ? new BodyAnswer(false, R.string.rsb_invalid_answer_choice) : BodyAnswer.VALID;
    }
}
