/*
 * Shows a four-square feeling grid in which the participant can toggle any combination of
 * quadrants. Each square's click handler funnels into onSquareClicked, which keeps the shared
 * selection set and enables Next only while that set is non-empty. Next saves the selected labels
 * as a String array, while Skip and Back save a null result. The nested Step copies its texts from
 * a SurveyItem and redirects to skipToIdentifier when this step has no stored result. Callers must
 * pass a Step to initialize and set callbacks before any button is pressed.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;

/**
 * Default implementation of the BpFeelingGridStep visual layout
 */
public class BpFeelingGridStepLayout extends FixedSubmitBarLayout implements StepLayout, BpTaskBehindToolbarManipulator {

    /**
     * Result labels stored in the saved String array; they are also the keys of
     * getFollowUpStepMap.
     */
    public static final String POSITIVE_ACTIVATED_RESULT = "Positive and Activated";
    public static final String POSITIVE_NOT_ACTIVATED_RESULT = "Positive and Not Activated";
    public static final String NEGATIVE_ACTIVATED_RESULT = "Negative and Activated";
    public static final String NEGATIVE_NOT_ACTIVATED_RESULT = "Negative and Not Activated";

    protected Step bpFeelingGridStep;
    /**
     * Selected quadrant labels; it holds no duplicates, and its iteration order, and so the order
     * of the saved array, is not defined by HashSet.
     */
    protected Set<String> currentSelectedMultipleSet;

    protected StepCallbacks callbacks;
    protected TextView titleTextView;
    protected Button nextButton;
    protected Button skipButton;
    protected TextView textTextView;

    protected TextView activatedPositiveTitle;
    protected TextView activatedPositiveText;
    protected TextView notActivatedPositiveTitle;
    protected TextView notActivatedPositiveText;
    protected TextView activatedNegativeTitle;
    protected TextView activatedNegativeText;
    protected TextView notActivatedNegativeTitle;
    protected TextView notActivatedNegativeText;

    /**
     * Creates a static map of what follow up step identifier to go to depending on
     * what was chosen for the feeling grid step.
     *
     * @return Map of from result (POSITIVE_ACTIVATED_RESULT, etc) to the following up step id.
     */
    public static Map<String, String> getFollowUpStepMap() {
        Map<String, String> map = new HashMap<>();
        map.put(POSITIVE_ACTIVATED_RESULT, "feelingGridFollowUpPositiveActivated");
        map.put(POSITIVE_NOT_ACTIVATED_RESULT, "feelingGridFollowUpPositiveNotActivated");
        map.put(NEGATIVE_ACTIVATED_RESULT, "feelingGridFollowUpNegativeActivated");
        map.put(NEGATIVE_NOT_ACTIVATED_RESULT, "feelingGridFollowUpNegativeNotActivated");
        return map;
    }

    public BpFeelingGridStepLayout(Context context) {
        super(context);
    }

    public BpFeelingGridStepLayout(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public BpFeelingGridStepLayout(Context context,
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpFeelingGridStepLayout(Context context,
            AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_feeling_grid;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    /**
     * Always false, so this layout is not placed behind the toolbar.
     */
    @Override
    public boolean bpToolbarStepLayoutBehind() {
        return false;
    }

    @Override
    public View getLayout() {
        return this;
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        if (! (step instanceof Step)) {
            throw new IllegalStateException("BpFeelingGridStepLayout only works with BpFeelingGridStepLayout.Step");
        }
        bpFeelingGridStep = (Step) step;

        // The selection starts empty on each initialize, so a passed-in result is not restored and
        // Next begins disabled.
        currentSelectedMultipleSet = new HashSet<>();
        findViewById(R.id.bp_submit_bar_back).setVisibility(GONE);
        nextButton = (Button) findViewById(R.id.bp_submit_bar_next);
        nextButton.setOnClickListener(this::onNextButtonClicked);
        skipButton = (Button) findViewById(R.id.bp_submit_bar_skip);
        titleTextView = (TextView) findViewById(R.id.bp_text_container_title);
        titleTextView.setText(step.getTitle());
        // Title and text views are hidden when their string is null, so no empty gap is left.
        titleTextView.setVisibility(step.getTitle() == null ? GONE : VISIBLE);

        textTextView = (TextView) findViewById(R.id.bp_text_container_text);
        textTextView.setText(step.getText());
        textTextView.setVisibility(step.getText() != null ? VISIBLE : GONE);

        activatedPositiveTitle = (TextView) findViewById(R.id.bp_positive_activated_title);
        activatedPositiveText= (TextView) findViewById(R.id.bp_positive_activated_text);
        notActivatedPositiveTitle= (TextView) findViewById(R.id.bp_positve_notactivated_title);
        notActivatedPositiveText= (TextView) findViewById(R.id.bp_positve_notactivated_text);
        activatedNegativeTitle= (TextView) findViewById(R.id.bp_negative_activated_title);
        activatedNegativeText= (TextView) findViewById(R.id.bp_negative_activated_text);
        notActivatedNegativeTitle= (TextView) findViewById(R.id.bp_negative_notactivated_title);
        notActivatedNegativeText= (TextView) findViewById(R.id.bp_negative_notactivated_text);

        activatedPositiveTitle.setText(bpFeelingGridStep.activatedPositiveTitle);
        activatedPositiveText.setText(bpFeelingGridStep.activatedPositiveText);
        notActivatedPositiveTitle.setText(bpFeelingGridStep.notActivatedPositiveTitle);
        notActivatedPositiveText.setText(bpFeelingGridStep.notActivatedPositiveText);
        activatedNegativeTitle.setText(bpFeelingGridStep.activatedNegativeTitle);
        activatedNegativeText.setText(bpFeelingGridStep.activatedNegativeText);
        notActivatedNegativeTitle.setText(bpFeelingGridStep.notActivatedNegativeTitle);
        notActivatedNegativeText.setText(bpFeelingGridStep.notActivatedNegativeText);

        findViewById(R.id.bp_positive_activated_container).setOnClickListener(this::onPositiveActivatedClicked);
        findViewById(R.id.bp_positve_notactivated_container).setOnClickListener(this::onPositiveNotActivatedClicked);
        findViewById(R.id.bp_negative_activated_container).setOnClickListener(this::onNegativeActivatedClicked);
        findViewById(R.id.bp_negative_notactivated_container).setOnClickListener(this::onNegativeNotActivatedClicked);

        // The whole Skip label gets an underline span, so it reads like a link rather than a
        // button.
        String skipString = getResources().getString(R.string.rsb_step_skip);
        SpannableString skipStringSpannable = new SpannableString(skipString);
        skipStringSpannable.setSpan(new UnderlineSpan(), 0, skipString.length(), 0);
        skipButton.setText(skipStringSpannable);
        skipButton.setOnClickListener(this::onSkipClicked);

        // Always false here because the set was just created empty; the call sets the dimmed
        // initial Next state.
        setNextButtonEnabled(! currentSelectedMultipleSet.isEmpty());
    }

    protected void onPositiveActivatedClicked(View view) {
        onSquareClicked(view, POSITIVE_ACTIVATED_RESULT);
    }

    protected void onPositiveNotActivatedClicked(View view) {
        onSquareClicked(view, POSITIVE_NOT_ACTIVATED_RESULT);
    }

    protected void onNegativeActivatedClicked(View view) {
        onSquareClicked(view, NEGATIVE_ACTIVATED_RESULT);
    }

    protected void onNegativeNotActivatedClicked(View view) {
        onSquareClicked(view, NEGATIVE_NOT_ACTIVATED_RESULT);
    }

    /**
     * Toggles the label: if it is absent it is added and the view is marked selected, otherwise it
     * is removed and unmarked. For example, tapping positive-activated and then negative-activated
     * gives two labels and enables Next; tapping both again empties the set and disables Next.
     */
    protected void onSquareClicked(View view, String result) {
        boolean selected = ! currentSelectedMultipleSet.contains(result);
        if (selected) {
            currentSelectedMultipleSet.add(result);
        } else {
            currentSelectedMultipleSet.remove(result);
        }
        view.setSelected(selected);
        setNextButtonEnabled(! currentSelectedMultipleSet.isEmpty());
    }

    /**
     * Copies the current set into an array, so later taps do not alter the saved result.
     */
    protected void onNextButtonClicked(View button) {
        StepResult stepResult = new StepResult<>(bpFeelingGridStep);
        stepResult.setResult(currentSelectedMultipleSet.toArray(new String[0]));
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpFeelingGridStep, stepResult);
    }

    /**
     * Moves forward with a null result, so no selection is recorded for this step.
     */
    protected void onSkipClicked(View button) {
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, bpFeelingGridStep, null);
    }

    @Override
    public boolean isBackEventConsumed() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, bpFeelingGridStep, null);
        return false;

    }

    /**
     * A disabled Next is also drawn at a quarter of full opacity, giving a visible cue beyond the
     * enabled flag.
     */
    protected void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
        nextButton.setAlpha(enabled ? 1.0f : 0.25f);
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Step model that carries the eight quadrant strings and acts as its own navigation rule.
     */
    public static class Step extends org.researchstack.backbone.step.Step implements
            NavigableOrderedTask.NavigationRule {

        /**
         * Step id to jump to when no result exists for this step; when it is null, no redirect is
         * made.
         */
        String skipToIdentifier;
        String activatedPositiveTitle;
        String activatedPositiveText;
        String notActivatedPositiveTitle;
        String notActivatedPositiveText;
        String activatedNegativeTitle;
        String activatedNegativeText;
        String notActivatedNegativeTitle;
        String notActivatedNegativeText;

        public Step() { }

        public Step(SurveyItem item) {
            super(item.identifier, item.title);
            setText(item.text);
            this.skipToIdentifier = item.skipToIdentifier;
            activatedPositiveTitle = item.activatedPositiveTitle;
            activatedPositiveText = item.activatedPositiveText;
            notActivatedPositiveTitle = item.notActivatedPositiveTitle;
            notActivatedPositiveText = item.notActivatedPositiveText;
            activatedNegativeTitle = item.activatedNegativeTitle;
            activatedNegativeText = item.activatedNegativeText;
            notActivatedNegativeTitle = item.notActivatedNegativeTitle;
            notActivatedNegativeText = item.notActivatedNegativeText;
        }

        @Override
        public String nextStepIdentifier(TaskResult result, List<TaskResult> pastResults) {
            if (skipToIdentifier != null) {
                StepResult thisStepResult = StepResultHelper.findStepResult(result, getIdentifier());
                if (thisStepResult == null) {
                    return skipToIdentifier;
                }
            }

            return null;
        }

        @Override
        public Class getStepLayoutClass() {
            return BpFeelingGridStepLayout.class;
        }
    }

    /**
     * Survey model whose fields the Step(SurveyItem) constructor copies one for one.
     */
    public static class SurveyItem extends org.researchstack.backbone.model.survey.SurveyItem {
        String skipToIdentifier;
        String activatedPositiveTitle;
        String activatedPositiveText;
        String notActivatedPositiveTitle;
        String notActivatedPositiveText;
        String activatedNegativeTitle;
        String activatedNegativeText;
        String notActivatedNegativeTitle;
        String notActivatedNegativeText;

        protected SurveyItem() { }
    }
}
