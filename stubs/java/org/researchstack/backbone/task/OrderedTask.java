// Replaces ResearchStack's OrderedTask (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.task;

import java.util.ArrayList;
import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.SubtaskStep;

/**
 * A task that shows its steps in list order. A SubtaskStep stands for the steps of its ordered
 * sub-task, which are run in its place.
 */
public class OrderedTask extends Task {
    protected List<Step> steps;

    public OrderedTask(String identifier, List<Step> steps) {
        super(identifier);
        this.steps = steps;
    }

    public List<Step> getSteps() {
        return steps;
    }

    /** The steps in the order they are shown, sub-tasks expanded. */
    protected List<Step> getFlattenedSteps() {
        List<Step> flat = new ArrayList<>();
        addFlattened(steps, flat);
        return flat;
    }

    private static void addFlattened(List<Step> from, List<Step> to) {
        for (Step step : from) {
            if (step instanceof SubtaskStep && ((SubtaskStep) step).getSubtask() instanceof OrderedTask) {
                addFlattened(((OrderedTask) ((SubtaskStep) step).getSubtask()).getSteps(), to);
            } else {
                to.add(step);
            }
        }
    }

    protected int indexOf(List<Step> flat, Step step) {
        for (int i = 0; i < flat.size(); i++) {
            Step s = flat.get(i);
            if (s == step || (s.getIdentifier() != null && s.getIdentifier().equals(step.getIdentifier()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Step getStepAfterStep(Step step, TaskResult result) {
        List<Step> flat = getFlattenedSteps();
        int index = step == null ? -1 : indexOf(flat, step);
        if (step != null && index < 0) {
            return null;
        }
        return index + 1 < flat.size() ? flat.get(index + 1) : null;
    }

    @Override
    public Step getStepBeforeStep(Step step, TaskResult result) {
        List<Step> flat = getFlattenedSteps();
        int index = step == null ? -1 : indexOf(flat, step);
        return index > 0 ? flat.get(index - 1) : null;
    }

    @Override
    public Step getStepWithIdentifier(String identifier) {
        for (Step step : getFlattenedSteps()) {
            if (identifier != null && identifier.equals(step.getIdentifier())) {
                return step;
            }
        }
        return null;
    }
}
