/*
 * Instruction step with two exits, both of which move forward through the same callback. The main
 * button saves a true result and the bottom link saves a false result. Later steps can then tell
 * which choice the user made.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;

public class BpEnhanceCompletionStepLayout extends BpInstructionStepLayout {

    public BpEnhanceCompletionStepLayout(Context context) {
        super(context);
    }

    public BpEnhanceCompletionStepLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BpEnhanceCompletionStepLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BpEnhanceCompletionStepLayout(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void goForwardClicked(View view) {
        // Disabled before saving so that a second tap cannot save the step twice; nothing shown
        // here enables it again.
        nextButton.setEnabled(false);

        StepResult<Boolean> stepResult = new StepResult(bpInstructionStep);
        stepResult.setResult(true);

        // 1 is the "next step" action
        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, stepResult);
    }

    @Override
    public void bottomLinkTextClicked() {
        // As with the Next button, the link is disabled first so that the false result is saved
        // only once.
        bottomLinkButton.setEnabled(false);

        StepResult<Boolean> stepResult = new StepResult(bpInstructionStep);
        stepResult.setResult(false);

        callbacks.onSaveStep(StepCallbacks.ACTION_NEXT, step, stepResult);
    }

    public static class Step extends BpInstructionStep {

        public Step(String identifier, String title, String text) {
            super(identifier, title, text);
        }

        @Override
        public Class getStepLayoutClass() {
            return BpEnhanceCompletionStepLayout.class;
        }
    }
}
