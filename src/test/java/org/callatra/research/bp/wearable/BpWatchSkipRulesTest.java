package org.callatra.research.bp.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.callatra.research.bp.step.active.BloodPressureRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.answerformat.TextAnswerFormat;
import org.researchstack.backbone.result.StepResult;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.QuestionStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The watch steps of a measurement in a NavigableOrderedTask: the watch cuff question only after
 * a watch blood pressure, the Note10 cuff steps only on watch-only phones, and the phone's
 * measurement instructions passed over when the watch has measured.
 */
@RunWith(RobolectricTestRunner.class)
public class BpWatchSkipRulesTest {

    private static final String WATCH_ONLY_MODEL = "SM-N970F";

    private static List<QuestionStep> cuffQuestion() {
        return Collections.singletonList(new QuestionStep("cuff_type", "Which cuff?", new TextAnswerFormat()));
    }

    private final Step watch = new Step("watch_measurement");
    private final BpCuffWatchQuestionStep cuffWatch =
            new BpCuffWatchQuestionStep("cuff_watch", "Your cuff", null, cuffQuestion());
    private final BpCuffWatchNote10QuestionStep cuffNote10 =
            new BpCuffWatchNote10QuestionStep("cuff_note10", "Your cuff", null, cuffQuestion());
    private final BpCuffWatchNote10InstructionStep note10Instruction =
            new BpCuffWatchNote10InstructionStep("cuff_note10_instruction", "No cuff", null);
    private final BpSkipWithWatchBpInstructionStep phoneInstruction =
            new BpSkipWithWatchBpInstructionStep("phone_bp_instruction", "Place your finger", null);
    private final Step phone = new Step("phone_bp");
    private final Step bluetooth = new Step("bluetooth_sync");
    private final Step manual = new Step("blood_pressure_manual");
    private final NavigableOrderedTask task = new NavigableOrderedTask("Morning", Arrays.asList(
            watch, cuffWatch, cuffNote10, note10Instruction, phoneInstruction, phone, bluetooth, manual));

    /** Answers the form step's cuff_type question, as its layout saves it. */
    private static void answerCuff(TaskResult result, Step form, String cuffType) {
        StepResult<Object> answer = new StepResult<>(new Step("cuff_type"));
        answer.setResult(cuffType);
        StepResult<StepResult> formResult = new StepResult<>(form);
        formResult.setResultForIdentifier("cuff_type", answer);
        result.setStepResultForStepIdentifier(form.getIdentifier(), formResult);
    }

    /** The watch's blood pressure, nested in its measurement step's result as it arrives. */
    private void addWatchBloodPressure(TaskResult result) {
        StepResult<StepResult> watchStep = new StepResult<>(watch);
        watchStep.setResultForIdentifier(BpWatchService.WATCH_BP_STEP_RESULT_ID,
                new StepResult<>(new Step(BpWatchService.WATCH_BP_STEP_RESULT_ID)));
        result.setStepResultForStepIdentifier(watch.getIdentifier(), watchStep);
    }

    @Test
    public void theWatchCuffQuestionFollowsOnlyAWatchBloodPressure() {
        // This phone is not watch-only, so the Note10 cuff steps are passed over too.
        TaskResult result = new TaskResult("Morning");
        assertEquals(phoneInstruction, task.getStepAfterStep(watch, result));

        addWatchBloodPressure(result);
        assertEquals(cuffWatch, task.getStepAfterStep(watch, result));
    }

    @Test
    public void thePhoneInstructionsArePassedOverOnceTheWatchMeasuredOutsideTheBaseline() {
        TaskResult checkIn = new TaskResult("Morning");
        answerCuff(checkIn, cuffWatch, "None");
        addWatchBloodPressure(checkIn);
        // Without the watch's conversation the phone still measures.
        assertEquals(phoneInstruction, task.getStepAfterStep(cuffWatch, checkIn));

        BpWatchService.SapConversationContextResult.saveToTaskResult(
                BpWatchService.SapConversationContext.create("chkm", null), checkIn);
        assertEquals(phone, task.getStepAfterStep(cuffWatch, checkIn));

        TaskResult baseline = new TaskResult("Baseline");
        answerCuff(baseline, cuffWatch, "None");
        addWatchBloodPressure(baseline);
        BpWatchService.SapConversationContextResult.saveToTaskResult(
                BpWatchService.SapConversationContext.create("cali", null), baseline);
        assertEquals(phoneInstruction, task.getStepAfterStep(cuffWatch, baseline));
    }

    @Test
    public void aWatchOnlyPhoneAsksItsOwnCuffQuestionAndWithoutACuffTakesTheDefaultReadings() {
        ShadowBuild.setModel(WATCH_ONLY_MODEL);
        note10Instruction.setNextStepIdentifier(manual.getIdentifier());
        TaskResult result = new TaskResult("Morning");
        assertEquals(cuffNote10, task.getStepAfterStep(watch, result));

        answerCuff(result, cuffNote10, "None");
        assertEquals(note10Instruction, task.getStepAfterStep(cuffNote10, result));
        assertEquals(BloodPressureRecorder.DEFAULT_SBP, StepResultHelper.findNumberResult("sbp_cuff_measurement", result));
        assertEquals(BloodPressureRecorder.DEFAULT_DBP, StepResultHelper.findNumberResult("dbp_cuff_measurement", result));
        assertEquals(BloodPressureRecorder.DEFAULT_HR, StepResultHelper.findNumberResult("hr_cuff_measurement", result));
        assertEquals(Boolean.TRUE, StepResultHelper.findBooleanResult("bp_cuff_enable_sliders", result));
        assertEquals(manual, task.getStepAfterStep(note10Instruction, result));

        // Back on the form, another answer is saved into the same result: it routes as the cuff
        // question does, and the default readings are gone.
        StepResultHelper.findStepResult(result, "cuff_type").setResult("A&D");
        assertEquals(bluetooth, task.getStepAfterStep(cuffNote10, result));
        assertNull(StepResultHelper.findStepResult(result, "sbp_cuff_measurement"));
        // The instruction's own step follows only "None"; the phone's instructions stay passed over.
        assertEquals(phone, task.getStepAfterStep(note10Instruction, result));
    }
}
