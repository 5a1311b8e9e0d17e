package org.callatra.research.bp.step;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import com.samsung.bplibrary.PpgDevice;
import com.samsung.bplibrary.ShadowBPSensorNative;
import com.samsung.bslibrary.ShadowBSSensorManagerNative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.StorageAccess;
import org.researchstack.backbone.model.survey.SurveyItem;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.task.NavigableOrderedTask;
import org.researchstack.backbone.task.Task;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.bridge.researchstack.BpSurveyItemAdapter;
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.researchstack.backbone.factory.IntentFactory;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.bluetooth.DbCuffMeasurement;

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
        for (int i = 0; i < 3000 && activity.findViewById(R.id.bp_camera_done_button).getVisibility() != View.VISIBLE; i++) {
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

    @Test
    public void aFailedCheckInMeasurementShowsTheTipsAndTheThirdFailureOffersToSkipIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        ShadowBPSensorNative.failure = -3;
        try {
            // the on-demand measurement's steps under the morning check-in's identifier, which makes
            // the camera step a check-in's
            BpActiveTaskActivity activity = run(new NavigableOrderedTask("Morning",
                    new BpTaskFactory().createOnDemandBpTask(app).getSteps()));
            ShadowLooper.idleMainLooper();
            ViewGroup tips = activity.findViewById(R.id.bp_error_container);
            for (int failure = 1; failure <= 3; failure++) {
                for (int i = 0; i < 400 && tips.getChildCount() == 0 && ShadowDialog.getLatestDialog() == null; i++) {
                    device.sendSample(6000, 3000, 4000, 2000);
                    ShadowLooper.idleMainLooper();
                }
                if (failure < 3) {
                    assertEquals(View.VISIBLE, tips.getVisibility());
                    find(tips.getChildAt(0), "Let's try again");
                    ((BpInstructionStepLayout) tips.getChildAt(0)).goForwardClicked(null);
                    assertEquals(View.GONE, tips.getVisibility());
                    tips.removeAllViews();
                }
            }
            assertEquals(app.getString(R.string.bp_check_in_skip_bp_msg),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            TaskResult result = finishedResult(activity);
            assertEquals(Boolean.TRUE, StepResultHelper.findBooleanResult(BpCameraBloodPressureStepLayout.CHECK_IN_SKIPPED_BP, result));
            assertEquals(3, StepResultHelper.findNumberResult(BpCameraBloodPressureStepLayout.BP_ERROR_COUNT, result));
        } finally {
            ShadowBPSensorNative.failure = 0;
        }
    }

    /** The baseline's cuff steps: which cuff, the Bluetooth reading, the reading form. */
    private static final String CUFF_STEPS = "["
            + "{'type':'bpCuff','identifier':'cuff','title':'Your cuff','items':[{'type':'questionSingleChoice',"
            + "'identifier':'cuff_type','title':'Which cuff?','items':[{'text':'A&D','value':'A&D'},"
            + "{'text':'Other','value':'Other'},{'text':'None','value':'None'}]}]},"
            + "{'type':'bp_blood_pressure','identifier':'bluetooth_sync','title':'Sync',"
            + "'nextIdentifier':'blood_pressure_manual','skipIdentifier':'blood_pressure_manual'},"
            + "{'type':'bpCuffMeasurement','identifier':'blood_pressure_manual','title':'Your reading','differenceMin':10,"
            + "'items':[{'type':'bpIntSlider','identifier':'cuffvalue_sbp','title':'Systolic','min':80,'max':200},"
            + "{'type':'bpIntSlider','identifier':'cuffvalue_dbp','title':'Diastolic','min':50,'max':130},"
            + "{'type':'bpIntSlider','identifier':'cuffvalue_hr','title':'Pulse','min':20,'max':200}]},"
            + "{'type':'bp_blood_pressure_camera_step','identifier':'bloodPressure','bloodPressureMode':'calibration'}]";

    private Task cuffTask() {
        List<SurveyItem> items = new GsonBuilder().registerTypeAdapter(SurveyItem.class, new BpSurveyItemAdapter())
                .create().fromJson(CUFF_STEPS, new TypeToken<List<SurveyItem>>() { }.getType());
        return new NavigableOrderedTask("Baseline", new BpTaskFactory().createSurveySteps(app, items));
    }

    private BpActiveTaskActivity chooseCuff(String cuff) {
        BpActiveTaskActivity activity = run(cuffTask());
        ((RadioButton) find(activity, cuff)).performClick();
        next(activity);
        return activity;
    }

    private static void next(Activity activity) {
        activity.findViewById(org.researchstack.backbone.R.id.rsb_form_step_next).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static SeekBar slider(BpActiveTaskActivity activity, String question) {
        BpCuffMeasurementFormStepLayout form = (BpCuffMeasurementFormStepLayout) activity.getCurrentStepLayout();
        return form.getFormStepData(question).view.get().findViewById(R.id.seekbar);
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withAnotherCuffTheReadingIsTypedAndACalibrationWithoutTheSensorKeepsTheOffsetsToIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        BpActiveTaskActivity activity = chooseCuff("Other");
        slider(activity, "cuffvalue_sbp").setProgress(50);
        slider(activity, "cuffvalue_dbp").setProgress(75);
        // a gap under differenceMin is refused
        next(activity);
        assertTrue(activity.getCurrentStepLayout() instanceof BpCuffMeasurementFormStepLayout);
        slider(activity, "cuffvalue_dbp").setProgress(35);
        next(activity);

        // no PPG sensor here: the reading is typed by hand
        assertTrue(activity.getCurrentStepLayout() instanceof BpCameraBloodPressureStepLayout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("120");
        ((EditText) fields.getChildAt(1)).setText("80");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.bp_camera_done_button).performClick();
        ShadowLooper.idleMainLooper();

        TaskResult result = finishedResult(activity);
        assertEquals("Other", StepResultHelper.findStringResult(result, "cal_type"));
        assertEquals(130, StepResultHelper.findNumberResult("completion_sbp_result", result).intValue());
        assertEquals(85, StepResultHelper.findNumberResult("completion_dbp_result", result).intValue());
        SharedPreferences prefs = BpPrefs.getInstance().getBpRecorderPrefs();
        assertEquals(10f, prefs.getFloat("sbp_offset", 0), 0);
        assertEquals(5f, prefs.getFloat("dbp_offset", 0), 0);
    }

    @Test
    public void withBluetoothOffRetryPairsAndABadReadingOffersContinueToTheReadingForm() {
        BpActiveTaskActivity activity = startSync(false);
        assertEquals("Bluetooth turned off, please turn it on and try again.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // no cuff bonded yet: it looks for one
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BpBloodPressureSyncStepLayout sync = (BpBloodPressureSyncStepLayout) activity.getCurrentStepLayout();

        sync.onMeasureBloodPressureReceived(reading(0, 80, 70));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bp_button_container).getVisibility());
        activity.findViewById(R.id.button_retry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bp_button_container).getVisibility());
        sync.onMeasureBloodPressureReceived(reading(0, 80, 70));
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.button_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentStepLayout() instanceof BpCuffMeasurementFormStepLayout);
        assertTrue(slider(activity, "cuffvalue_sbp").isEnabled());
    }

    @Test
    public void withoutABluetoothAdapterTheSyncStepEndsTheTask() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BpActiveTaskActivity activity = startSync(false);
        assertEquals("No bluetooth available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // OK goes back to the cuff question
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("cuff", ((BpFormStepLayout) activity.getCurrentStepLayout()).bpFormStep.getIdentifier());
    }

    private BpActiveTaskActivity startSync(boolean bluetoothOn) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        }
        return chooseCuff("A&D");
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static DbCuffMeasurement reading(int sbp, int dbp, int pulse) {
        DbCuffMeasurement measurement = new DbCuffMeasurement();
        measurement.setSystolic(sbp);
        measurement.setDiastolic(dbp);
        measurement.setPulse(pulse);
        return measurement;
    }

    @Test
    public void theCuffsBluetoothReadingFillsTheLockedReadingForm() {
        BluetoothDevice cuff = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(cuff).setName("A&D_UA-651BLE");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(cuff));
        BpActiveTaskActivity activity = startSync(true);
        BpBloodPressureSyncStepLayout sync = (BpBloodPressureSyncStepLayout) activity.getCurrentStepLayout();

        // the reading as BleManager hands it to its listener
        sync.onMeasureBloodPressureReceived(reading(126, 82, 70));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        SeekBar sbp = slider(activity, "cuffvalue_sbp");
        assertEquals(46, sbp.getProgress());
        assertFalse(sbp.isEnabled());
        assertEquals(32, slider(activity, "cuffvalue_dbp").getProgress());
        assertEquals(50, slider(activity, "cuffvalue_hr").getProgress());
    }
}
