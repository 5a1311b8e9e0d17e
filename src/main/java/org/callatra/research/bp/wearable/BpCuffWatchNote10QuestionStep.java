/*
 * A cuff question step that is skipped unless the device is watch-only. Before it picks the next
 * step, it clears seven cuff-related results. It then checks that this step's own result exists,
 * is non-empty and holds only StepResult children. If "cuff_type" is anything but "None",
 * navigation is left to the parent. If it is "None", default SBP, DBP and HR values and a true
 * enable-sliders flag are written as children of this step's result, and the result is stored back
 * before the parent's navigation runs.
 */
package org.callatra.research.bp.wearable;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.utils.LogExt;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.research.bp.step.BpCuffQuestionStep;
import org.callatra.research.bp.step.active.BloodPressureRecorder;
import org.callatra.research.bp.utils.BpStepResultHelper;

public class BpCuffWatchNote10QuestionStep extends BpCuffQuestionStep {
    public BpCuffWatchNote10QuestionStep() {
        super();
    }

    public BpCuffWatchNote10QuestionStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    public BpCuffWatchNote10QuestionStep(
            String identifier, String title, String text, List<QuestionStep> questionStepList) {
        super(identifier, title, text, questionStepList);
    }

    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTasksResults) {
        return !BpBaselineManager.isWatchOnlyDevice();
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTasksResults) {
        // These removals run before any validation, so they happen even on the paths that return
        // early below. The cuffvalue_* identifiers are removed but never rewritten here.
        BpStepResultHelper.removeResultFromParentStepResult("sbp_cuff_measurement", result);
        BpStepResultHelper.removeResultFromParentStepResult("dbp_cuff_measurement", result);
        BpStepResultHelper.removeResultFromParentStepResult("hr_cuff_measurement", result);
        BpStepResultHelper.removeResultFromParentStepResult("cuffvalue_sbp", result);
        BpStepResultHelper.removeResultFromParentStepResult("cuffvalue_dbp", result);
        BpStepResultHelper.removeResultFromParentStepResult("cuffvalue_hr", result);
        BpStepResultHelper.removeResultFromParentStepResult("bp_cuff_enable_sliders", result);

        // This step's result is a container whose values are the child results keyed by
        // identifier.
        StepResult<StepResult> stepResult = result.getStepResult(getIdentifier());
        // A null or empty result is logged and falls back to the parent's navigation without
        // adding any defaults.
        if (stepResult == null || stepResult.getResults().keySet().isEmpty()) {
            LogExt.e(BpCuffWatchNote10QuestionStep.class, "Error invalid StepResult state");
            return super.nextStepIdentifier(result, additionalTasksResults);
        }
        // If any single child is not a StepResult, the defaults are not written.
        for (Object stepResultObj : stepResult.getResults().values()) {
            if (!(stepResultObj instanceof StepResult)) {
                LogExt.e(BpCuffWatchNote10QuestionStep.class, "Error invalid StepResult state, " +
                        "must have StepResults as children");
                return super.nextStepIdentifier(result, additionalTasksResults);
            }
        }
        // A missing "cuff_type" answer is not equal to "None", so it takes the normal path below.
        if (!"None".equals(StepResultHelper.findStringResult(result,
                "cuff_type"))) {
            // normal watch only cuff operation
            return super.nextStepIdentifier(result, additionalTasksResults);
        }

        // watch only but with no cuff, just put in default values and continue
        StepResult defaultSBPCuffMeasurementStepResult = new StepResult(new Step("sbp_cuff_measurement"));
        // The SBP, DBP and HR defaults are the constants from BloodPressureRecorder. Each is
        // wrapped in a new StepResult whose Step has the same identifier as its map key.
        defaultSBPCuffMeasurementStepResult.setResult(BloodPressureRecorder.DEFAULT_SBP);
        stepResult.setResultForIdentifier("sbp_cuff_measurement", defaultSBPCuffMeasurementStepResult);

        StepResult defaultDBPCuffMeasurementStepResult = new StepResult(new Step("dbp_cuff_measurement"));
        defaultDBPCuffMeasurementStepResult.setResult(BloodPressureRecorder.DEFAULT_DBP);
        stepResult.setResultForIdentifier("dbp_cuff_measurement", defaultDBPCuffMeasurementStepResult);

        StepResult defaultHRCuffMeasurementStepResult = new StepResult(new Step("hr_cuff_measurement"));
        defaultHRCuffMeasurementStepResult.setResult(BloodPressureRecorder.DEFAULT_HR);
        stepResult.setResultForIdentifier("hr_cuff_measurement", defaultHRCuffMeasurementStepResult);

        StepResult defaultEnableSlidersStepResult = new StepResult(new Step("bp_cuff_enable_sliders"));
        // The flag is stored as Boolean true under "bp_cuff_enable_sliders".
        defaultEnableSlidersStepResult.setResult(true);
        stepResult.setResultForIdentifier("bp_cuff_enable_sliders", defaultEnableSlidersStepResult);

        // The changed container is stored again under this step's identifier before the parent's
        // navigation runs.
        result.setStepResultForStepIdentifier(getIdentifier(), stepResult);

        return super.nextStepIdentifier(result, additionalTasksResults);
    }
}
