// Replaces ResearchStack's NavigationActiveStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step.active;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;

/** An active step that may send the task to another step; by default it goes on in order. */
public class NavigationActiveStep extends ActiveStep implements NavigableOrderedTask.NavigationRule {
    public NavigationActiveStep(String identifier) {
        super(identifier);
    }

    public NavigationActiveStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTaskResults) {
        return null;
    }
}
