/*
 * An instruction step whose skip decision comes only from BpWatchServiceHelper.shouldSkipPhoneBp,
 * given the current task result. The extra task results are ignored.
 */
package org.callatra.research.bp.wearable;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.callatra.research.bp.step.BpInstructionStep;

public class BpSkipWithWatchBpInstructionStep extends BpInstructionStep implements
        NavigableOrderedTask.NavigationSkipRule {
    public BpSkipWithWatchBpInstructionStep() {
        super();
    }

    public BpSkipWithWatchBpInstructionStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTasksResults) {
        return BpWatchServiceHelper.shouldSkipPhoneBp(result);
    }
}
