/*
 * Collects eligibility answers for age, country and whether the participant understands English,
 * and saves them as one nested step result. In initialize, the country field is made so it cannot
 * be typed into; instead it opens a number-picker panel in the bottom container. Age edits and
 * country picks re-run validateForm, which enables Next only for an age from 1 to 149 and a listed
 * country. onNextButtonClicked caches age and country in BpPrefs and reports child results under
 * "age", "understandEnglish" and "country". The nested Step reads the age and English answers back
 * from the task result to decide whether to jump to its skip target.
 */
package org.callatra.research.bp.step.consent;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpFormStep;
import org.callatra.research.bp.step.BpFormStepLayout;
import org.callatra.research.bp.view.BpNumberPicker;

/**
 * Eligibility form built on BpFormStepLayout, reusing its bottom panel, keyboard and button
 * helpers.
 */
public class BpConsentEligibilityStepLayout extends BpFormStepLayout {
    public static final String COUNTRY_AUSTRALIA = "Australia";
    public static final String COUNTRY_CANADA = "Canada";
    public static final String COUNTRY_HONG_KONG = "Hong Kong";
    public static final String COUNTRY_INDIA = "India";
    public static final String COUNTRY_NEW_ZEALAND = "New Zealand";
    public static final String COUNTRY_OTHER = "Other";
    public static final String COUNTRY_SINGAPORE = "Singapore";
    public static final String COUNTRY_UNITED_KINGDOM = "United Kingdom";
    public static final String COUNTRY_UNITED_STATES = "United States";
    public static final String UNDERSTAND_ENGLISH_RESULT_ID = "understandEnglish";

    /**
     * Picker order: a value's index here is its picker position, and validateForm accepts only
     * these exact strings as a country.
     */
    public static final String[] COUNTRY_OPTIONS = {
            COUNTRY_AUSTRALIA,
            COUNTRY_CANADA,
            COUNTRY_HONG_KONG,
            COUNTRY_INDIA,
            COUNTRY_NEW_ZEALAND,
            COUNTRY_SINGAPORE,
            COUNTRY_UNITED_KINGDOM,
            COUNTRY_UNITED_STATES,
            COUNTRY_OTHER
    };

    protected EditText countryText;
    protected EditText ageText;
    protected CheckBox checkbox;

    public BpConsentEligibilityStepLayout(Context context) {
        super(context);
    }

    public BpConsentEligibilityStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpConsentEligibilityStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpConsentEligibilityStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // Attach member variables
        validateStep(step);
        this.bottomBodyContainer = (LinearLayout) findViewById(R.id.bp_form_step_layout_bottom_body);
        this.countryText = (EditText) findViewById(R.id.bp_country_edit_text);
        this.countryText.setHint(R.string.bp_country_select);
        // With no input type and no key listener, the soft keyboard cannot type into this field.
        // Focus opens the picker instead, and a click toggles it.
        this.countryText.setInputType(InputType.TYPE_NULL);
        this.countryText.setOnFocusChangeListener(null);
        this.countryText.setKeyListener(null);
        this.countryText.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (hasFocus){
                this.showBottomCountrySelectionView();
            }
        });
        this.countryText.setOnClickListener((v)->{
            if(this.isShowingBottomQuestionBody()){
                this.hideBottomQuestionBody();
            }else {
                this.showBottomCountrySelectionView();
            }
        });
        this.ageText = (EditText) findViewById(R.id.bp_eligibility_edit_text);
        // Moving focus to age closes any open picker panel.
        this.ageText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                this.hideBottomQuestionBody();
            }
        });
        this.ageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the form after each change, once the new text is in place.
                validateForm();
            }
        });
        this.checkbox = (CheckBox) findViewById(R.id.eligibility_checkbox);
        // Ticking the box does not affect validation; it only closes the panel. Its state is read
        // when Next is pressed.
        this.checkbox.setOnCheckedChangeListener((buttonView, isChecked)
                -> { this.hideBottomQuestionBody();
        });
        this.subQuestionStepData = new ArrayList<>();
        // find button
        this.backButton = (Button) findViewById(R.id.bp_button_back);
        this.backButton.setOnClickListener((view)->{
            this.onBackButtonClicked(view);
        });

        this.nextButton = (Button) findViewById(R.id.bp_button_next);
        this.nextButton.setOnClickListener(this::onNextButtonClicked);
        // Runs once so that Next starts disabled until an age and a country are given.
        this.validateForm();
    }

    protected void validateStep(org.researchstack.backbone.step.Step step) {
        // The parent check runs first. The type is then narrowed so both bpFormStep and formStep
        // refer to this step.
        super.validateAndSetBpFormStep(step);
        if (!(step instanceof BpConsentEligibilityStepLayout.Step)) {
            throw new IllegalStateException(
                    "BpConsentEligibilityStepLayout only works " +
                            "with BpConsentEligibilityStepLayout.Step");
        }
        this.bpFormStep = (BpConsentEligibilityStepLayout.Step) step;

        this.formStep = (FormStep) step;
    }
    /**
     * Rebuilds the panel each time: it clears the panel, then adds a shadow strip and a freshly
     * inflated picker.
     */
    private void showBottomCountrySelectionView(){
        this.hideKeyboard();
        this.hideBottomQuestionBody();
        // Question body
        // Inflate the sub view,
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // shadow
        View shadow = new View(this.getContext());
        shadow.setBackgroundResource(R.drawable.bp_tab_top_shadow);
        int px = this.getResources().getDimensionPixelOffset(R.dimen.bp_bottom_container_shadow_height);
        this.bottomBodyContainer.addView(shadow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        // display
        View subQuestionView = inflater.inflate(R.layout.bp_step_body_country_picker, this.bottomBodyContainer, false);
        BpNumberPicker picker = (BpNumberPicker) subQuestionView.findViewById(R.id.bp_number_picker_1);
        picker.setMinValue(0);
        picker.setMaxValue(COUNTRY_OPTIONS.length - 1);
        picker.setDisplayedValues(COUNTRY_OPTIONS);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener((np, oldI, index)->{
            this.countryText.setText(COUNTRY_OPTIONS[index]);
            this.validateForm();
        });
        // Preselects the current country. If the field holds nothing from the list, indexOf
        // returns -1 and the picker starts at 0. Because that value is written back, opening the
        // panel on an empty field fills in "Australia" at once.
        int pickerIndex = 0;
        if (this.countryText.getText() != null) {
            List<String> countryList = Arrays.asList(COUNTRY_OPTIONS);
            pickerIndex = countryList.indexOf(this.countryText.getText().toString());
            if (!(pickerIndex >= 0 && pickerIndex < COUNTRY_OPTIONS.length)) {
                pickerIndex = 0;
            }
        }
        picker.setValue(pickerIndex);
        this.countryText.setText(COUNTRY_OPTIONS[pickerIndex]);
        this.validateForm();

        this.bottomBodyContainer.addView(subQuestionView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Enables Next only for a whole number from 1 to 149 together with a listed country. "25" with
     * "Canada" passes. "0", "150" or "abc" do not; a failed parse leaves age at 0.
     */
    private void validateForm(){
        // check age is number
        int age = 0;
        boolean enable;
        if (this.ageText.getText().length() > 0) {
            try {
                age = Integer.parseInt(this.ageText.getText().toString());
            } catch (NumberFormatException ne) {
                this.setNextButtonEnabled(false);
            }
            if (age > 0 && age < 150){ // age is valid
                Editable countryTextEdit = this.countryText.getText();
                if(countryTextEdit != null  &&
                        Arrays.asList(COUNTRY_OPTIONS).contains(countryTextEdit.toString())){
                    enable = true;
                } else{
                    enable = false;
                }
            }else{
                enable = false;
            }
        }else
        {
            enable = false;
        }
        this.setNextButtonEnabled(enable);
    }
    @Override
    public boolean isBackEventConsumed() {
        // While the picker panel is open, back only closes it and is reported as consumed.
        // Otherwise the step is saved as going back, and returning false lets the host navigate.
        if (this.isShowingBottomQuestionBody()) {

            this.hideBottomQuestionBody();
            return true;
        } else{
            this.hideKeyboard();
            this.callbacks.onSaveStep(StepCallbacks.ACTION_PREV, this.bpFormStep, null);
            return false;
        }

    }
    @Override
    protected void onNextButtonClicked(View view) {
        // A parse failure disables Next, shows a toast and returns without caching or saving
        // anything.
        int age = 0;
        String country;
        boolean knowEnglish = this.checkbox.isChecked();
        // age
        try {
            age = Integer.parseInt(this.ageText.getText().toString());
        } catch (NumberFormatException ne) {
            this.setNextButtonEnabled(false);
            Toast.makeText(this.getContext(), "Age value is not valid.", Toast.LENGTH_SHORT).show();
            return;
        }
        country = this.countryText.getText().toString();
        // Age and country are cached in BpPrefs before the result is built.
        BpPrefs.getInstance().setCachedAge(age);
        BpPrefs.getInstance().setCachedCountry(country);

        this.hideKeyboard();
        this.hideBottomQuestionBody();
        // The child keys "age" and UNDERSTAND_ENGLISH_RESULT_ID must match the keys that
        // nextStepIdentifier looks up.
        StepResult<StepResult> stepResult = new StepResult<>(this.bpFormStep);

        StepResult<Integer> ageResult = new StepResult<>(new org.researchstack.backbone.step
                .Step("age"));
        ageResult.setResult(age);
        stepResult.setResultForIdentifier("age", ageResult);

        StepResult<Boolean> englishReadResult = new StepResult<>(new org.researchstack.backbone.step.Step(
                UNDERSTAND_ENGLISH_RESULT_ID));
        englishReadResult.setResult(knowEnglish);
        stepResult.setResultForIdentifier(UNDERSTAND_ENGLISH_RESULT_ID, englishReadResult);

        StepResult<String> countryResult = new StepResult<>(new org.researchstack.backbone.step.Step("country"));
        countryResult.setResult(country);
        stepResult.setResultForIdentifier("country", countryResult);

        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpFormStep, stepResult);
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_layout_eligibility;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    @Override
    public View getLayout() {
        return this;
    }

    /**
     * Eligibility form step; skips ahead when the participant is at least 18 and understands English.
     */
    public static class Step extends BpFormStep implements NavigableOrderedTask.NavigationRule {
        public Step(){
            super();
        }
        public Step(String formID, String title, String text) {
            super(formID, title, text);
        }
        /**
         * Searches the whole task result for the answers. Age 30 with the box ticked returns
         * getSkipToStepIdentifier(). Age 17, an unticked box, or a missing age or English answer
         * returns null.
         */
        @Override
        public String nextStepIdentifier(TaskResult taskResult, List<TaskResult> list) {
            Number age = StepResultHelper.findIntegerResult(
                    "age",
                    taskResult);
            Boolean knowEnglish = StepResultHelper.findBooleanResult(
                    UNDERSTAND_ENGLISH_RESULT_ID, taskResult
            );
            if (age == null || knowEnglish == null) {
                return null;
            } else if (age.intValue() >= 18 && knowEnglish.booleanValue()) {
                return this.getSkipToStepIdentifier();
            } else {
                return null;
            }
        }

        @Override
        public Class getStepLayoutClass() {
            // Layout class created for this step.
            return BpConsentEligibilityStepLayout.class;
        }
    }

}
