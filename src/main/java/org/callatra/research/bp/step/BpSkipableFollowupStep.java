/*
 * Decides whether a follow-up form appears by comparing an earlier answer with an expected value.
 * The earlier answer is found by identifier anywhere in the task result. A single value must equal
 * the expected value, and an array needs at least one equal element. By default the follow-up is
 * shown on a match and skipped otherwise. skipIfPassed reverses this, so the step is skipped on a
 * match.
 */
package org.callatra.research.bp.step;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;

public class BpSkipableFollowupStep extends BpFormStep implements NavigableOrderedTask.NavigationSkipRule {

    /**
     * The identifier of the earlier answer, passed to StepResultHelper.findStepResult.
     */
    public String previousStepResultId;

    /**
     * Compared with equals, so the type must match too. For example, an Integer 1 does not equal a
     * Long 1.
     */
    public Object previousStepExpectedValue;

    public boolean skipIfPassed = false;

    public BpSkipableFollowupStep() {

    }

    public BpSkipableFollowupStep(final String identifier, final String title, final String text) {
        super(identifier, title, text);
    }

    public BpSkipableFollowupStep(final String identifier, final String title, final String text, final List<QuestionStep> formSteps) {
        super(identifier, title, text, formSteps);
    }

    @Override
    public boolean shouldSkipStep(TaskResult result,
                                  List<TaskResult> conditionalRules) {
        boolean skipStep = false;
        // A missing earlier result or a null answer counts as no match, so skipStep is true.
        StepResult previousStepResult = StepResultHelper.findStepResult(result, previousStepResultId);
        if (previousStepResult != null && previousStepResult.getResult() != null) {
            Object prevResult = previousStepResult.getResult();
            if (prevResult instanceof Object[]) {
                // Passes if any element of the array matches the expected value
                Object[] prevResultArray = (Object[]) prevResult;
                // Starts from no match and clears it on the first equal element. For example,
                // expected "yes" against ["no","yes"] gives skipStep false, and an empty array
                // stays true.
                skipStep = true;
                for ( int i = 0 ; i < prevResultArray.length ; i++ ) {
                    if (previousStepExpectedValue.equals(prevResultArray[i])) {
                        skipStep = false;
                        // Setting i to the length ends the loop after the first match.
                        i = prevResultArray.length;
                    }
                }
            } else {
                skipStep = prevResult.equals(previousStepExpectedValue) ? false : true;
            }
        } else {
            skipStep = true;
        }
        // With skipIfPassed, a match skips the step and no match shows it, including the case
        // where the earlier answer was missing.
        if (skipIfPassed) {
            return !skipStep;
        } else {
            return skipStep;
        }
    }

    public static class SurveyItem extends BpFormSurveyItem {

        @SerializedName("previousStepResultId")
        public String previousStepResultId;

        @SerializedName("previousStepExpectedValue")
        public Object previousStepExpectedValue;

    }
}
