/*
 * An instruction step that appears only on watch-only devices, because its skip rule returns true
 * whenever BpBaselineManager.isWatchOnlyDevice() is false. Its nextStepIdentifier returns null
 * unless the device is watch-only and the "cuff_type" answer is exactly "None". In that case it
 * uses the parent step's navigation.
 */
package org.callatra.research.bp.wearable;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.research.bp.step.BpInstructionStep;

public class BpCuffWatchNote10InstructionStep extends BpInstructionStep implements
        NavigableOrderedTask.NavigationSkipRule {
    public BpCuffWatchNote10InstructionStep() {
        super();
    }

    public BpCuffWatchNote10InstructionStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    @Override
    public boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTasksResults) {
        return !BpBaselineManager.isWatchOnlyDevice();
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTasksResults) {
        // Calling equals on the literal means a missing "cuff_type" result gives false instead of
        // throwing, so the method returns null.
        if (!BpBaselineManager.isWatchOnlyDevice() || !"None".equals(StepResultHelper.findStringResult(result,
                "cuff_type"))) {
            return null;
        }

        return super.nextStepIdentifier(result, additionalTasksResults);
    }
}
