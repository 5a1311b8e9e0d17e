/*
 * Form step that picks the next step from the "cuff_type" answer, and is skipped entirely when the
 * task result already holds a watch blood pressure result. "None" returns null, "Other" leads to
 * blood_pressure_manual, and "A&D" leads to bluetooth_sync. Any other value, or no answer, falls
 * back to the inherited navigation.
 */
package org.callatra.research.bp.step;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.wearable.BpWatchService;

/**
 * Used to customize question step based on choice selected.
 */
public class BpCuffQuestionStep extends BpFormStep implements NavigableOrderedTask.NavigationSkipRule {
    public BpCuffQuestionStep() {
    }

    public BpCuffQuestionStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    public BpCuffQuestionStep(String identifier, String title, String text,
                           List<QuestionStep> questionSteps) {
        super(identifier, title, text, questionSteps);
    }

    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTasks) {
        // Skip only when a result under the watch step id exists; its value is not inspected.
        return StepResultHelper.findStepResult(result, BpWatchService.WATCH_BP_STEP_RESULT_ID) != null;
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTasks) {
        String hdd = StepResultHelper.findStringResult(result, "cuff_type");

        // The null check is required because a Java switch on a null String throws
        // NullPointerException.
        if (hdd != null) {
            switch (hdd) {
                case "None":
                    return null;
                case "Other":
                    return "blood_pressure_manual";
                case "A&D":
                    return "bluetooth_sync";
            }
        }
        return super.nextStepIdentifier(result, additionalTasks);
    }
}
