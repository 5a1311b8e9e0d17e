// Replaces ResearchStack's StepLayout (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui.step.layout;

import android.view.View;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;

/**
 * The screen of one step. The task screen creates it with its (Context) constructor, calls
 * setCallbacks and then initialize. isBackEventConsumed returns true when the layout handled back.
 */
public interface StepLayout {
    void initialize(Step step, StepResult result);

    View getLayout();

    boolean isBackEventConsumed();

    void setCallbacks(StepCallbacks callbacks);
}
