/*
 * A form step layout whose completion saves the form result with the previous-step action, so
 * finishing the form sends the task backward. It comes with the Step model that selects this
 * layout. The Step also acts as a navigation skip rule, keeping the step out of the task unless a
 * stored boolean answer is true.
 */
package org.callatra.research.bp.step;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;

import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.callbacks.StepCallbacks;
import org.researchstack.backbone.utils.StepResultHelper;

public class BpAlwaysMovePreviousFormStepLayout extends BpFormStepLayout
{
    public BpAlwaysMovePreviousFormStepLayout(Context context)
    {
        super(context);
    }

    public BpAlwaysMovePreviousFormStepLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BpAlwaysMovePreviousFormStepLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public BpAlwaysMovePreviousFormStepLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onComplete()
    {
        // Passes ACTION_PREV, so completing the form moves back rather than forward while still
        // saving the result.
        callbacks.onSaveStep(StepCallbacks.ACTION_PREV, formStep, stepResult);
    }

    public static class Step extends BpFormStep implements NavigableOrderedTask.NavigationSkipRule
    {
        public Step()
        {
            super();
        }

        public Step(String identifier, String title, String text)
        {
            super(identifier, title, text);
        }

        public Step(String identifier, String title, String text, List<QuestionStep> formSteps)
        {
            super(identifier, title, text, formSteps);
        }

        @Override
        public Class getStepLayoutClass()
        {
            // The task runner builds this layout for the step.
            return BpAlwaysMovePreviousFormStepLayout.class;
        }

        @Override
        public boolean shouldSkipStep(TaskResult taskResult, List<TaskResult> list) {
            // This step is shown only if the top link answer is true
            Boolean answer = StepResultHelper.findBooleanResult("TopLinkResultKey", taskResult);
            // A missing answer counts as false, so the step is skipped until the answer is present
            // and true.
            return answer == null || !answer;
        }
    }
}
