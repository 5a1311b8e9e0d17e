// Replaces ResearchStack's SubtaskStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

import org.researchstack.backbone.task.Task;

/** A step that stands for a whole sub-task; an ordered task runs through its steps in its place. */
public class SubtaskStep extends Step {
    private Task subtask;

    public SubtaskStep(Task subtask) {
        super(subtask.getIdentifier());
        this.subtask = subtask;
    }

    public SubtaskStep(String identifier, Task subtask) {
        super(identifier);
        this.subtask = subtask;
    }

    public Task getSubtask() {
        return subtask;
    }
}
