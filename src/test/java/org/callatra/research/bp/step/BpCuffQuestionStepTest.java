package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.callatra.research.bp.wearable.BpWatchService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.robolectric.RobolectricTestRunner;

/**
 * The cuff question of a check-in in a NavigableOrderedTask: its cuff_type answer picks the
 * measurement step, and a blood pressure the watch already took passes over it.
 */
@RunWith(RobolectricTestRunner.class)
public class BpCuffQuestionStepTest {

    private final Step watch = new Step("watch_measurement");
    private final BpCuffQuestionStep cuff = new BpCuffQuestionStep("cuff", "Your cuff", null,
            Collections.singletonList(new QuestionStep("cuff_type", "Which cuff?", new TextAnswerFormat())));
    private final Step phone = new Step("phone_bp");
    private final Step bluetooth = new Step("bluetooth_sync");
    private final Step manual = new Step("blood_pressure_manual");
    private final NavigableOrderedTask task =
            new NavigableOrderedTask("Morning", Arrays.asList(watch, cuff, phone, bluetooth, manual));

    /** The cuff form's result as its layout saves it: one child result per question. */
    private static TaskResult cuffAnswered(String cuffType) {
        StepResult<Object> answer = new StepResult<>(new Step("cuff_type"));
        answer.setResult(cuffType);
        StepResult<StepResult> form = new StepResult<>(new Step("cuff"));
        form.setResultForIdentifier("cuff_type", answer);
        TaskResult result = new TaskResult("Morning");
        result.setStepResultForStepIdentifier("cuff", form);
        return result;
    }

    @Test
    public void theCuffTypeRoutesToItsMeasurement() {
        TaskResult bluetoothCuff = cuffAnswered("A&D");
        assertEquals(bluetooth, task.getStepAfterStep(cuff, bluetoothCuff));
        assertEquals(cuff, task.getStepBeforeStep(bluetooth, bluetoothCuff));

        TaskResult otherCuff = cuffAnswered("Other");
        assertEquals(manual, task.getStepAfterStep(cuff, otherCuff));
        // Back from the manual entry returns to the question, not to the step listed before it.
        assertEquals(cuff, task.getStepBeforeStep(manual, otherCuff));

        assertEquals(phone, task.getStepAfterStep(cuff, cuffAnswered("None")));
    }

    @Test
    public void aWatchBloodPressurePassesOverTheQuestion() {
        TaskResult result = new TaskResult("Morning");
        assertEquals(cuff, task.getStepAfterStep(watch, result));

        // The watch's result arrives nested in its measurement step's result.
        StepResult<StepResult> watchStep = new StepResult<>(watch);
        watchStep.setResultForIdentifier(BpWatchService.WATCH_BP_STEP_RESULT_ID,
                new StepResult<>(new Step(BpWatchService.WATCH_BP_STEP_RESULT_ID)));
        result.setStepResultForStepIdentifier(watch.getIdentifier(), watchStep);
        assertEquals(phone, task.getStepAfterStep(watch, result));
    }
}
