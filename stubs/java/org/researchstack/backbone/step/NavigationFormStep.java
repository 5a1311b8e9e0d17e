// Replaces ResearchStack's NavigationFormStep (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.step;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;

/**
 * A form step that can send the task to another step: by default to the step its survey item
 * names as skipToStepIdentifier, or on in order when it names none.
 */
public class NavigationFormStep extends FormStep implements NavigableOrderedTask.NavigationRule {
    private String skipToStepIdentifier;

    public NavigationFormStep() {
    }

    public NavigationFormStep(String identifier, String title, String text) {
        super(identifier, title, text);
    }

    public NavigationFormStep(String identifier, String title, String text, List<QuestionStep> formSteps) {
        super(identifier, title, text, formSteps);
    }

    public String getSkipToStepIdentifier() {
        return skipToStepIdentifier;
    }

    public void setSkipToStepIdentifier(String skipToStepIdentifier) {
        this.skipToStepIdentifier = skipToStepIdentifier;
    }

    @Override
    public String nextStepIdentifier(TaskResult result, List<TaskResult> additionalTaskResults) {
        return skipToStepIdentifier;
    }
}
