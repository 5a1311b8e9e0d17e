/*
 * Shows the blood-pressure reading just captured, compared with a stored baseline, with a done
 * button that moves forward and a redo button that moves back. The nested Step skips this screen
 * when the task result holds a true "check_in_skipped_bp" value or when
 * BpWatchServiceHelper.shouldSkipPhoneBp says so. initialize binds the views and hides the text
 * and value containers. Later, taskResult builds bpMeasurement from the task result and waits for
 * the data provider's manager, then updateBpChangeUi fills and reveals those views. Every save
 * passes a null result, so the step records no answer of its own.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.ui.step.layout.StepLayout;
import org.researchstack.backbone.ui.views.FixedSubmitBarLayout;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.bridge.researchstack.BpMeasurement;
import org.callatra.research.bp.R;
import org.callatra.research.bp.toolbar.BpTaskBehindToolbarManipulator;
import org.callatra.research.bp.toolbar.BpTaskStatusBarManipulator;
import org.callatra.research.bp.wearable.BpWatchServiceHelper;

public class BpViewMeasurementStepLayout extends FixedSubmitBarLayout implements
        StepLayout, ViewTaskActivity.ResultListener,
        BpTaskStatusBarManipulator, BpTaskBehindToolbarManipulator {
    public static class SurveyItem extends org.researchstack.backbone.model.survey.SurveyItem {
    }

    public static class Step extends org.researchstack.backbone.step.Step implements NavigableOrderedTask.NavigationSkipRule {
        public Step() {
        }

        public Step(SurveyItem surveyItem) {
            super(surveyItem.identifier, surveyItem.title);
            this.setText(surveyItem.text);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpViewMeasurementStepLayout.class;
        }

        /**
         * Decides skipping before the layout is created, so none of the layout's views or
         * measurement state are involved here.
         */
        @Override
        public boolean shouldSkipStep(TaskResult taskResult, List<TaskResult> previousResults) {
            // A missing value comes back as null and counts as not skipped, so the decision then
            // falls through to the watch helper.
            Boolean isSkipped = StepResultHelper.findBooleanResult("check_in_skipped_bp", taskResult);
            if (isSkipped != null && isSkipped) {
                return true;
            } else {
                return BpWatchServiceHelper.shouldSkipPhoneBp(taskResult);
            }
        }
    }

    protected Button nextButton;
    protected Button redoMeasurementButton;

    protected TextView titleTextView;
    protected TextView textTextView;
    protected LinearLayout textContainer;

    protected View bpValueTextContainer;
    protected TextView bpValueTextView;

    protected TextView bpLabelSystolicTextView;
    protected TextView bpLabelDiastolicTextView;

    protected StepCallbacks callbacks;

    private BpMeasurement bpMeasurement;
    private Step viewMeasurementStep;

    public BpViewMeasurementStepLayout(Context context) {
        super(context);
    }

    public BpViewMeasurementStepLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BpViewMeasurementStepLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public BpViewMeasurementStepLayout(Context context, AttributeSet attributeSet, int defStyle, int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
    }

    @Override
    public View getLayout() {
        return this;
    }

    /**
     * Saves with ACTION_PREV and a null result, the same call the redo button makes, then returns
     * false so the back event is reported as not consumed.
     */
    @Override
    public boolean isBackEventConsumed() {
        // we SAVE this step at back event from here.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, viewMeasurementStep, null);
        return false;
    }

    @Override
    public void setCallbacks(StepCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_view_measurement;
    }

    @Override
    public int getFixedSubmitBarLayoutId() {
        return R.layout.bp_step_layout_container;
    }

    @Override
    public int getContentContainerLayoutId() {
        return R.id.bp_step_layout_container;
    }

    // ViewTaskActivity.ResultListener interface
    @Override
    public void taskResult(ViewTaskActivity viewTaskActivity, TaskResult taskResult) {
        // May leave bpMeasurement null when the task result has no usable reading;
        // updateBpChangeUi then returns without showing anything.
        bpMeasurement = BpMeasurement.createFrom(taskResult);
        // updateBpChangeUi runs only once the manager is initialized, so the text may fill in some
        // time after the step first appears, and it relies on the views bound in initialize.
        BpDataProvider.getInstance().waitForManagerInitialization(this::updateBpChangeUi);
    }
    // end ViewTaskActivity.ResultListener interface

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        // The cast below and the later saves need this layout's own Step type; any other step type
        // fails here before any view is touched.
        if (!(step instanceof Step)) {
            throw new IllegalStateException(SurveyItem.class.getSimpleName() + " only works with " + Step.class.getSimpleName());
        }
        viewMeasurementStep = (Step) step;

        textContainer = (LinearLayout) findViewById(R.id.bp_text_container);
        // Stays hidden until updateBpChangeUi succeeds; if any of its checks fail, this screen
        // keeps showing only the title and buttons.
        textContainer.setVisibility(View.GONE);

        titleTextView = (TextView) findViewById(R.id.bp_on_view_measurement_title);
        titleTextView.setText(R.string.bp_capture_complete_title);

        textTextView = (TextView) findViewById(R.id.bp_on_view_measurement_text);

        bpValueTextContainer = findViewById(R.id.bp_view_current_container);
        bpValueTextContainer.setVisibility(View.GONE);
        bpValueTextView = (TextView) findViewById(R.id.bp_on_demand_recent_value);

        bpLabelSystolicTextView = (TextView) findViewById(R.id.bp_on_demand_systolic_label);

        bpLabelDiastolicTextView = (TextView) findViewById(R.id.bp_on_demand_diastolic_label);

        // The standard back button is hidden; the redo button, placed in the skip slot below, is
        // the on-screen way back.
        findViewById(R.id.bp_submit_bar_back).setVisibility(View.GONE);
        findViewById(R.id.bp_submit_bar_container).setBackgroundResource(R.color.white);

        nextButton = (Button) findViewById(R.id.bp_submit_bar_next);
        nextButton.setText(R.string.bp_done);
        nextButton.setEnabled(true);
        // The done button is enabled again here on every initialize, because onDoneClicked
        // disables it.
        nextButton.setOnClickListener((View view) -> { onDoneClicked(); });

        // The submit bar's skip button is reused as the redo button, with its label underlined to
        // look like a link.
        redoMeasurementButton = (Button) findViewById(R.id.bp_submit_bar_skip);
        String redo_msg = getResources().getString(R.string.bp_redo_measurement);
        SpannableString content = new SpannableString(redo_msg);
        content.setSpan(new UnderlineSpan(), 0, redo_msg.length(), 0);
        redoMeasurementButton.setText(content);
        redoMeasurementButton.setOnClickListener((View view) -> { onRedoMeasurementClicked(); });
    }

    protected void onDoneClicked() {
        // Disabling first means a second tap before navigation happens cannot send another
        // ACTION_NEXT save.
        nextButton.setEnabled(false);
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, viewMeasurementStep, null);
    }

    protected void onRedoMeasurementClicked() {
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, viewMeasurementStep, null);
    }

    protected void updateBpChangeUi(BpBaselineManager bpBaselineManager) {
        // Any missing input leaves both containers hidden rather than showing partial text.
        if ((bpMeasurement == null) || (bpBaselineManager == null) ||
            (bpBaselineManager.getBaselineMeasurement() == null) ||
            (bpBaselineManager.getCuffState() == null)) {

            return;
        }

        BpMeasurement baselineMeasurement = bpBaselineManager.getBaselineMeasurement();
        BpBaselineManager.CuffState cuffState = bpBaselineManager.getCuffState();
        // hasIncreased can be null; null is treated like no change and picks the no-change message
        // below.
        Boolean hasIncreased = BpBaselineManager.hasBloodPressureIncreased(baselineMeasurement, bpMeasurement);
        // Computed once and tested against the literal "0.0%", so a change that rounds to zero at
        // one decimal also picks the no-change message even when hasIncreased is non-null.
        String percentChangeStr = baselineMeasurement.toArterialDisplayStringPositive1Decimal(bpMeasurement);
        String bpValueText = null;
        String bpTextMsg = null;

        // A_AND_D and OTHER show the full reading with systolic and diastolic labels; every other
        // cuff state shows only the percent change from baseline, with one label and the diastolic
        // label hidden.
        switch (cuffState) {
            case A_AND_D:
            case OTHER:
                bpValueText = bpMeasurement.toDisplayString();
                // For example, with hasIncreased true and percentChangeStr "3.2%", the higher-text
                // template is filled with the reading's display string and "3.2%".
                if ((hasIncreased != null) && (!percentChangeStr.equals("0.0%"))) {
                    if (hasIncreased) {
                        bpTextMsg = String.format(getContext().getString(R.string.bp_complete_higher_text_MEASUREMENT_PERCENTCHANGE),
                                                  bpMeasurement.toDisplayString(),
                                                  percentChangeStr);
                    } else {
                        bpTextMsg = String.format(getContext().getString(R.string.bp_complete_lower_text_MEASUREMENT_PERCENTCHANGE),
                                                  bpMeasurement.toDisplayString(),
                                                  percentChangeStr);
                    }
                } else {
                    bpTextMsg = String.format(getContext().getString(R.string.bp_complete_no_resting_text_MEASUREMENT),
                            bpMeasurement.toDisplayString());
                }

                textTextView.setText(bpTextMsg);

                bpLabelSystolicTextView.setText(R.string.bp_systolic_BP);
                bpLabelDiastolicTextView.setText(R.string.bp_diastolic_BP);
                bpValueTextContainer.setVisibility(View.VISIBLE);
                bpLabelSystolicTextView.setVisibility(View.VISIBLE);
                bpLabelDiastolicTextView.setVisibility(View.VISIBLE);
                break;

            default:
                // Same call and arguments as percentChangeStr, so the value shown here is the
                // percent change itself, not the reading.
                bpValueText = baselineMeasurement.toArterialDisplayStringPositive1Decimal(bpMeasurement);
                if ((hasIncreased != null) && (!percentChangeStr.equals("0.0%"))) {
                    if (hasIncreased) {
                        bpTextMsg = String.format(getContext().getString(R.string.bp_complete_no_cuff_higher_text_PERCENTCHANGE),
                                                  bpValueText);
                    } else {
                        bpTextMsg = String.format(getContext().getString(R.string.bp_complete_no_cuff_lower_text_PERCENTCHANGE),
                                                  bpValueText);
                    }
                } else {
                    // This template takes no format arguments, so it is used as is without
                    // String.format.
                    bpTextMsg = getContext().getString(R.string.bp_complete_no_cuff_no_change_text_PERCENTCHANGE);
                }

                textTextView.setText(bpTextMsg);

                bpLabelSystolicTextView.setText(R.string.bp_from_baseline);
                bpValueTextContainer.setVisibility(View.VISIBLE);
                bpLabelSystolicTextView.setVisibility(View.VISIBLE);
                bpLabelDiastolicTextView.setVisibility(View.GONE);
                break;
        }

        // Set after the switch because both branches assign bpValueText; the container it sits in
        // was made visible inside the switch.
        bpValueTextView.setText(bpValueText);
        textContainer.setVisibility(View.VISIBLE);
    }

    // BpTaskStatusBarManipulator Interface implementation
    @Override public int bpStatusBarColor() {
        // Returns a color resource id, not a resolved color value.
        return R.color.statusBarGrey;
    }
    // end BpTaskStatusBarManipulator Interface implementation

    // BpTaskBehindToolbarManipulator Interface implementation
    @Override
    public boolean bpToolbarStepLayoutBehind() {
        // Returning false keeps this layout from being placed behind the toolbar.
        return false;
    }
    // end BpTaskBehindToolbarManipulator Interface implementation
}
