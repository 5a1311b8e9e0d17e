/*
 * Checks when NavigableOrderedTask visits or skips a BpSkipableFollowupStep. previousStepResultId
 * and previousStepExpectedValue name the earlier answer to compare, and skipIfPassed inverts the
 * outcome. Each test sets these fields, then asks the task which step comes after, or before, the
 * question.
 */
package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;

public class BpSkipableFollowupStepTest {
    private final Step question = new Step("whoAreYouWith");
    /**
     * JUnit makes a new instance for each test, so the fields a test sets on this step do not
     * carry over into the next test.
     */
    private final BpSkipableFollowupStep followUp = new BpSkipableFollowupStep("withWhomFollowUp", "Who?", null);
    private final Step last = new Step("done");
    private final NavigableOrderedTask task =
            new NavigableOrderedTask("Night", Arrays.asList(question, followUp, last));

    /**
     * A task result holding only the question's answer, which is either a single value or an array
     * of choices.
     */
    private TaskResult answered(Object answer) {
        TaskResult result = new TaskResult("Night");
        StepResult<Object> stepResult = new StepResult<>(question);
        stepResult.setResult(answer);
        result.setStepResultForStepIdentifier(question.getIdentifier(), stepResult);
        return result;
    }

    @Test
    public void followUpIsShownOnlyAfterTheExpectedAnswer() {
        followUp.previousStepResultId = "whoAreYouWith";
        followUp.previousStepExpectedValue = "Partner";

        assertEquals(followUp, task.getStepAfterStep(question, answered("Partner")));

        TaskResult other = answered("Alone");
        assertEquals(last, task.getStepAfterStep(question, other));
        // Back from the last step returns over the skipped follow-up to the question.
        assertEquals(question, task.getStepBeforeStep(last, other));

        // With no answer at all, the follow-up is skipped as well.
        assertEquals(last, task.getStepAfterStep(question, new TaskResult("Night")));
    }

    @Test
    public void aMultipleChoiceAnswerPassesWhenAnyChoiceMatches() {
        followUp.previousStepResultId = "whoAreYouWith";
        followUp.previousStepExpectedValue = "Partner";

        assertEquals(followUp, task.getStepAfterStep(question, answered(new String[]{"Friends", "Partner"})));
        assertEquals(last, task.getStepAfterStep(question, answered(new String[]{"Friends", "Family"})));
    }

    @Test
    public void skipIfPassedSkipsOnTheExpectedAnswer() {
        followUp.previousStepResultId = "whoAreYouWith";
        followUp.previousStepExpectedValue = "Partner";
        followUp.skipIfPassed = true;

        assertEquals(last, task.getStepAfterStep(question, answered("Partner")));
        assertEquals(followUp, task.getStepAfterStep(question, answered("Alone")));
    }
}
