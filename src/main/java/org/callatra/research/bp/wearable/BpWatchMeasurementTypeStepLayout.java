/*
 * Shows the step that offers a watch measurement or a cuff calibration. initialize wires a second
 * forward button from a custom layout to the base layout's bottom-link handling. Step's skip rule
 * limits the screen to phones with a compatible, already calibrated watch and no watch reading in
 * the task yet.
 */
package org.callatra.research.bp.wearable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpDataProvider;
import org.callatra.research.bp.R;
import org.callatra.research.bp.step.BpInstructionStep;
import org.callatra.research.bp.step.BpInstructionStepLayout;
import org.callatra.research.bp.step.BpInstructionSurveyItem;

/**
 * A step layout that presents the choice to start a Watch measurement
 * or calibrate using a cuff
 */
public class BpWatchMeasurementTypeStepLayout extends BpInstructionStepLayout {
    private Step watchTypeStep;

    public BpWatchMeasurementTypeStepLayout(Context context) {
        super(context);
    }

    public BpWatchMeasurementTypeStepLayout(Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public BpWatchMeasurementTypeStepLayout(Context context,
            AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpWatchMeasurementTypeStepLayout(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initialize(org.researchstack.backbone.step.Step step, StepResult result) {
        super.initialize(step, result);
        // The cast needs this file's Step, which carries buttonText2.
        if (!(step instanceof Step)) {
            throw new IllegalStateException(BpWatchMeasurementStepLayout.class.getSimpleName() +
                    " only works with " + Step.class.getSimpleName());
        }
        watchTypeStep = (Step) step;
        // The layout from getContentResourceId must contain button_go_forward_2, or findViewById
        // returns null and setText throws.
        Button goForwardButton2 = findViewById(R.id.button_go_forward_2);
        goForwardButton2.setText(watchTypeStep.buttonText2);
        // The super call targets BpInstructionStepLayout's bottomLinkTextClicked, so the second
        // button acts as the base layout's bottom link.
        goForwardButton2.setOnClickListener((e) -> super.bottomLinkTextClicked());
    }

    @Override
    public int getContentResourceId() {
        return R.layout.bp_step_layout_watch_measurement_type;
    }

    public static class Step extends BpInstructionStep implements
            NavigableOrderedTask.NavigationSkipRule {

        public String buttonText2;

        public Step() {
            super();
        }

        public Step(String identifier, String title, String detailText) {
            super(identifier, title, detailText);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpWatchMeasurementTypeStepLayout.class;
        }

        @Override
        public boolean shouldSkipStep(TaskResult result, List<TaskResult> conditionalRule) {
            // Checks run in order and the first skip wins, starting with watch-only devices, which
            // never see this choice. For example, a phone with a compatible but uncalibrated watch
            // and no watch reading reaches the last check and is skipped, while a calibrated one
            // sees the step.
            if (BpBaselineManager.isWatchOnlyDevice()) {
                return true;
            }
            // Skip if a watch measurement has already been recorded
            if (BpWatchServiceHelper.shouldSkipPhoneBp(result)) {
                return true;
            }
            // Skip if there is not a properly configured watch
            if (!BpDataProvider.getInstance().getBleManager().hasCompatibleSamsungBpWatch()) {
                return true;
            }
            // Show this step only once the watch is calibrated
            return !BpBaselineManager.isWatchCalibrated();
        }
    }

    public static class SurveyItem extends BpInstructionSurveyItem {

        /**
         * Gson maps the JSON key buttonText2 here; it stays null when the key is absent.
         */
        @SerializedName("buttonText2")
        public String buttonText2;

    }

}
