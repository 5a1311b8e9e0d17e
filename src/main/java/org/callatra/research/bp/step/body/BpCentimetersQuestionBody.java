/*
 * Height picker in whole centimeters that keeps no step result of its own; owners read and write
 * its value as inches or as a display string. getBodyView must run first, because it creates the
 * picker; before that the getters return null or -1 and the setter does nothing. Each wheel change
 * notifies the listener set by the form layout.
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
import org.callatra.bridge.researchstack.BpProfileManager;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpFormStepLayoutResultChangedController;

public class BpCentimetersQuestionBody implements StepBody, BpFormStepLayoutResultChangedController
{
    protected Step step;
    protected BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener listener;

    private NumberPicker cmPicker;

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent)
    {
        View view = inflater.inflate(R.layout.bp_step_body_centimeters, parent, false);
        cmPicker = (NumberPicker) view.findViewById(R.id.bp_number_picker_1);
        cmPicker.setMinValue(61); // 2'0"
        cmPicker.setMaxValue(272); // 8'11
        // One label per value: 61 to 272 gives 212 entries, at index value minus 61, so 61 is
        // shown as "61 cm" at index 0.
        String[] pickerValues = new String[cmPicker.getMaxValue() - cmPicker.getMinValue() + 1];
        for(int i = cmPicker.getMinValue(); i <= cmPicker.getMaxValue(); i++) {
            pickerValues[i-cmPicker.getMinValue()] = String.format(Locale.US, "%d %s", i, "cm");
        }
        cmPicker.setDisplayedValues( pickerValues );
        cmPicker.setWrapSelectorWheel(false);

        cmPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            if (listener != null) {
                listener.onResultChanged();
            }
        });

        return view;
    }

    @Override
    public void setResultChangedListener(BpFormStepLayout.BpBottomControllerOnResultChangedNotifyListener listener) {
        this.listener = listener;
    }

    @Override
    public BodyAnswer getBodyAnswerState() {
        return BodyAnswer.VALID;
    }

    /**
     * Always null; the value is reached only through the inch and string accessors.
     */
    @Override
    public StepResult getStepResult(boolean skipped)
    {
        return null;
    }

    public String getStringValue() {
        if (cmPicker == null) {
            return null;
        }
        return String.format(Locale.US, "%d cm", cmPicker.getValue());
    }

    public double getInchesValue() {
        if (cmPicker == null) {
            return -1;
        }
        return BpProfileManager.convertCmToIn(cmPicker.getValue());
    }

    public void setInchesValue(double inches) {
        if (cmPicker == null) {
            return;
        }
        // Inches are converted to centimeters, rounded to the nearest whole value and capped at
        // the picker maximum, so a result of 300 cm selects 272.
        int roundedCentimeters = (int)(Math.round(BpProfileManager.convertInToCm(inches)));
        cmPicker.setValue(Math.min(roundedCentimeters, cmPicker.getMaxValue()));
    }
}
