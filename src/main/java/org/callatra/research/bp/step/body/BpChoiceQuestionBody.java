/*
 * Shows a choice question as a column of buttons and keeps the values of the checked buttons in
 * the selected list, seeded from any saved answer. Each button's listener updates that list and
 * tells the form listener, which can then call getBodyAnswerState. That state is invalid until
 * something is picked. getStepResult turns the list into a single value for a single choice, or a
 * typed array for a multiple choice.
 */
package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.answerformat.AnswerFormat;
import org.researchstack.backbone.answerformat.ChoiceAnswerFormat;
import org.researchstack.backbone.model.Choice;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpQuestionBodyResultChangedListener;

/**
 * The choices of a choice question as a list: radio buttons for a single choice, whose answer is
 * the picked value, or check boxes for a multiple choice, whose answer is an array of the picked
 * values. At least one choice must be picked.
 */
public class BpChoiceQuestionBody implements StepBody, BpFormStepLayout.BpFormResultChangedListener {
    protected QuestionStep step;
    protected StepResult result;
    protected Choice[] choices;
    protected boolean multipleChoice;
    /**
     * Holds the values of the checked choices in the order they were checked; it is shared by
     * every button's listener.
     */
    protected List<Object> selected = new ArrayList<>();
    protected BpQuestionBodyResultChangedListener resultChangedListener;

    public BpChoiceQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        ChoiceAnswerFormat format = (ChoiceAnswerFormat) this.step.getAnswerFormat();
        choices = format.getChoices();
        multipleChoice = format.getAnswerStyle() == AnswerFormat.ChoiceAnswerStyle.MultipleChoice;
        // A saved array, from a multiple choice, is spread into the list; a single value is added
        // as is; null leaves it empty.
        Object answer = this.result.getResult();
        if (answer instanceof Object[]) {
            selected.addAll(Arrays.asList((Object[]) answer));
        } else if (answer != null) {
            selected.add(answer);
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        // RadioGroup extends LinearLayout, so both get the vertical orientation, but only the
        // RadioGroup keeps a single radio button checked.
        LinearLayout list = multipleChoice ? new LinearLayout(parent.getContext()) : new RadioGroup(parent.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (Choice choice : choices) {
            CompoundButton button = multipleChoice ? new CheckBox(parent.getContext()) : new RadioButton(parent.getContext());
            // Gives each button a distinct id, which RadioGroup uses to track its checked button.
            button.setId(View.generateViewId());
            button.setText(choice.getText());
            list.addView(button);
            // The saved state is restored before the listener is attached, so restoring neither
            // changes selected nor notifies the form.
            button.setChecked(selected.contains(choice.getValue()));
            button.setOnCheckedChangeListener((view, checked) -> {
                // For a single choice, checking a new radio clears the list; the old radio is then
                // unchecked by the group and removes its value. Either way the list ends up
                // holding only the new value.
                if (!multipleChoice && checked) {
                    selected.clear();
                }
                // Removing before adding keeps each value in the list at most once, even if a
                // button reports checked twice.
                selected.remove(choice.getValue());
                if (checked) {
                    selected.add(choice.getValue());
                }
                if (resultChangedListener != null) {
                    resultChangedListener.onResultChanged(this);
                }
            });
        }
        return list;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        if (skipped || selected.isEmpty()) {
            result.setResult(null);
        } else if (multipleChoice) {
            // The array takes the runtime class of the first value, so Integer values give an
            // Integer[]; elements are in the order they were checked.
            Object[] values = (Object[]) Array.newInstance(selected.get(0).getClass(), selected.size());
            result.setResult(selected.toArray(values));
        } else {
            result.setResult(selected.get(0));
        }
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        // At least one picked value is needed for a valid answer.
        return selected.isEmpty() ? BodyAnswer.INVALID : BodyAnswer.VALID;
    }

    @Override
    public void setBpFormResultChangedListener(BpQuestionBodyResultChangedListener listener) {
        // The listener set here is called from every button's change handler.
        this.resultChangedListener = listener;
    }
}
