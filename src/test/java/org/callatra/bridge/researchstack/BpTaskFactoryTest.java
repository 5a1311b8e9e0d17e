package org.callatra.bridge.researchstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.step.FormStep;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.task.NavigableOrderedTask;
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

        NavigableOrderedTask task = new BpTaskFactory()
                .createCheckInTask(RuntimeEnvironment.getApplication(), "Morning");
        assertEquals("Morning", task.getIdentifier());
        TaskResult result = new TaskResult(task.getIdentifier());
        Step measurement = task.getStepAfterStep(task.getStepAfterStep(null, result), result);
        assertTrue(measurement instanceof BpCameraBloodPressureStep);
        Step survey = task.getStepAfterStep(task.getStepAfterStep(measurement, result), result);

        assertEquals("sleepQuality", ((FormStep) survey).getFormSteps().get(0).getIdentifier());
        // the survey is shown in a screen of its own, as the task screen shows each step
        assertNotNull(StepLayoutHelper.createLayoutFromStep(survey, RuntimeEnvironment.getApplication()));
        assertEquals("MorningV2",
                BpDataProvider.getInstance().getAlternativeTaskResultSchemaIdentifier(result));
    }
}
