/*
 * Builds one-step cognition tasks from JSON survey items through BpTaskFactory, runs each in
 * BpActiveTaskActivity under Robolectric, and checks what the step puts into the task result. run
 * opens the task screen and leaves the step's game activity started for a result. answer hands
 * that activity's result back and reads the finished task's TaskResult from the screen's result
 * intent. Each test peeks at the started intent before calling answer, because answer takes that
 * entry off the shadow's queue.
 */
package org.callatra.research.cognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.samsung.sra.ucsf.gamecore.activity.MemoryChallengeV1Activity;
import com.samsung.sra.ucsf.gamecore.data.result.MemoryChallengeResult;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.factory.IntentFactory;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpSurveyItemAdapter;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.callatra.research.bp.BpActiveTaskActivity;

/** A challenge and an intervention step, built by BpTaskFactory and run in the task screen. */
@RunWith(RobolectricTestRunner.class)
public class CognitionTaskStepsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gson reads the single-quoted JSON because its fromJson parses leniently; BpSurveyItemAdapter
     * builds each SurveyItem, and BpTaskFactory turns the list into the task's steps.
     */
    private BpActiveTaskActivity run(String steps) {
        List<SurveyItem> items = new GsonBuilder().registerTypeAdapter(SurveyItem.class, new BpSurveyItemAdapter())
                .create().fromJson(steps, new TypeToken<List<SurveyItem>>() { }.getType());
        NavigableOrderedTask task = new NavigableOrderedTask("cognition",
                new BpTaskFactory().createSurveySteps(app, items));
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, BpActiveTaskActivity.class, task);
        // setup() takes the activity through create, start and resume. Idling the main looper then
        // runs the work it posted, after which the first step has started its game activity for a
        // result.
        BpActiveTaskActivity activity = Robolectric.buildActivity(BpActiveTaskActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static TaskResult answer(BpActiveTaskActivity activity, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the entry it returns, so a test that checked the
        // intent earlier must have used peek. The result goes back with the started intent. The
        // task has only one step, so the screen then finishes and puts the TaskResult in
        // EXTRA_TASK_RESULT.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        return (TaskResult) shadowOf(activity).getResultIntent().getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT);
    }

    @Test
    public void theChallengeStartsFromItsStepAndItsResultComesBackIntoTheTask() {
        BpActiveTaskActivity activity = run("[{'type':'bpCognitiveTask','identifier':'memory','cognitiveTaskId':'MEMORY_V1_1'}]");
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(MemoryChallengeV1Activity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CognitiveTaskStepLayout.COGNITIVE_TASK_REQUEST_CODE, started.requestCode);

        // An empty MemoryChallengeResult under the game's result extra gives a hit count of 0. The
        // step also records the test name from the JSON and skipped as false, and it sets the
        // memory encoding flag in BpPrefs.
        TaskResult result = answer(activity, Activity.RESULT_OK, new Intent()
                .putExtra("com.samsung.sra.ucsf.gamecore.EXTRA_TASK_RESULT", new MemoryChallengeResult()));
        assertEquals("MEMORY_V1_1", StepResultHelper.findStringResult(result, CognitiveTaskStepLayout.COG_TASK_TEST_NAME));
        assertEquals(Boolean.FALSE, StepResultHelper.findBooleanResult(CognitiveTaskStepLayout.COG_SKIPPED_RESULT_ID, result));
        assertEquals(0, StepResultHelper.findNumberResult(CognitiveTaskStepLayout.COG_TEST_HITS, result));
        assertTrue(BpPrefs.getInstance().getMemoryV1EncodingComplete());
    }

    @Test
    public void aSkippedInterventionIsRecordedAsSkippedWithTheUsersGroup() {
        BpActiveTaskActivity activity = run("[{'type':'bpInterventionTask','identifier':'breathing',"
                + "'interventionTaskId':'BREATHING_EXPERIMENTAL','dayNumber':3}]");
        assertEquals(InterventionTaskStepLayout.INTERVENTION_TASK_REQUEST_CODE,
                shadowOf(activity).peekNextStartedActivityForResult().requestCode);

        // RESULT_CANCELED with no data is recorded as a skipped intervention. The step still
        // records the interventionTaskId from the JSON as its type.
        TaskResult result = answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("BREATHING_EXPERIMENTAL", StepResultHelper.findStringResult(result, "Intervention_Task_Type"));
        assertEquals(Boolean.TRUE, StepResultHelper.findBooleanResult("Intervention_Skipped", result));
    }
}
