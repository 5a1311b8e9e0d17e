// Replaces ResearchStack's FormStepLayout (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.layout;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.researchstack.backbone.R;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.body.BodyAnswer;
import org.researchstack.backbone.ui.step.body.StepBody;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen of a FormStep, or of a QuestionStep as a form of that one question: one body per
 * question, each under its title, created from the question's answer format with the question's
 * earlier answer. Next checks every body and saves their answers under the questions' identifiers;
 * skip saves them as skipped; back saves the answers given so far and goes back.
 */
public class FormStepLayout extends FixedSubmitBarLayout {
    protected FormStep formStep;
    protected StepResult<StepResult> stepResult;
    protected StepCallbacks callbacks;
    protected List<FormStepData> subQuestionStepData = new ArrayList<>();

    protected LinearLayout container;
    protected LinearLayout textContainer;
    protected TextView formTitleTextview;
    protected TextView formSummaryTextview;
    protected ViewGroup stepBodyContainer;
    protected Button nextButton;
    protected Button backButton;
    protected Button skipButton;

    /** A question of the form with its body and the view that holds the body. */
    public static class FormStepData {
        private final QuestionStep step;
        private final StepBody stepBody;
        public WeakReference<View> view;

        public FormStepData(QuestionStep step, StepBody stepBody, View view) {
            this.step = step;
            this.stepBody = stepBody;
            this.view = new WeakReference<>(view);
        }

        public QuestionStep getStep() {
            return step;
        }

        public StepBody getStepBody() {
            return stepBody;
        }
    }

    public FormStepLayout(Context context) {
        super(context);
    }

    public FormStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FormStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public FormStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getContentResourceId() {
        return R.layout.rsb_step_layout_form;
    }

    @Override
    public void initialize(Step step, StepResult result) {
        if (!(step instanceof QuestionStep)) {
            throw new IllegalStateException("FormStepLayout only works with a QuestionStep");
        }
        if (step instanceof FormStep) {
            formStep = (FormStep) step;
        } else {
            formStep = new FormStep(step.getIdentifier(), null, null, Collections.singletonList((QuestionStep) step));
            formStep.setOptional(step.isOptional());
        }
        stepResult = result != null ? result : new StepResult<>(step);
        setupViews();
        initStepLayout(formStep);
    }

    /** Finds the form's views and shows the step's title, text and buttons. */
    protected void setupViews() {
        container = (LinearLayout) findViewById(R.id.rsb_form_step_container);
        textContainer = (LinearLayout) findViewById(R.id.rsb_form_step_text_container);
        formTitleTextview = (TextView) findViewById(R.id.rsb_form_step_title);
        formSummaryTextview = (TextView) findViewById(R.id.rsb_form_step_summary);
        stepBodyContainer = (ViewGroup) findViewById(R.id.rsb_form_step_body_layout);
        nextButton = (Button) findViewById(R.id.rsb_form_step_next);
        backButton = (Button) findViewById(R.id.rsb_form_step_back);
        skipButton = (Button) findViewById(R.id.rsb_form_step_skip);

        formTitleTextview.setText(formStep.getTitle());
        formSummaryTextview.setText(formStep.getText());
        formSummaryTextview.setVisibility(formStep.getText() == null ? GONE : VISIBLE);
        nextButton.setOnClickListener(this::onNextButtonClicked);
        backButton.setOnClickListener(this::onBackButtonClicked);
        skipButton.setOnClickListener(this::onSkipButtonClicked);
        skipButton.setVisibility(formStep.isOptional() ? VISIBLE : GONE);
        if (formStep.getSkipTitle() != null) {
            skipButton.setText(formStep.getSkipTitle());
        }
    }

    /** Builds a body, under its title, for each question of the form, in place of any earlier ones. */
    protected void initStepLayout(FormStep step) {
        stepBodyContainer.removeAllViews();
        subQuestionStepData.clear();
        for (QuestionStep question : step.getFormSteps()) {
            StepBody body = createStepBody(question, stepResult.getResultForIdentifier(question.getIdentifier()));
            View holder = layoutInflater.inflate(R.layout.rsb_item_form_question, stepBodyContainer, false);
            TextView title = (TextView) holder.findViewById(R.id.rsb_survey_title);
            title.setText(question.getTitle());
            title.setVisibility(question.getTitle() == null ? GONE : VISIBLE);
            ((ViewGroup) holder).addView(body.getBodyView(StepBody.VIEW_TYPE_DEFAULT, layoutInflater, (ViewGroup) holder));
            stepBodyContainer.addView(holder);
            subQuestionStepData.add(new FormStepData(question, body, holder));
        }
    }

    private static StepBody createStepBody(QuestionStep question, StepResult result) {
        Class<?> bodyClass = question.getAnswerFormat().getQuestionType().getStepBodyClass();
        try {
            return (StepBody) bodyClass.getConstructor(Step.class, StepResult.class).newInstance(question, result);
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new IllegalStateException("No question body for question " + question.getIdentifier(), e);
        }
    }

    public FormStepData getFormStepData(String questionIdentifier) {
        for (FormStepData data : subQuestionStepData) {
            if (data.getStep().getIdentifier().equals(questionIdentifier)) {
                return data;
            }
        }
        return null;
    }

    /** Puts each body's answer, or none when skipped, in the step result under its question. */
    protected void updateAllQuestionSteps(boolean skipped) {
        for (FormStepData data : subQuestionStepData) {
            StepResult result = data.getStepBody().getStepResult(skipped);
            if (result != null) {
                stepResult.setResultForIdentifier(data.getStep().getIdentifier(), result);
            }
        }
    }

    /** Saves the answers when every body accepts its own; otherwise shows the first body's reason. */
    protected void onNextButtonClicked(View view) {
        for (FormStepData data : subQuestionStepData) {
            BodyAnswer answer = data.getStepBody().getBodyAnswerState();
            if (answer != null && !answer.isValid()) {
                Toast.makeText(getContext(), answer.getString(getContext()), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        updateAllQuestionSteps(false);
        onComplete();
    }

    protected void onComplete() {
        hideKeyboard();
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, formStep, stepResult);
    }

    protected void onSkipButtonClicked(View view) {
        onSkipClicked();
    }

    public void onSkipClicked() {
        hideKeyboard();
        updateAllQuestionSteps(true);
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, formStep, stepResult);
    }

    protected void onBackButtonClicked(View view) {
        isBackEventConsumed();
    }

    @Override
    public boolean isBackEventConsumed() {
        hideKeyboard();
        updateAllQuestionSteps(false);
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, formStep, stepResult);
        return false;
    }

    protected void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    protected String getString(int resId) {
        return getContext().getString(resId);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }
}
