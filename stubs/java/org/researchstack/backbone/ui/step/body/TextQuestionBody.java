// Replaces ResearchStack's TextQuestionBody (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.body;

import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.researchstack.backbone.R;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;

/** A one-line text answer, checked by its answer format. */
public class TextQuestionBody implements StepBody {
    protected QuestionStep step;
    protected StepResult<String> result;
    private EditText editText;

    public TextQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.result = result != null ? result : new StepResult<>(step);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.rsb_item_edit_text, parent, false);
        editText = (EditText) view.findViewById(R.id.value);
        editText.setHint(step.getPlaceholder());
        editText.setText(result.getResult());
        if (step.getAnswerFormat() instanceof TextAnswerFormat) {
            int maximumLength = ((TextAnswerFormat) step.getAnswerFormat()).getMaximumLength();
            if (maximumLength > 0) {
                editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maximumLength)});
            }
        }
        return view;
    }

    public EditText getEditText() {
        return editText;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        result.setResult(skipped ? null : editText.getText().toString());
        return result;
    }

    /** The answer format decides; any text format rejects a blank answer. */
    @Override
    public BodyAnswer getBodyAnswerState() {
        TextAnswerFormat format = step.getAnswerFormat() instanceof TextAnswerFormat
                ? (TextAnswerFormat) step.getAnswerFormat() : new TextAnswerFormat();
        return format.validateAnswer(editText.getText().toString());
    }
}
