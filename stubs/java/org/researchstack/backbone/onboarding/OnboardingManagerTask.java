// Replaces ResearchStack's OnboardingManagerTask (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.onboarding;

import java.util.List;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;

/** The onboarding task that an OnboardingManager builds from its sections. */
public class OnboardingManagerTask extends NavigableOrderedTask {
    public OnboardingManagerTask(String identifier, List<Step> steps) {
        super(identifier, steps);
    }
}
