// Replaces ResearchStack's NavigableOrderedTask (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

/**
 * An ordered task whose steps steer it: a step that is a {@link NavigationRule} may name the step
 * that follows it, and a step that is a {@link NavigationSkipRule} is passed over when it says so.
 * The rules get the task's live result. Going back follows the path that was taken.
 */
public class NavigableOrderedTask extends OrderedTask {

    /** Names the step after this one; null goes on in list order. */
    public interface NavigationRule {
        String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTaskResults);
    }

    /** Says whether this step is passed over. */
    public interface NavigationSkipRule {
        boolean shouldSkipStep(TaskResult result, List<TaskResult> additionalTaskResults);
    }

    private final Map<String, String> previousStepIdentifiers = new HashMap<>();
    private List<TaskResult> additionalTaskResults = new ArrayList<>();

    public NavigableOrderedTask(String identifier, List<Step> steps) {
        super(identifier, steps);
    }

    public List<TaskResult> getAdditionalTaskResults() {
        return additionalTaskResults;
    }

    public void setAdditionalTaskResults(List<TaskResult> additionalTaskResults) {
        this.additionalTaskResults = additionalTaskResults;
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        Step next = null;
        String nextIdentifier = step instanceof NavigationRule
                ? ((NavigationRule) step).nextStepIdentifier(result, additionalTaskResults) : null;
        if (nextIdentifier != null) {
            next = getStepWithIdentifier(nextIdentifier);
        }
        if (next == null) {
            next = super.getStepAfterStep(step, result);
        }
        while (next instanceof NavigationSkipRule
                && ((NavigationSkipRule) next).shouldSkipStep(result, additionalTaskResults)) {
            next = super.getStepAfterStep(next, result);
        }
        if (next != null && step != null) {
            previousStepIdentifiers.put(next.getIdentifier(), step.getIdentifier());
        }
        return next;
    }

    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        String previous = step == null ? null : previousStepIdentifiers.get(step.getIdentifier());
        return previous != null ? getStepWithIdentifier(previous) : super.getStepBeforeStep(step, result);
    }
}
