/*
 * A cuff question step that only changes skipping. It is shown only when the task result already
 * has a step result under BpWatchService.WATCH_BP_STEP_RESULT_ID. Its constructors and navigation
 * come unchanged from BpCuffQuestionStep.
 */
package org.callatra.research.bp.wearable;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.research.bp.step.BpCuffQuestionStep;

public class BpCuffWatchQuestionStep extends BpCuffQuestionStep {
    public BpCuffWatchQuestionStep() {
        super();
    }

    public BpCuffWatchQuestionStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    public BpCuffWatchQuestionStep(String identifier, String title, String text, List<QuestionStep> questionStepList) {
        super(identifier, title, text, questionStepList);
    }

    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTasksResults) {
        // Skip unless there is a BP result from the watch
        return StepResultHelper.findStepResult(result, BpWatchService.WATCH_BP_STEP_RESULT_ID) == null;
    }
}
