package org.callatra.research.bp.step.body;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.utils.TextUtils;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpFormStepLayoutBottomController;
import org.callatra.research.bp.step.BpQuestionBodyResultChangedListener;

/**
 * Defines a view to select year and months from two number pickers and interacts with a step layout to coordinate
 * bringing the picker into and out of view as necessary. The 1st picker shows years
 * from 0 to 99 and defaults to 0 years.
 *
 * The 2nd picker shows months from 0 to 11 and defaults to 0 months. It is not synced with the 1st picker so
 * users are able to select values like 10 months 11 years. Getting a step result will aggregate the years and
 * months to the default of months. For instance if "2" is chosen in the 1st picker and "4" is chosen for the 2nd
 * picker, the value in months of the step result will be "28".
 */
public class BpYearMonthQuestionBody extends BpIntegerQuestionBody implements BpFormStepLayout.BpFormStepBottomStepBody {

    /**
     * Total months (years * 12 + months). -1 means no answer.
     */
    protected int currentValue;

    private BpYearMonthQuestionPickerBody yearMonthQuestionPickerBody;

    private BpFormStepLayoutBottomController bottomController;

    protected BpQuestionBodyResultChangedListener resultChangedListener;

    public BpYearMonthQuestionBody(Step step, StepResult result) {
        super(step, result);


        Number resultValue = null;
        if (result != null) {
            resultValue = (Number) result.getResult();
        }

        currentValue = -1;
        if (resultValue != null) {
            currentValue = resultValue.intValue();
        }

        yearMonthQuestionPickerBody = new BpYearMonthQuestionPickerBody();
        yearMonthQuestionPickerBody.setResultChangedListener(() -> {
            this.currentValue = this.yearMonthQuestionPickerBody.getMonthsValue();
            refreshEditTextFromCurrentValue();

            notifyResultChangedListeners();
        });

        // Does nothing here, because the picker views are not built yet. showBottomQuestionBody
        // applies the value once they exist.
        yearMonthQuestionPickerBody.setMonthsValue(currentValue);
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.bp_step_body_integer, parent, false);

        editText = (EditText) view.findViewById(R.id.value);
        // The picker view doesn't exist yet, so the saved value is shown in the picker's own words.
        if (result != null && result.getResult() != null) {
            // Result value was set, refresh the edit text to it
            editText.setText(BpYearMonthQuestionPickerBody.monthsText(currentValue));
        }

        // setFilters sets the placeholder as a hint, but it is cleared again below.
        setFilters(parent.getContext());

        // Overriding width to match other picker value displays
        Resources resources = parent.getResources();
        ViewGroup.LayoutParams editTextLayoutParams = editText.getLayoutParams();
        editTextLayoutParams.width = resources.
                getDimensionPixelSize(R.dimen.bp_year_month_display_width);
        editText.setLayoutParams(editTextLayoutParams);

        // Match the edittext width and margins to other picker body views
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = resources.getDimensionPixelSize(R.dimen.rsb_margin_right);
        layoutParams.rightMargin = resources.getDimensionPixelSize(R.dimen.rsb_margin_right);
        view.setLayoutParams(layoutParams);

        // Not focusable, so tapping opens no keyboard. A click only toggles the bottom picker.
        editText.setFocusable(false);
        // Override the hint so there isn't one
        editText.setHint(null);
        editText.setTextColor(ResourcesCompat.getColor(inflater.getContext().getResources(),
                R.color.gunmetal, null));

        editText.setOnClickListener((View thisView) -> {
            // Clicks do nothing until onBpFormStepAvailable has supplied a controller.
            if (bottomController != null) {
                if (bottomController.isShowingBottomQuestionBody()) {
                    bottomController.hideBottomQuestionBody();
                } else {
                    showBottomQuestionBody();
                }
            }
        });

        return view;
    }

    @Override
    protected void notifyResultChangedListeners() {
        if (this.resultChangedListener != null) {
            this.resultChangedListener.onResultChanged(this);
        }
    }

    @Override
    public void setBpFormResultChangedListener(BpQuestionBodyResultChangedListener l) {
        this.resultChangedListener = l;
    }


    protected void showBottomQuestionBody() {
        // Shown first. setMonthsValue is ignored while the picker views are null, so it has to
        // follow this call.
        bottomController.showBottomQuestionBody(yearMonthQuestionPickerBody);

        // Update picker body view to match current value
        yearMonthQuestionPickerBody.setMonthsValue(currentValue);

        refreshEditTextFromCurrentValue();
    }

    protected void refreshEditTextFromCurrentValue() {
        editText.setText(yearMonthQuestionPickerBody.getStringValue());
    }

    @Override
    public void onBpFormStepAvailable(BpFormStepLayoutBottomController controller) {

        this.bottomController = controller;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // Set current value based on pickers, once they are built
        int pickerValue = this.yearMonthQuestionPickerBody.getMonthsValue();
        if (pickerValue >= 0) {
            this.currentValue = pickerValue;
        }

        if (skipped) {
            // Clear the answer
            result.setResult(null);
        } else if (!TextUtils.isEmpty(editText.getText().toString())) {
            // Only set answer if there is a valid user input / answer
            result.setResult(currentValue);
        }
        return result;
    }

    @Override
    protected void setFilters(Context context) {
        // Replaces the parent's filters entirely: one line, digits only, with no length filter.
        editText.setSingleLine(true);
        if (step.getPlaceholder() != null) {
            editText.setHint(step.getPlaceholder());
        }
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Extends the weight format only to inherit its integer format. Any non-null string, empty
     * included, is valid.
     */
    public static class AnswerFormat extends BpWeightQuestionBody.AnswerFormat {

        @Override
        public QuestionType getQuestionType() {
            return () -> BpYearMonthQuestionBody.class;
        }

        @Override
        public BodyAnswer validateAnswer(String answer) {
            if (answer == null) {
                return BodyAnswer.INVALID;
            }
            return BodyAnswer.VALID;
        }
    }
}
