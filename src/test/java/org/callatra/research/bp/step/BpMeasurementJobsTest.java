package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.samsung.bplibrary.PpgDevice;
import com.samsung.bplibrary.ShadowBPSensorNative;
import com.samsung.bslibrary.ShadowBSSensorManagerNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.researchstack.backbone.factory.IntentFactory;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.R;

/** The measurement jobs as the app runs them: a task of BpTaskFactory in BpActiveTaskActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.samsung.bplibrary", "com.samsung.bslibrary"},
        shadows = {ShadowBPSensorNative.class, ShadowBSSensorManagerNative.class})
public class BpMeasurementJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private BpActiveTaskActivity run(Task task) {
        StorageAccess.getInstance().createPinCode(app, "1234");
        Intent intent = IntentFactory.INSTANCE.newTaskIntent(app, BpActiveTaskActivity.class, task);
        return Robolectric.buildActivity(BpActiveTaskActivity.class, intent).setup().get();
    }

    private static TaskResult finishedResult(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (TaskResult) shadowOf(activity).getResultIntent().getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT);
    }

    @Test
    public void theOnDemandMeasurementReadsThePhoneSensorAndSavesTheReading() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        BpActiveTaskActivity activity = run(new BpTaskFactory().createOnDemandBpTask(app));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentStepLayout() instanceof BpCameraBloodPressureStepLayout);
        for (int i = 0; i < 3000 && activity.findViewById(R.id.bp_camera_done_button).getVisibility() != 0; i++) {
            device.sendSample(i % 80 < 40 ? 6000 : 5000, 3000, 4000, 2000);
            if (i % 100 == 0) {
                ShadowLooper.idleMainLooper();
            }
        }
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.bp_camera_done_button).performClick();
        ShadowLooper.idleMainLooper();
        TaskResult result = finishedResult(activity);
        assertEquals(118, StepResultHelper.findNumberResult("completion_sbp_result", result).doubleValue(), 0);
    }
}
