// Replaces ResearchStack's ActiveTaskActivity (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui;

import android.content.pm.ActivityInfo;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.step.layout.ActiveStepLayout;

/**
 * Runs a task of active steps: keeps the orientation fixed while an active step runs, pauses and
 * resumes it with the screen, and ignores back while {@link #isBackButtonEnabled} is false.
 */
public class ActiveTaskActivity extends ViewTaskActivity {
    protected boolean isBackButtonEnabled = true;

    @Override
    public void showStep(Step step, boolean back) {
        super.showStep(step, back);
        if (currentStepLayout instanceof ActiveStepLayout) {
            lockOrientation();
        } else {
            unlockOrientation();
        }
    }

    protected void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    protected void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentStepLayout instanceof ActiveStepLayout) {
            ((ActiveStepLayout) currentStepLayout).resumeActiveStepLayout();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (currentStepLayout instanceof ActiveStepLayout) {
            ((ActiveStepLayout) currentStepLayout).pauseActiveStepLayout();
        }
    }

    @Override
    public void notifyStepOfBackPress() {
        if (isBackButtonEnabled) {
            super.notifyStepOfBackPress();
        }
    }
}
