// Replaces ResearchStack's OnboardingTaskActivity (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui;

import org.researchstack.backbone.DataProvider;

/** Runs the onboarding task; its finished result is handed to the data provider before returning. */
public class OnboardingTaskActivity extends ViewTaskActivity {
    @Override
    protected void saveAndFinish() {
        DataProvider.getInstance().processInitialTaskResult(this, taskResult);
        super.saveAndFinish();
    }
}
