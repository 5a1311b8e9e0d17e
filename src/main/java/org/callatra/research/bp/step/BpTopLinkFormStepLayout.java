package org.callatra.research.bp.step;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.ResUtils;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;

/**
 * This step requires setting a task result with the result key TopLinkResultKey
 * with a Boolean result value of true. If this value is absent the step
 * continues normally to the next step. If this value is present, the next step displayed
 * will be the step with the identifier given by the topLinkStepId parameter.
 *
 * "topLinkDefaultValue" will be the default string label for the top link button.
 * "topLinkResultId" if present will store a string step result with that identity,
 * it's value is from the user's last selection of the "topLinkText" button.
 * "topLinkIcon" is the filename of a icon (in the drawable resources) to be prepended
 * to the top link button. Text + icon is centered in the button.
 */
public class BpTopLinkFormStepLayout extends BpFormStepLayout implements BpResultListener {
    /**
     * Null until bpTaskResult runs; from then on it holds the saved selection or
     * topLinkDefaultValue.
     */
    private String topLinkText;

    public static class SurveyItem extends BpFormSurveyItem {
        @SerializedName("topLinkStepId")
        public String topLinkStepId;
        @SerializedName("topLinkIcon")
        public String topLinkIcon;
        @SerializedName("topLinkResultId")
        public String topLinkResultId;
        @SerializedName("topLinkDefaultValue")
        public String topLinkDefaultValue;
    }
    
    public static class Step extends BpFormStep implements NavigableOrderedTask.NavigationRule {
        public static final String TOP_LINK_RESULT_ID = "TopLinkResultKey";

        public String topLinkStepId;
        public String topLinkIcon;
        public String topLinkResultId;
        public String topLinkDefaultValue;

        public Step() {
        }

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        public Step(String identifier, String title, String text, List<QuestionStep> questionSteps) {
            super(identifier, title, text, questionSteps);
        }

        @Override
        public String nextStepIdentifier(TaskResult taskResult, List<TaskResult> previousResults) {
            // Any non-null value stored under TOP_LINK_RESULT_ID sends navigation to
            // topLinkStepId, not only true. Returning null keeps the task's normal step order.
            StepResult topLinkResultResult = StepResultHelper.findStepResult(taskResult, TOP_LINK_RESULT_ID);
            // if result not present --> normal operation, continue to next step
            if (topLinkResultResult != null && topLinkResultResult.getResult() != null) {
                return topLinkStepId;
            }
            return null;
        }

        @Override
        public Class getStepLayoutClass() {
            return BpTopLinkFormStepLayout.class;
        }
    }

    protected Button topLinkButton;
    protected Step bpTopLinkFormStep;

    public BpTopLinkFormStepLayout(Context context) {
        super(context);
    }

    public BpTopLinkFormStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpTopLinkFormStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpTopLinkFormStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // Must run before super.initialize, because setupViews reads bpTopLinkFormStep and would
        // otherwise find it null.
        validateAndSetBpTopLinkFormStep(step);
        // call super last ,results in setupViews being called
        super.initialize(step, result);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // With a null root the layout's own params are dropped, so the params built below are the
        // ones that apply.
        topLinkButton = (Button)LayoutInflater.from(getContext()).inflate(R.layout.bp_view_top_link_form,
                null);
        // set left icon into button text
        if (bpTopLinkFormStep.topLinkIcon != null) {
            int iconId = ResUtils.getDrawableResourceId(getContext(), bpTopLinkFormStep.topLinkIcon);
            topLinkButton.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        }
        topLinkButton.setOnClickListener(this::onTopButtonClicked);
        // This is a no-op on first setup because topLinkText is not loaded yet; bpTaskResult calls
        // it again once the text is known.
        refreshTopLinkText();
        // this will keep the text and icon centered in the button
        if (!(container instanceof LinearLayout)) {
            throw new IllegalStateException("container must be a LinearLayout, root form layout must have changed, consider making a custom layout for this class");
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The button wraps its content and is centered as a whole, so the icon stays next to the
        // text.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        textContainer.addView(topLinkButton, params);
    }
    
    @Override
    protected void onNextButtonClicked(View view) {
        // user has navigated to actual button
        // first clean up results of top link button
        if (stepResult != null) {
            // Clear flags from an earlier top-link tap so nextStepIdentifier does not reroute a
            // plain Next to topLinkStepId.
            stepResult.getResults().remove(Step.TOP_LINK_RESULT_ID);
            // The stale selection is dropped too and re-added below only if it differs from the
            // default.
            stepResult.getResults().remove(bpTopLinkFormStep.topLinkResultId);
        }
        // if topLink button has not been selected by user then topLinkText still equals its default
        if (!topLinkText.equals(bpTopLinkFormStep.topLinkDefaultValue)) {
            // create topLinkResultId result with topLinkText as its value
            StepResult topLinkResultResult = new StepResult(new org.researchstack.backbone.step.Step(bpTopLinkFormStep.topLinkResultId));
            topLinkResultResult.setResult(topLinkText);
            stepResult.setResultForIdentifier(bpTopLinkFormStep.topLinkResultId, topLinkResultResult);
        }
        super.onNextButtonClicked(view);
    }

    protected void refreshTopLinkText() {
        if (topLinkText != null && topLinkButton != null) {
            SpannableString content = new SpannableString(topLinkText);
            // Underline the whole label, from 0 to its length, so it reads as a link.
            content.setSpan(new UnderlineSpan(), 0, topLinkText.length(), 0);
            topLinkButton.setText(content);
        }
    }

    protected void validateAndSetBpTopLinkFormStep(org.researchstack.backbone.step.Step step) {
        // Fail fast on a mismatched step; every later use of bpTopLinkFormStep assumes this type.
        if (!(step instanceof BpTopLinkFormStepLayout.Step)) {
            throw new IllegalStateException(BpTopLinkFormStepLayout.class.getSimpleName() + " only works with " + Step.class.getSimpleName());
        }
        bpTopLinkFormStep = (BpTopLinkFormStepLayout.Step) step;
    }

    // the top button was pressed
    public void onTopButtonClicked(View view) {
        // update all question steps so their results are available to step results
        updateAllQuestionSteps(false);

        // It is more efficient and easier to just always set this value and let nextStepIdentifier
        // determine whether it is present or not
        StepResult topLinkResultResult = new StepResult(new org.researchstack.backbone.step.Step(Step.TOP_LINK_RESULT_ID));
        // The value is only checked for presence. onNextButtonClicked removes it again so a later
        // Next is not rerouted.
        topLinkResultResult.setResult(true);
        stepResult.setResultForIdentifier(Step.TOP_LINK_RESULT_ID, topLinkResultResult);

        // Saving with ACTION_NEXT makes the task ask nextStepIdentifier, which finds the flag set
        // above and jumps to topLinkStepId.
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpFormStep, stepResult);
    }

    // BpResultListener interface implementation    
    @Override
    public void bpTaskResult(TaskResult taskResult) {
        // Restores the last selection for topLinkResultId. For example, with no saved string and a
        // default of "None", the button shows "None".
        topLinkText = StepResultHelper.findStringResult(taskResult, bpTopLinkFormStep.topLinkResultId);
        if (topLinkText == null) {
            topLinkText = bpTopLinkFormStep.topLinkDefaultValue;
        }
        // we have to refresh again since we load topLinkText after first
        refreshTopLinkText();
    }
    // end BpResultListener interface implementation    
}
