// Replaces ResearchStack's IntegerQuestionBody (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.body;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.researchstack.backbone.R;
import org.researchstack.backbone.answerformat.IntegerAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.ViewUtils;

/** A typed whole number, checked by its answer format. */
public class IntegerQuestionBody implements StepBody {
    protected QuestionStep step;
    protected StepResult result;
    protected IntegerAnswerFormat format;
    protected EditText editText;
    protected int viewType;

    public IntegerQuestionBody(Step step, StepResult result) {
        this.step = (QuestionStep) step;
        this.result = result != null ? result : new StepResult<>(step);
        this.format = (IntegerAnswerFormat) this.step.getAnswerFormat();
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        this.viewType = viewType;
        return initViewDefault(inflater, parent);
    }

    protected View initViewDefault(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.rsb_item_edit_text, parent, false);
        editText = (EditText) view.findViewById(R.id.value);
        editText.setHint(step.getPlaceholder());
        if (result.getResult() != null) {
            editText.setText(String.valueOf(result.getResult()));
        }
        setFilters(parent.getContext());
        return view;
    }

    /** Digits only (a minus sign when the format allows negatives), as many as the maximum has. */
    protected void setFilters(Context context) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                | (format.getMinValue() < 0 ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        int digits = Math.max(String.valueOf(format.getMaxValue()).length(),
                String.valueOf(format.getMinValue()).length());
        editText.setFilters(ViewUtils.addFilter(editText.getFilters(), new InputFilter.LengthFilter(digits)));
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        result.setResult(skipped ? null : parse());
        return result;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return format.validateAnswer(editText.getText().toString());
    }

    private Integer parse() {
        try {
            return Integer.valueOf(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
