/*
 * Shows the quick-instructions screen only when BpWatchServiceHelper.shouldSkipPhoneBp says the
 * phone measurement is not skipped.
 */
package org.callatra.research.bp.step;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.callatra.research.bp.wearable.BpWatchServiceHelper;

public class BpQuickInstructionsStep extends BpInstructionStep  implements NavigableOrderedTask.NavigationSkipRule {

    public BpQuickInstructionsStep() {}

    public BpQuickInstructionsStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    @Override
    public Class getStepLayoutClass() {
        return BpQuickInstructionsStepLayout.class;
    }

    @Override
    public boolean shouldSkipStep(final TaskResult result,
                                  final List<TaskResult> conditionalRules) {
        // The whole task result is passed through, so the helper decides from answers given
        // earlier in the task.
        return BpWatchServiceHelper.shouldSkipPhoneBp(result);
    }
}
