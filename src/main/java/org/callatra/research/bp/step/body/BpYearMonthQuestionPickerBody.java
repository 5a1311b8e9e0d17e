/*
 * Shows two NumberPickers, years 0–99 and months 0–11, and treats the pair as one total count of
 * months: years times 12 plus months. The pickers exist only after getBodyView, so until then
 * getMonthsValue returns -1, getStringValue returns null and setMonthsValue does nothing. Every
 * change to either picker calls the registered listener, so its owner can read the new total
 * through getMonthsValue. The answer state is always VALID and getStepResult always returns null,
 * leaving the step result to that owner.
 */
package org.callatra.research.bp.step.body;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import java.util.Locale;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpFormStepLayoutResultChangedController;

public class BpYearMonthQuestionPickerBody implements StepBody, BpFormStepLayoutResultChangedController {

    protected Step step;

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;

    protected BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener listener;

    public String getStringValue() {
        if ((yearPicker == null || monthPicker == null)) {
            return null;
        }

        return monthsText(getMonthsValue());
    }

    /**
     * The words the picker shows for a number of months; 28 gives "2 years 4 months".
     */
    static String monthsText(int months) {
        // Division truncates toward zero, so -1 gives "0 years -1 months".
        return String.format(Locale.US,"%d years %d months", months / 12, months % 12);
    }

    public int getMonthsValue() {
        if ((yearPicker == null || monthPicker == null)) {
            return -1;
        }

        // Example: 2 years and 4 months give 2 * 12 + 4 = 28.
        return (yearPicker.getValue() * 12) + monthPicker.getValue();
    }

    public void setMonthsValue(int newValue) {
        if (yearPicker == null || monthPicker == null) {
            // View isn't loaded yet, picker views are null
            return;
        }

        int newYearValue = 0;
        int newMonthValue = 0;
        // Zero and negative input, such as the -1 meaning no answer, set both pickers to 0; 30
        // gives 2 years and 6 months.
        if (newValue > 0) {
            newYearValue = (int)(newValue / 12);
            newMonthValue = newValue % 12;
        }
        yearPicker.setValue(newYearValue);
        monthPicker.setValue(newMonthValue);
    }

    @Override
    public void setResultChangedListener(BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener listener) {
        this.listener = listener;
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.bp_step_body_year_and_month, parent, false);

        yearPicker = (NumberPicker) view.findViewById(R.id.bp_number_picker_1);
        yearPicker.setMinValue(0);
        yearPicker.setMaxValue(99);
        // One label per selectable value, 100 for 0 to 99.
        String [] yearStrings = new String [yearPicker.getMaxValue() - yearPicker.getMinValue() + 1];
        for(int yearIndex=yearPicker.getMinValue();yearIndex<=yearPicker.getMaxValue();yearIndex++){
            // TODO: move this string 'yrs' to string res
            // TODO: use string res + format
            yearStrings[yearIndex - yearPicker.getMinValue()] = String.format(Locale.US, "%d %s", yearIndex, "yrs");
        }
        yearPicker.setDisplayedValues(yearStrings);
        // Without wrapping, scrolling stops at the ends instead of jumping between 99 and 0.
        yearPicker.setWrapSelectorWheel(false);
        // Picker changes reach the owner only through this listener; with none set they go
        // unnoticed.
        yearPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (listener != null) {
                listener.onResultChanged();
            }
        });

        monthPicker = (NumberPicker) view.findViewById(R.id.bp_number_picker_2);
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        // Sizing the array as max + 1 and indexing it by monthIndex work only because the minimum
        // is 0.
        String [] monthStrings = new String [monthPicker.getMaxValue() + 1];
        for(int monthIndex=monthPicker.getMinValue();monthIndex<=monthPicker.getMaxValue();monthIndex++){
            // TODO: move this string 'months' to string res
            // TODO: use string res + format
            monthStrings[monthIndex] = String.format(Locale.US, "%d %s", monthIndex, "months");
        }
        monthPicker.setDisplayedValues(monthStrings);
        monthPicker.setWrapSelectorWheel(false);
        monthPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (listener != null) {
                listener.onResultChanged();
            }
        });

        return view;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // No result is built here; the owner reads the total months from getMonthsValue instead.
        return null;
    }
}
