/*
 * Drives the blood-pressure measurement tasks end to end under Robolectric, with the bplibrary and
 * bslibrary native calls shadowed. Each test starts with the clock fixed, a local study server
 * running and a participant signed in, then walks a task activity through its step layouts.
 * chooseCuff and startSync open the main screen's forced baseline at a chosen cuff.
 * toTheCameraStep and measure advance to the phone-sensor step and complete it by feeding
 * PpgDevice samples. finishedResult takes the TaskResult that a finished activity returns. Cuff
 * readings are injected by calling the sync layout's listener method directly, and the assertions
 * check results, stored preferences and server uploads.
 */
package org.callatra.research.bp.step;

import static org.callatra.research.bp.AppTestSupport.await;
import static org.callatra.research.bp.AppTestSupport.forward;
import static org.callatra.research.bp.AppTestSupport.next;
import static org.callatra.research.bp.AppTestSupport.nextStarted;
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
import android.widget.TextView;

import com.samsung.bplibrary.PpgDevice;
import com.samsung.bplibrary.ShadowBPSensorNative;
import com.samsung.bslibrary.ShadowBSSensorManagerNative;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import org.callatra.bridge.researchstack.BpTaskFactory;
import org.researchstack.backbone.factory.IntentFactory;
import org.callatra.research.bp.AppTestSupport;
import org.callatra.research.bp.BpActiveTaskActivity;
import org.callatra.research.bp.BpBaselineTaskActivity;
import org.callatra.research.bp.BpCheckInFragment;
import org.callatra.research.bp.BpMainActivity;
import org.callatra.research.bp.BpOnDemandActivity;
import org.callatra.research.bp.R;
import org.callatra.research.bp.bluetooth.DbCuffMeasurement;
import org.callatra.studyserver.StudyServer;

/**
 * The measurement jobs as a user reaches them: the baseline that the main screen forces, the
 * on-demand screen's measurement and a check-in's, each a task of BpTaskFactory from the shipped
 * task files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.samsung.bplibrary", "com.samsung.bslibrary"},
        shadows = {ShadowBPSensorNative.class, ShadowBSSensorManagerNative.class})
public class BpMeasurementJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Started in setUp and stopped in tearDown, so each test gets its own server; the first test
    // counts the uploads it has received.
    private StudyServer server;

    @Before
    public void setUp() throws Exception {
        // Pins Joda's clock to one moment, so anything that reads the current time sees the same
        // value on every run. tearDown's setCurrentMillisSystem undoes this; without it, later
        // tests would keep the frozen time because Joda's clock is static.
        AppTestSupport.setClockToLastNoon();
        server = AppTestSupport.startServer();
        AppTestSupport.signIn(server, app, "participant@example.org");
    }

    @After
    public void tearDown() {
        server.stop();
        DateTimeUtils.setCurrentMillisSystem();
    }

    // Builds the activity that an earlier screen asked to start, after checking that the intent
    // names exactly this class. A launch of the wrong screen therefore fails here instead of being
    // built as another type. setup() runs the activity through to resumed and visible.
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The main screen that started the baseline. */
    private BpMainActivity main;

    /** The baseline that the main screen starts for a user who has none, with this cuff chosen. */
    private BpBaselineTaskActivity chooseCuff(String cuff) throws Exception {
        // Kept in the field so the first test can later hand the finished baseline's result back
        // to this screen.
        main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        BpBaselineTaskActivity activity = AppTestSupport.baselineAtTheCuffQuestion(main);
        ((RadioButton) find(activity, cuff)).performClick();
        next(activity);
        return activity;
    }

    // Fails unless the activity is finishing with RESULT_OK, so a cancelled or still-running task
    // cannot pass. It then reads the TaskResult from the result intent's extra.
    private static TaskResult finishedResult(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (TaskResult) shadowOf(activity).getResultIntent().getSerializableExtra(ViewTaskActivity.EXTRA_TASK_RESULT);
    }

    /** Measures on the phone's sensor until the camera step is done, and presses Done. */
    private static void measure(BpActiveTaskActivity activity, PpgDevice device) {
        // Runs posted work first, so the current layout is checked to be the camera step before
        // any sample is sent.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentStepLayout() instanceof BpCameraBloodPressureStepLayout);
        // Sends at most 3000 samples and stops early once Done turns visible. The first value
        // alternates in blocks of 40 with a period of 80: samples 0–39 send 6000, 40–79 send 5000,
        // 80–119 send 6000 again.
        for (int i = 0; i < 3000 && activity.findViewById(R.id.bp_camera_done_button).getVisibility() != View.VISIBLE; i++) {
            device.sendSample(i % 80 < 40 ? 6000 : 5000, 3000, 4000, 2000);
            // Every 100 samples the main looper runs work posted to it, such as showing the Done
            // button, so the loop condition can see the change.
            if (i % 100 == 0) {
                ShadowLooper.idleMainLooper();
            }
        }
        // A last idle catches any update posted after the final batch; the following click on Done
        // saves the step and moves on.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.bp_camera_done_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** From the measurement tips on, through the quick instructions, to the camera step. */
    private static void toTheCameraStep(BpActiveTaskActivity activity) {
        // Each forward leaves exactly one step, so these asserts fail if the task's step order
        // changes.
        assertTrue(activity.getCurrentStepLayout() instanceof BpInstructionStepLayout);
        forward(activity);
        assertTrue(activity.getCurrentStepLayout() instanceof BpQuickInstructionsStepLayout);
        forward(activity);
    }

    @Test
    public void theForcedBaselineWithTheAAndDCuffReadsItOverBluetoothAndSetsTheCalibratedBaseline() throws Exception {
        // BODY_SENSORS is granted before the PpgDevice is made; measure() below feeds samples into
        // this device.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        BluetoothDevice cuff = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A bonded device named as the A&D model, so the sync step has a cuff among the bonded
        // devices.
        shadowOf(cuff).setName("A&D_UA-651BLE");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(cuff));
        BpBaselineTaskActivity activity = startSync(true);
        BpBloodPressureSyncStepLayout sync = (BpBloodPressureSyncStepLayout) activity.getCurrentStepLayout();

        // the reading as BleManager hands it to its listener
        sync.onMeasureBloodPressureReceived(reading(126, 82, 70));
        // Advances the main looper's clock by 1.5 s, so delayed work triggered by the reading runs
        // before the sliders are read.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        SeekBar sbp = slider(activity, "cuffvalue_sbp");
        // Progress is offset from the value: 126 shows as 46, 82 as 32 and 70 as 50, that is minus
        // 80, 50 and 20. The SBP slider is disabled, so a value read from the cuff cannot be
        // edited.
        assertEquals(46, sbp.getProgress());
        assertFalse(sbp.isEnabled());
        assertEquals(32, slider(activity, "cuffvalue_dbp").getProgress());
        assertEquals(50, slider(activity, "cuffvalue_hr").getProgress());
        next(activity);
        toTheCameraStep(activity);
        measure(activity, device);
        assertTrue(activity.getCurrentStepLayout() instanceof BpSuccessTaskStepLayout);
        forward(activity);

        TaskResult result = finishedResult(activity);
        assertEquals("A&D", StepResultHelper.findStringResult(result, "cal_type"));
        // Counted before the result is delivered, so the later await only looks at uploads caused
        // by the delivery.
        int uploads = server.getReceivedUploads().size();
        // Robolectric does not return a started activity's result by itself, so the baseline's
        // result intent is passed to the main screen directly.
        main.onActivityResult(1500, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        assertTrue(BpPrefs.getInstance().getHasSetBaseline());
        // Unlike getHasSetBaseline, calibration is polled. Each await condition returns null while
        // the state is not yet reached.
        await(() -> BpPrefs.getInstance().getIsCalibrated() ? true : null);
        SharedPreferences prefs = BpPrefs.getInstance().getBpRecorderPrefs();
        assertTrue(prefs.getBoolean("cuff_offsets_created", false));
        // The offset is the cuff's SBP minus the sensor's: 126 − 118 = 8, where 118 is what the
        // shadowed sensor measures, as the on-demand test also asserts.
        assertEquals(126 - 118, prefs.getFloat("sbp_offset", 0), 0);
        await(() -> server.getReceivedUploads().subList(uploads, server.getReceivedUploads().size()).stream()
                .anyMatch(upload -> upload.name.startsWith("Baseline-")) ? true : null);
    }

    @Test
    public void withAnotherCuffTheReadingIsTypedAndACalibrationWithoutTheSensorKeepsTheOffsetsToIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        // With this cuff there is no Bluetooth step, so the body instructions are followed
        // directly by the typed form.
        BpBaselineTaskActivity activity = chooseCuff("Another cuff");
        assertTrue(activity.getCurrentStepLayout() instanceof BpBodyInstructionStepLayout);
        forward(activity);
        // Progress 50 and 75 give 130 over 125, a gap of 5, which keeps Next on the form. Lowering
        // DBP to progress 35 gives 85, so 130/85 passes, as asserted below.
        slider(activity, "cuffvalue_sbp").setProgress(50);
        slider(activity, "cuffvalue_dbp").setProgress(75);
        // a gap under differenceMin is refused
        next(activity);
        assertTrue(activity.getCurrentStepLayout() instanceof BpCuffMeasurementFormStepLayout);
        slider(activity, "cuffvalue_dbp").setProgress(35);
        next(activity);
        toTheCameraStep(activity);

        // no PPG sensor here: the reading is typed by hand
        assertTrue(activity.getCurrentStepLayout() instanceof BpCameraBloodPressureStepLayout);
        // With no PpgDevice, the camera step shows a dialog for typing the reading. Its custom
        // view's first child holds the SBP field and then the DBP field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("120");
        ((EditText) fields.getChildAt(1)).setText("80");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Done is pressed after the dialog closes, so the typed reading is saved as the step's
        // measurement.
        activity.findViewById(R.id.bp_camera_done_button).performClick();
        ShadowLooper.idleMainLooper();
        forward(activity);

        TaskResult result = finishedResult(activity);
        assertEquals("Other", StepResultHelper.findStringResult(result, "cal_type"));
        assertEquals(130, StepResultHelper.findNumberResult("completion_sbp_result", result).intValue());
        assertEquals(85, StepResultHelper.findNumberResult("completion_dbp_result", result).intValue());
        SharedPreferences prefs = BpPrefs.getInstance().getBpRecorderPrefs();
        // The offsets are the cuff form's values minus the reading typed at the camera step: 130 −
        // 120 = 10 and 85 − 80 = 5.
        assertEquals(10f, prefs.getFloat("sbp_offset", 0), 0);
        assertEquals(5f, prefs.getFloat("dbp_offset", 0), 0);
    }

    @Test
    public void withoutACuffTheBaselineGoesFromTheCuffQuestionToTheTips() throws Exception {
        // Choosing No cuff skips every cuff step and lands on the tips step identified as
        // measurementTips.
        BpBaselineTaskActivity activity = chooseCuff("No cuff");
        assertEquals("measurementTips", ((BpInstructionStepLayout) activity.getCurrentStepLayout()).step.getIdentifier());
    }

    @Test
    public void theOnDemandScreensMeasurementIsSavedAfterItsReadingIsShown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        // Gives the user a completed baseline before the on-demand screen opens.
        AppTestSupport.mainScreenAfterBaseline();
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        // Next is polled until it is enabled, and only then clicked.
        await(() -> onDemand.findViewById(R.id.bp_submit_bar_next).isEnabled() ? true : null);
        onDemand.findViewById(R.id.bp_submit_bar_next).performClick();
        // The task screen that the on-demand screen asked to start. Its first step is passed with
        // forward before measuring.
        BpActiveTaskActivity activity = start(BpActiveTaskActivity.class, nextStarted(onDemand));
        forward(activity);
        measure(activity, device);
        // After measuring, the reading is shown before it is submitted; the submitted result holds
        // the shadowed sensor's 118.
        assertTrue(activity.getCurrentStepLayout() instanceof BpViewMeasurementStepLayout);
        activity.findViewById(R.id.bp_submit_bar_next).performClick();
        TaskResult result = finishedResult(activity);
        assertEquals(118, StepResultHelper.findNumberResult("completion_sbp_result", result).doubleValue(), 0);
    }

    @Test
    public void theOnDemandScreensRecalibrationRunsTheBaselineTaskAgain() throws Exception {
        AppTestSupport.mainScreenAfterBaseline();
        BpOnDemandActivity onDemand = Robolectric.buildActivity(BpOnDemandActivity.class).setup().get();
        // Skip on the on-demand screen starts the Baseline task again, beginning at its start
        // page.
        onDemand.findViewById(R.id.bp_submit_bar_skip).performClick();
        Intent recalibration = nextStarted(onDemand);
        assertEquals("Baseline", ((Task) recalibration.getSerializableExtra(ViewTaskActivity.EXTRA_TASK)).getIdentifier());
        BpActiveTaskActivity activity = start(BpActiveTaskActivity.class, recalibration);
        assertTrue(activity.getCurrentStepLayout() instanceof BpStartTaskStepLayout);
    }

    @Test
    public void aCheckInShowsItsReadingAgainstTheBaselineAndRedoMeasuresAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        BpMainActivity main = AppTestSupport.mainScreenAfterBaseline();
        // The check-in tab's view. Its title is polled until it has text before the action button
        // is pressed.
        View checkIn = AppTestSupport.tab(main, BpCheckInFragment.class).getView();
        TextView title = checkIn.findViewById(R.id.bp_measure_title);
        await(() -> title.getText().length() > 0 ? true : null);
        checkIn.findViewById(R.id.bp_button_action).performClick();
        BpActiveTaskActivity activity = start(BpActiveTaskActivity.class, nextStarted(main));
        // A check-in starts at the quick instructions, without the tips page that comes before
        // them in the baseline.
        assertTrue(activity.getCurrentStepLayout() instanceof BpQuickInstructionsStepLayout);

        // the toolbar's instructions, then on to the measurement
        activity.findViewById(R.id.bp_task_toolbar_button_title).performClick();
        // The toolbar opens a separate task activity. Its result is handed back to the check-in
        // with receiveResult, because Robolectric does not route it on its own.
        Intent instructions = nextStarted(activity);
        BpActiveTaskActivity howTo = start(BpActiveTaskActivity.class, instructions);
        assertTrue(howTo.getCurrentStepLayout() instanceof BpGenderSpecificInstructionStepLayout);
        forward(howTo);
        shadowOf(activity).receiveResult(instructions, shadowOf(howTo).getResultCode(), shadowOf(howTo).getResultIntent());
        measure(activity, device);

        assertTrue(activity.getCurrentStepLayout() instanceof BpViewMeasurementStepLayout);
        // await yields the view once it is shown, which gives the text to check.
        TextView value = await(() -> {
            TextView shown = activity.findViewById(R.id.bp_on_demand_recent_value);
            return shown.isShown() ? shown : null;
        });
        // Only the SBP part, the sensor's 118, is checked; the rest of the text is left open.
        assertTrue(value.getText().toString().startsWith("118 / "));
        // Skip on this page means measure again, so the task returns to the camera step.
        activity.findViewById(R.id.bp_submit_bar_skip).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getCurrentStepLayout() instanceof BpCameraBloodPressureStepLayout);
    }

    @Test
    public void aFailedCheckInMeasurementShowsTheTipsAndTheThirdFailureOffersToSkipIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PpgDevice device = new PpgDevice(app);
        // A static flag on the sensor shadow makes measurements fail. The finally resets it so
        // later tests in the same JVM measure normally.
        ShadowBPSensorNative.failure = -3;
        try {
            // the on-demand measurement's steps under the morning check-in's identifier, which makes
            // the camera step a check-in's
            Task task = new NavigableOrderedTask("Morning", new BpTaskFactory().createOnDemandBpTask(app).getSteps());
            BpActiveTaskActivity activity = Robolectric.buildActivity(BpActiveTaskActivity.class,
                    IntentFactory.INSTANCE.newTaskIntent(app, BpActiveTaskActivity.class, task)).setup().get();
            // Passes the quick instructions, leaving the camera step current.
            forward(activity);
            ViewGroup tips = activity.findViewById(R.id.bp_error_container);
            // The dialog shown before any failure, so a newly shown dialog can be told apart from
            // it.
            android.app.Dialog before = ShadowDialog.getLatestDialog();
            for (int failure = 1; failure <= 3; failure++) {
                // Up to 400 samples per attempt, idling after each, until the failure shows tips
                // or a new dialog. The first two failures show tips; the third shows the skip
                // dialog.
                for (int i = 0; i < 400 && tips.getChildCount() == 0 && ShadowDialog.getLatestDialog() == before; i++) {
                    device.sendSample(6000, 3000, 4000, 2000);
                    ShadowLooper.idleMainLooper();
                }
                if (failure < 3) {
                    // After failures one and two the tips page is shown. Its forward action hides
                    // the container again, and the measurement continues.
                    assertEquals(View.VISIBLE, tips.getVisibility());
                    find(tips.getChildAt(0), "Let's try again");
                    ((BpInstructionStepLayout) tips.getChildAt(0)).goForwardClicked(null);
                    assertEquals(View.GONE, tips.getVisibility());
                    // Emptying the container resets the inner loop's childCount check for the next
                    // failure.
                    tips.removeAllViews();
                }
            }
            assertEquals(app.getString(R.string.bp_check_in_skip_bp_msg),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            // the skipped measurement has no reading to show
            TaskResult result = finishedResult(activity);
            assertEquals(Boolean.TRUE, StepResultHelper.findBooleanResult(BpCameraBloodPressureStepLayout.CHECK_IN_SKIPPED_BP, result));
            // The error count includes all three failures, the last of which led to the skip.
            assertEquals(3, StepResultHelper.findNumberResult(BpCameraBloodPressureStepLayout.BP_ERROR_COUNT, result));
        } finally {
            ShadowBPSensorNative.failure = 0;
        }
    }

    // The seekbar of one question on the current cuff form. Fails with ClassCastException if
    // another step is current.
    private static SeekBar slider(BpActiveTaskActivity activity, String question) {
        BpCuffMeasurementFormStepLayout form = (BpCuffMeasurementFormStepLayout) activity.getCurrentStepLayout();
        return form.getFormStepData(question).view.get().findViewById(R.id.seekbar);
    }

    // Clicks a button of the newest dialog and idles, so the work posted by its handler runs.
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withBluetoothOffRetryPairsAndABadReadingLeadsThroughTheErrorPageToTheReadingForm() throws Exception {
        // With Bluetooth off, the sync step shows its warning as soon as it opens.
        BpBaselineTaskActivity activity = startSync(false);
        assertEquals("Bluetooth turned off, please turn it on and try again.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a bonded device without a name is no cuff
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")));
        // The positive button retries. With the adapter now on and no named device bonded, the
        // retry starts discovery.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // no cuff bonded yet: it looks for one
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BpBloodPressureSyncStepLayout sync = (BpBloodPressureSyncStepLayout) activity.getCurrentStepLayout();

        // An SBP of 0 counts as a bad reading and brings up the retry and continue buttons. Retry
        // hides them again to wait for another reading.
        sync.onMeasureBloodPressureReceived(reading(0, 80, 70));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bp_button_container).getVisibility());
        activity.findViewById(R.id.button_retry).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.bp_button_container).getVisibility());
        sync.onMeasureBloodPressureReceived(reading(0, 80, 70));
        ShadowLooper.idleMainLooper();
        // Continue after a bad reading leads to the bloodPressureError page instead of a filled
        // form, and from there to a form whose sliders can be edited.
        activity.findViewById(R.id.button_continue).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("bloodPressureError", ((BpInstructionStepLayout) activity.getCurrentStepLayout()).step.getIdentifier());
        forward(activity);
        assertTrue(activity.getCurrentStepLayout() instanceof BpCuffMeasurementFormStepLayout);
        assertTrue(slider(activity, "cuffvalue_sbp").isEnabled());
    }

    @Test
    public void withoutABluetoothAdapterTheSyncStepGoesBackToTheCuffsIntroduction() throws Exception {
        // With Bluetooth unsupported, getDefaultAdapter returns null, which startSync checks for.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BpBaselineTaskActivity activity = startSync(false);
        assertEquals("No bluetooth available", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Acknowledging the message returns to the cuff's introduction step.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.getCurrentStepLayout() instanceof BpBodyInstructionStepLayout);
    }

    /** The baseline on the A&D cuff, past its introduction to the Bluetooth step. */
    private BpBaselineTaskActivity startSync(boolean bluetoothOn) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        // The adapter is null in the test that turned Bluetooth support off, so the enabled state
        // is only set on an adapter that exists.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        }
        BpBaselineTaskActivity activity = chooseCuff("A&D Bluetooth cuff (UA-651BLE)");
        assertTrue(activity.getCurrentStepLayout() instanceof BpBodyInstructionStepLayout);
        // Leaves the body instructions, so the current layout is the Bluetooth sync step.
        forward(activity);
        return activity;
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first match is returned; get(0) throws if no view carries the text, which fails
        // the test.
        return found.get(0);
    }

    private static DbCuffMeasurement reading(int sbp, int dbp, int pulse) {
        DbCuffMeasurement measurement = new DbCuffMeasurement();
        measurement.setSystolic(sbp);
        measurement.setDiastolic(dbp);
        measurement.setPulse(pulse);
        return measurement;
    }
}
