/*
 * Checks the tasks the factory builds: the morning check-in, and step branching inside two
 * surveys. The check-in test sets the participant's creation date to pick the study day. It then
 * walks the steps from the start to the measurement, the reading, the who-with question and the
 * day's survey, and checks the schema the result is uploaded under. The branching tests put
 * answers into a task result and check which step comes after a given one.
 */
package org.callatra.bridge.researchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.callatra.research.bp.AppTestSupport;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.utils.StepLayoutHelper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.callatra.research.bp.step.BpCameraBloodPressureStep;

@RunWith(RobolectricTestRunner.class)
public class BpTaskFactoryTest {

    @Test
    public void checkInMeasuresThenAsksTheStudyDaysSurveyUploadedUnderItsDaySchema() {
        // the second day of the study takes the second of the three morning surveys
        BpPrefs.getInstance().setParticipantCreatedOn(DateTime.now().minusDays(1));

        // The "Morning" identifier selects the morning check-in and names the task.
        NavigableOrderedTask task = new BpTaskFactory()
                .createCheckInTask(RuntimeEnvironment.getApplication(), "Morning");
        assertEquals("Morning", task.getIdentifier());
        // An empty result is enough, since these steps do not branch on earlier answers.
        TaskResult result = new TaskResult(task.getIdentifier());
        // The measurement is the second step, after the first one from the start.
        Step measurement = task.getStepAfterStep(task.getStepAfterStep(null, result), result);
        assertTrue(measurement instanceof BpCameraBloodPressureStep);
        // the reading is shown, then who the user is with
        Step whoWith = task.getStepAfterStep(task.getStepAfterStep(measurement, result), result);
        assertEquals("whoAreYouWith", ((FormStep) whoWith).getFormSteps().get(0).getIdentifier());
        Step survey = task.getStepAfterStep(whoWith, result);

        // The day-2 survey opens with the morningSleepTime question.
        assertEquals("morningSleepTime", ((FormStep) survey).getFormSteps().get(0).getIdentifier());
        // the survey is shown in a screen of its own, as the task screen shows each step
        assertNotNull(StepLayoutHelper.createLayoutFromStep(survey, RuntimeEnvironment.getApplication()));
        // The schema depends on the study day, so day 2 uploads under MorningV2.
        assertEquals("MorningV2",
                BpDataProvider.getInstance().getAlternativeTaskResultSchemaIdentifier(result));
    }

    /**
     * Looks a step up by its identifier and returns the identifier of the step that follows it,
     * given the answers in the result.
     */
    private static String after(Task task, String identifier, TaskResult result) {
        return task.getStepAfterStep(task.getStepWithIdentifier(identifier), result).getIdentifier();
    }

    @Test
    public void theFeelingGridLeadsToThePickedCellsFollowUpsOrPastThemWhenSkipped() {
        Task survey = new BpTaskFactory().createTask(RuntimeEnvironment.getApplication(), "mind_and_body_1");
        TaskResult result = new TaskResult(survey.getIdentifier());
        // With no grid answer, no follow-up applies and the survey moves on to concentrationForm.
        assertEquals("concentrationForm", after(survey, "feelingGrid", result));

        // Picking two cells queues one follow-up per picked cell.
        AppTestSupport.put(result, "feelingGrid", new String[] {"Positive and Not Activated", "Negative and Not Activated"});
        // The follow-ups come one after another in the order the cells were picked, with each one
        // leading to the next.
        assertEquals("feelingGridPositiveNotActivated", after(survey, "feelingGrid", result));
        assertEquals("feelingGridNegativeNotActivated", after(survey, "feelingGridPositiveNotActivated", result));
        // After the last follow-up, the survey returns to the step that an empty grid leads to.
        assertEquals("concentrationForm", after(survey, "feelingGridNegativeNotActivated", result));
    }

    @Test
    public void theMinutesSpentOnGettingBetterAreAskedOnlyAfterAYes() {
        Task survey = new BpTaskFactory().createTask(RuntimeEnvironment.getApplication(), "night_1");
        TaskResult result = new TaskResult(survey.getIdentifier());
        AppTestSupport.put(result, "spendTimeTodayPart", false);
        // A no answer skips estimateTimeForm and goes straight to symptomsForm.
        assertEquals("symptomsForm", after(survey, "spendTimeForm", result));
        AppTestSupport.put(result, "spendTimeTodayPart", true);
        assertEquals("estimateTimeForm", after(survey, "spendTimeForm", result));
    }
}
