// Replaces ResearchStack's Task (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.task;

import java.io.Serializable;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;

/** A sequence of steps; tasks travel in Intents, so they are Serializable. */
public abstract class Task implements Serializable {
    private final String identifier;

    public Task(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** The step to show after {@code step}, or the first step when it is null; null ends the task. */
    public abstract Step getStepAfterStep(Step step, TaskResult result);

    /** The step to go back to from {@code step}; null when there is none. */
    public abstract Step getStepBeforeStep(Step step, TaskResult result);

    public abstract Step getStepWithIdentifier(String identifier);
}
