/*
 * Lets the user enter a whole-number weight in an EditText and pick its unit, pounds or kilograms,
 * from a Spinner. The value is always kept converted to pounds in one field. Typing re-parses the
 * text into that pounds field, and choosing a unit re-renders the same pounds value in the new
 * unit; both then tell the form listener that the result changed. getStepResult packs the unit
 * name and the pounds value as two child results under fixed keys, and the constructor reads those
 * same keys back, so a saved answer is restored. Unit index 0 means pounds and any other index
 * means kilograms.
 */
package org.callatra.research.bp.step.body;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import org.researchstack.backbone.answerformat.IntegerAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.body.IntegerQuestionBody;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.researchstack.backbone.utils.ViewUtils;
import org.callatra.bridge.researchstack.BpProfileManager;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.step.BpQuestionBodyResultChangedListener;

public class BpWeightQuestionBody extends IntegerQuestionBody implements BpFormStepLayout.BpFormResultChangedListener {

    /**
     * Weight in pounds, the base unit, or -1 when nothing valid has been entered; negative values
     * are left out of the step result.
     */
    protected double currentValueInResultInputType;
    /**
     * Spinner position of the unit on display: 0 for pounds, 1 for kilograms.
     */
    protected int currentInputTypeIndex;
    protected BpQuestionBodyResultChangedListener resultChangedListener;

    protected Spinner spinner;

    public BpWeightQuestionBody(Step step, StepResult result) {
        // The result is not handed to the superclass; the unit and value are instead read from its
        // child results below.
        super(step, null);
        currentValueInResultInputType = -1f;
        currentInputTypeIndex = baseInputType();
        // Unit name saved by getStepResult; when it is absent the display starts in pounds.
        String inputType = StepResultHelper.findStringResult(inputTypeResultKey(), result);
        if (inputType != null) {
            currentInputTypeIndex = indexForInputType(inputType);
        }
        // Saved under the value key already in pounds, so it is stored without conversion.
        Number valueResult = StepResultHelper.findNumberResult(valueResultKey(), result);
        if (valueResult != null) {
            currentValueInResultInputType = valueResult.doubleValue();
        }
    }

    @Override
    public View getBodyView(int viewType, LayoutInflater inflater, ViewGroup parent) {
        this.viewType = viewType;
        return initViewDefault(inflater, parent);
    }

    @Override
    protected View initViewDefault(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.bp_step_body_weight, parent, false);

        spinner = (Spinner) view.findViewById(R.id.bp_step_body_weight_spinner);
        // TODO: get these from a string res
        String[] inputTypes = {"Pounds", "Kilograms"};
        spinner.setAdapter(new ArrayAdapter<>(parent.getContext(),
                R.layout.bp_step_body_item_spinner, inputTypes));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateWeightInputType(position);
                notifyResultChangedListeners();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Posted so the selection is applied after the spinner is laid out; the resulting
        // onItemSelected call re-renders the text in the saved unit.
        spinner.post(() -> spinner.setSelection(currentInputTypeIndex));

        editText = (EditText) view.findViewById(R.id.value);
        setFilters(parent.getContext());
        // Override the hint so there isn't one
        editText.setHint(null);

        if (shouldAddTextWatcher()) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence text, int start, int count, int after) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    refreshValueFromEditText();
                    notifyResultChangedListeners();
                }
            });
        }
        // The watcher is already attached, so this setText also fires afterTextChanged, which
        // reads the rounded text back into the pounds field.
        refreshEditTextFromCurrentValue();

        if (format.getMaximumLength() > 0) {
            // Add an input filter if the format has one, then overwrite filters on the EditText
            InputFilter lengthFilter = new InputFilter.LengthFilter(format.getMaximumLength());
            InputFilter[] newFilters = ViewUtils.addFilter(editText.getFilters(), lengthFilter);
            editText.setFilters(newFilters);
        }

        return view;
    }

    /**
     * If no form listener has been registered, changes are silently dropped.
     */
    protected void notifyResultChangedListeners() {
        if (resultChangedListener != null) {
            resultChangedListener.onResultChanged(this);
        }
    }

    @Override
    public void setBpFormResultChangedListener(BpQuestionBodyResultChangedListener l) {
        this.resultChangedListener = l;
    }

    @Override
    public StepResult getStepResult(boolean skipped) {
        // Syncs the pounds field with whatever the box currently shows before the result is built.
        if (shouldAddTextWatcher()) {
            refreshValueFromEditText();
        }
        if (skipped) {
            // Create new result
            return new StepResult<>(step);
        }
        // Create new result
        StepResult result = new StepResult<>(step);

        // Add current inputType
        StepResult<String> inputTypeResult = new StepResult<>(new Step(inputTypeResultKey()));
        inputTypeResult.setResult(inputTypeForIndex(currentInputTypeIndex));
        result.setResultForIdentifier(inputTypeResultKey(), inputTypeResult);

        // Add current value
        StepResult<Number> valueInResultResult = new StepResult<>(new Step(valueResultKey()));
        // A -1 from empty or unparsable text leaves the value child without a result, while the
        // unit is still recorded.
        if (currentValueInResultInputType >= 0) {
            valueInResultResult.setResult(currentValueInResultInputType);
        }
        result.setResultForIdentifier(valueResultKey(), valueInResultResult);

        return result;
    }

    protected void refreshValueFromEditText() {
        // Stays -1 when the text is empty or not an integer; Integer.parseInt throws
        // NumberFormatException for "" and for text like "12.5", and that exception is only
        // logged.
        int newFromInput = -1;
        if (editText.getText() != null) {
            try {
                newFromInput = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
                LogExt.e(BpWeightQuestionBody.class, e.getMessage());
            }
        }

        // Save value in base input type
        currentValueInResultInputType = convertValue(newFromInput, currentInputTypeIndex, baseInputType());
    }

    protected void refreshEditTextFromCurrentValue() {
        // With kilograms shown, the stored pounds go through convertLbsToKg and are rounded to a
        // whole number for display; a negative value clears the box instead.
        if (currentValueInResultInputType >= 0) {
            int roundedCurrentValue = (int)Math.round(convertValue(
                    currentValueInResultInputType, baseInputType(), currentInputTypeIndex));
            String textToDisplay = String.valueOf(roundedCurrentValue);
            editText.setText(textToDisplay);
        } else {
            editText.setText(null);
        }
    }

    protected void updateWeightInputType(int weightInputIndex) {
        currentInputTypeIndex = weightInputIndex;

        // Setting the text fires the watcher, which would replace the pounds value with one
        // converted back from the rounded display; restoring the saved value stops repeated unit
        // switches from drifting.
        double storedValue = currentValueInResultInputType;
        refreshEditTextFromCurrentValue();
        currentValueInResultInputType = storedValue;
    }

    protected int baseInputType() {
        // Pounds is the unit every stored value is kept in.
        return indexForInputType("Pounds");
    }

    protected double convertValue(double value, int fromInputTypeIndex, int toInputTypeIndex) {
        // Only the two cross-unit directions convert; equal indexes, such as pounds to pounds,
        // return the value unchanged.
        if (fromInputTypeIndex == indexForInputType("Pounds")
                && toInputTypeIndex == indexForInputType("Kilograms")) {
            return BpProfileManager.convertLbsToKg(value);
        } else if (fromInputTypeIndex == indexForInputType("Kilograms")
                && toInputTypeIndex == indexForInputType("Pounds")) {
            return BpProfileManager.convertKgToLbs(value);
        }

        return value;
    }

    protected int indexForInputType(String inputType) {
        // Any name other than "Pounds" maps to index 1, kilograms.
        int result = 1;
        if (inputType.equals("Pounds")) {
            result = 0;
        }
        return result;
    }

    protected String inputTypeForIndex(int index) {
        // Any index other than 0 yields "Kilograms".
        String result = "Kilograms";
        if (index == 0) {
            result = "Pounds";
        }
        return result;
    }

    protected String inputTypeResultKey() {
        // These child-result keys are shared by getStepResult and the constructor; changing one
        // without the other stops saved answers from being read back.
        return "weightInputType";
    }

    protected String valueResultKey() {
        return "weight";
    }

    protected boolean shouldAddTextWatcher() {
        // When false, typing no longer updates the value and getStepResult skips re-reading the
        // text, so only the constructor's value and unit switches reach the result.
        return true;
    }

    public static class AnswerFormat extends IntegerAnswerFormat {

        @Override
        public QuestionType getQuestionType() {
            // The question type resolves to this body class, so steps using this format are shown
            // with this weight body.
            return () -> BpWeightQuestionBody.class;
        }
    }
}
