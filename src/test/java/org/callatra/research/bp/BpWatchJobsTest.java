package org.callatra.research.bp;

import static org.callatra.research.bp.AppTestSupport.await;
import static org.callatra.research.bp.AppTestSupport.forward;
import static org.callatra.research.bp.AppTestSupport.mainScreenAfterBaseline;
import static org.callatra.research.bp.AppTestSupport.next;
import static org.callatra.research.bp.AppTestSupport.tab;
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
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.samsung.android.sdk.accessory.StandInWatch;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.callatra.bridge.researchstack.BpBaselineManager;
import org.callatra.bridge.researchstack.BpPrefs;
import org.callatra.research.bp.step.BpCuffMeasurementFormStepLayout;
import org.callatra.research.bp.step.BpInstructionStepLayout;
import org.callatra.research.bp.step.BpQuickInstructionsStepLayout;
import org.callatra.research.bp.wearable.BpWatchMeasurementStepLayout;
import org.callatra.research.bp.wearable.BpWatchMeasurementTypeStepLayout;
import org.callatra.research.bp.wearable.BpWatchService;
import org.callatra.studyserver.StudyServer;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.result.TaskResult;
import org.researchstack.backbone.ui.ViewTaskActivity;
import org.researchstack.backbone.utils.StepResultHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The watch jobs from the app's start, with a paired Galaxy Watch in reach (the accessory
 * stand-in's StandInWatch plays the watch app's side of the conversation).
 */
@RunWith(RobolectricTestRunner.class)
public class BpWatchJobsTest {

    private static final String EMAIL = "watch.wearer@example.org";

    private StudyServer server;

    private Application app;

    private StandInWatch watch;

    @Before
    public void setUp() throws Exception {
        // The clock is fixed before anything reads the time, and it stays fixed until tearDown
        // restores it.
        AppTestSupport.setClockToLastNoon();
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // The bonded device's name matches the "watch" field in the result file, and the check-in
        // test expects it back as "watchname".
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(paired).setName("Galaxy Watch Active2");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        AppTestSupport.signIn(server, app, EMAIL);
    }

    @After
    public void tearDown() {
        // watch stays null in the test that never brings one into reach.
        if (watch != null) {
            watch.leaveReach();
        }
        server.stop();
        // Puts Joda's clock back on system time after setClockToLastNoon.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void watchInReach(boolean appInstalled) {
        watch = StandInWatch.comeIntoReach(app, BpWatchService.class.getName(), appInstalled);
    }

    /** The last message the phone sent the watch with that code, once there is one. */
    private String sentToWatch(String code) throws InterruptedException {
        // The lambda returns null while no matching message has arrived, so await keeps polling.
        return await(() -> {
            // The received messages are copied before they are reversed, so the watch's own list
            // keeps its order; reversing lets findFirst pick the newest message.
            List<String> received = new ArrayList<>(watch.received());
            Collections.reverse(received);
            // Matching on the code plus a colon means "file" matches only "file:..." messages.
            return received.stream().filter(message -> message.startsWith(code + ":")).findFirst().orElse(null);
        });
    }

    private static String now() {
        // Whole seconds since the epoch, for example 1234567 ms gives "1234".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private File watchFile(String name, String content) throws Exception {
        // The files are written to the cache directory; the phone's copy is later looked for in
        // its files directory.
        File file = new File(app.getCacheDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    /**
     * The watch app's side of a measurement in the conversation "runId,startTime,": it asks to send
     * its files, sends its raw data and result file, then the message of the given code.
     */
    private void watchSendsItsReading(String conversation, String code, String taskType) throws Exception {
        // conversation ends with a comma, so now() becomes its third field: "runId,startTime,now".
        watch.send("file:" + conversation + now());
        // The files are offered only after the phone has answered with its own "file" message.
        sentToWatch("file");
        watch.offerFile(watchFile("raw.json", "[[1,2,3]]"));
        watch.offerFile(watchFile("result.json", "{\"watch\":\"Galaxy Watch Active2\",\"errors\":0,"
                + "\"sys\":124,\"dia\":81,\"hr\":66,\"f0\":0.5,\"dur\":31.5,\"rri\":900}"));
        // Waits until the phone has stored result.json, so the closing message cannot arrive
        // before the file does.
        await(() -> new File(app.getFilesDir(), "result.json").exists() ? true : null);
        // For example "fnsh:r1,100,105,cali,succ,raw.json,result.json": code, conversation, time,
        // task type, outcome, then the two file names.
        watch.send(code + ":" + conversation + now() + "," + taskType + ",succ,raw.json,result.json");
    }

    /** The conversation "runId,startTime," of the phone's start message, after checking its task type. */
    private String conversationStarted(String taskType) throws InterruptedException {
        // substring(5) drops the four-letter code and its colon, and the fourth field is the task
        // type.
        String[] fields = sentToWatch("strt").substring(5).split(",");
        assertEquals(taskType, fields[3]);
        // The start time is trimmed and a trailing comma kept, giving for example "r1,100," ready
        // for watchSendsItsReading.
        return fields[0] + "," + fields[1].trim() + ",";
    }

    private static TaskResult savedResult(ActivityController<BpActiveTaskActivity> task) {
        Bundle state = new Bundle();
        // Saving instance state makes the activity put its current TaskResult in the bundle, so
        // results are read without finishing the task.
        task.saveInstanceState(state);
        return (TaskResult) state.getSerializable(ViewTaskActivity.EXTRA_TASK_RESULT);
    }

    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws when no view shows the text, so a bare call to find also checks that the
        // text is on screen.
        return found.get(0);
    }

    @Test
    public void theWatchBaselineCalibratesTheWatchAgainstTheCuff() throws Exception {
        watchInReach(true);
        mainScreenAfterBaseline();
        // Opened again after the phone baseline, the app offers the watch baseline.
        BpMainActivity again = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        // The reopened main screen starts the watch baseline task, and this is the intent it
        // started.
        Intent offered = AppTestSupport.nextStarted(again);
        ActivityController<BpActiveTaskActivity> controller =
                Robolectric.buildActivity(BpActiveTaskActivity.class, offered).setup();
        BpActiveTaskActivity task = controller.get();
        ((RadioButton) find(task, "Another cuff")).performClick();
        next(task);
        BpCuffMeasurementFormStepLayout form = (BpCuffMeasurementFormStepLayout) task.getCurrentStepLayout();
        ((SeekBar) form.getFormStepData("cuffvalue_sbp").view.get().findViewById(R.id.seekbar)).setProgress(50);
        ((SeekBar) form.getFormStepData("cuffvalue_dbp").view.get().findViewById(R.id.seekbar)).setProgress(35);
        next(task);

        BpWatchMeasurementStepLayout watchStep = (BpWatchMeasurementStepLayout) task.getCurrentStepLayout();
        // button_top starts the watch measurement, which makes the phone send its "strt" message.
        watchStep.findViewById(R.id.button_top).performClick();
        watchSendsItsReading(conversationStarted(BpWatchService.TASK_TYPE_CALIBRATION), "fnsh", "cali");
        // Waits until the task has moved past the watch measurement step.
        await(() -> task.getCurrentStepLayout() instanceof BpWatchMeasurementStepLayout ? null : true);
        TaskResult watchMeasured = savedResult(controller);
        // 124 is the "sys" value from the watch's result.json.
        assertEquals(124, StepResultHelper.findNumberResult("sensorvalue_SBP", watchMeasured).intValue());
        ((BpInstructionStepLayout) task.getCurrentStepLayout()).goForwardClicked(null);

        // The watch is not calibrated yet; that happens only once the main screen handles the
        // task's result.
        assertFalse(BpBaselineManager.isWatchCalibrated());
        // Hands the task's result code and intent back to the main screen, as if the task had
        // returned to it.
        shadowOf(again).receiveResult(offered, shadowOf(task).getResultCode(), shadowOf(task).getResultIntent());
        // The phone's closing message to the watch ends with the calibration type, success and the
        // two calibration values, and the systolic one is also stored below under the key as
        // spelled.
        assertTrue(sentToWatch("fnsh").endsWith(",cali,succ,130,85"));
        await(() -> BpBaselineManager.isWatchCalibrated() ? true : null);
        assertEquals(130, BpPrefs.getInstance().getBpRecorderPrefs().getInt("sbp_watch_calibartion_value", 0));
    }

    /** At the baseline's watch measurement: the watch measures, the baseline ends and calibrates the watch. */
    private void baselineEndsWithTheWatchsCalibration(BpMainActivity main, BpBaselineTaskActivity task) throws Exception {
        // Moving forward starts the watch measurement, which sends the calibration start message.
        forward(task);
        watchSendsItsReading(conversationStarted(BpWatchService.TASK_TYPE_CALIBRATION), "fnsh", "cali");
        await(() -> task.getCurrentStepLayout() instanceof BpWatchMeasurementStepLayout ? null : true);
        ((BpInstructionStepLayout) task.getCurrentStepLayout()).goForwardClicked(null);
        // The baseline's result is delivered by calling the main screen's handler directly.
        main.onActivityResult(1500, Activity.RESULT_OK, shadowOf(task).getResultIntent());
        await(() -> BpBaselineManager.isWatchCalibrated() ? true : null);
    }

    @Test
    public void thePhoneBaselineAlsoCalibratesAPairedWatch() throws Exception {
        watchInReach(true);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        BpBaselineTaskActivity task = AppTestSupport.baselineAtTheCuffQuestion(main);
        ((RadioButton) find(task, "No cuff")).performClick();
        next(task);
        // the measurement tips and the quick instructions, then the phone's measurement, typed by hand
        // as this phone has no sensor
        forward(task);
        forward(task);
        // With no sensor, the phone asks for the reading in a dialog whose custom view holds two
        // fields, filled with 120 and 80.
        AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((ViewGroup) typed.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("120");
        ((EditText) fields.getChildAt(1)).setText("80");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The done button ends the phone's measurement, and idling the main looper runs the work
        // it posted.
        task.findViewById(R.id.bp_camera_done_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        baselineEndsWithTheWatchsCalibration(main, task);
        assertTrue(BpPrefs.getInstance().getHasSetBaseline());
    }

    @Test
    public void onAWatchOnlyPhoneTheBaselineTakesACuffReadingWithoutACuffThenTheWatchsMeasurement() throws Exception {
        // The model is set before any screen is built, because the cuff question below must
        // already show the watch-only wording.
        ShadowBuild.setModel("SM-N970F");
        watchInReach(true);
        BpMainActivity main = Robolectric.buildActivity(BpMainActivity.class).setup().get();
        BpBaselineTaskActivity task = AppTestSupport.baselineAtTheCuffQuestion(main);
        // the watch-only phone's cuff question
        find(task, "This phone measures with your watch");
        ((RadioButton) find(task, "No cuff")).performClick();
        next(task);
        // the watch-only phone's instruction, then the cuff form, filled with the default reading
        forward(task);
        // Even with "No cuff" chosen, this phone goes on to the cuff form under the watch-required
        // title.
        assertTrue(task.getCurrentStepLayout() instanceof BpCuffMeasurementFormStepLayout);
        find(task, app.getString(R.string.bp_watch_required_other_cuff_title));
        next(task);
        // the phone's tips, instructions and measurement are passed over
        assertTrue(task.getCurrentStepLayout() instanceof BpWatchMeasurementStepLayout);
        baselineEndsWithTheWatchsCalibration(main, task);
        // "None" with a reading entered counts as another cuff
        assertTrue(BpPrefs.getInstance().getIsCalibrated());
    }

    /** The body-and-mind check-in from the measure tab, past its choice of the watch, at the watch's measurement. */
    private ActivityController<BpActiveTaskActivity> checkInWithTheWatch() throws Exception {
        BpMainActivity main = mainScreenAfterBaseline();
        // Marking the watch baseline as done makes the check-in offer the watch.
        BpPrefs.getInstance().setHasSetWatchBaseline();
        View action = tab(main, BpCheckInFragment.class).getView().findViewById(R.id.bp_button_action);
        // The action button gets its click listener only after some delay, so the test waits
        // before clicking.
        await(() -> action.hasOnClickListeners() ? true : null);
        action.performClick();
        ActivityController<BpActiveTaskActivity> controller = Robolectric.buildActivity(
                BpActiveTaskActivity.class, AppTestSupport.nextStarted(main)).setup();
        // with a calibrated watch the measurement starts with the choice of the watch
        assertTrue(controller.get().getCurrentStepLayout() instanceof BpWatchMeasurementTypeStepLayout);
        forward(controller.get());
        assertTrue(controller.get().getCurrentStepLayout() instanceof BpWatchMeasurementStepLayout);
        return controller;
    }

    @Test
    public void aCheckInsWatchMeasurementRecordsTheReadingTheWatchSendsBack() throws Exception {
        watchInReach(true);
        ActivityController<BpActiveTaskActivity> controller = checkInWithTheWatch();
        BpActiveTaskActivity task = controller.get();
        // With the clock at noon, the phone's start message carries the afternoon check-in type,
        // which conversationStarted checks.
        forward(task);
        watchSendsItsReading(conversationStarted(BpWatchService.TASK_TYPE_CHECKIN_AFTERNOON), "fnsh", "chka");

        // the phone's own measurement is passed over once the watch has measured
        await(() -> task.getCurrentStepLayout() instanceof BpWatchMeasurementStepLayout ? null : true);
        assertFalse(task.getCurrentStepLayout() instanceof org.callatra.research.bp.step.BpCameraBloodPressureStepLayout);
        TaskResult result = savedResult(controller);
        assertEquals(124, StepResultHelper.findNumberResult("sensorvalue_SBP", result).intValue());
        // 81 is the "dia" value from the watch's result.json.
        assertEquals(81, StepResultHelper.findNumberResult("completion_dbp_result", result).intValue());
        assertEquals(3, StepResultHelper.findNumberResult("MeasurementType", result).intValue());
        assertEquals("Galaxy Watch Active2", StepResultHelper.findStringResult(result, "watchname"));
    }

    @Test
    public void aCheckInTheWatchStartsRunsOnThePhoneAndItsFinishGoesBackToTheWatch() throws Exception {
        watchInReach(true);
        BpMainActivity main = mainScreenAfterBaseline();
        // Here the watch opens the conversation "a1b2,<now>," with a "strt" message of type chkm,
        // and the phone answers by starting an activity.
        watchSendsItsReading("a1b2," + now() + ",", "strt", "chkm");
        Intent fromWatch = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("Morning", fromWatch.getStringExtra(BpMainActivity.EXTRA_RUN_FROM_WATCH_TASK));

        // The main screen receives the watch's intent as a new intent and starts the check-in from
        // it.
        main.onNewIntent(fromWatch);
        Intent checkIn = AppTestSupport.nextStarted(main);
        ActivityController<BpActiveTaskActivity> controller =
                Robolectric.buildActivity(BpActiveTaskActivity.class, checkIn).setup();
        // the watch has measured: neither the watch's nor the phone's measurement is shown
        assertFalse(controller.get().getCurrentStepLayout() instanceof BpWatchMeasurementStepLayout);
        TaskResult result = savedResult(controller);
        // The reading the watch sent is already in the check-in's results when it opens.
        assertEquals(124, StepResultHelper.findNumberResult("completion_sbp_result", result).intValue());

        // Returning the check-in's result to the main screen makes it send the closing message to
        // the watch.
        shadowOf(main).receiveResult(checkIn, Activity.RESULT_OK,
                new Intent().putExtra(ViewTaskActivity.EXTRA_TASK_RESULT, result));
        // The pattern expects the watch's run id followed by two numeric fields, the task type and
        // success.
        assertTrue(sentToWatch("fnsh").matches("fnsh:a1b2,\\d+,\\d+,chkm,succ"));
    }

    @Test
    public void aCheckInGoesOnWithoutTheWatchToThePhonesMeasurement() throws Exception {
        // No watch is brought into reach here, so watch stays null.
        BpActiveTaskActivity task = checkInWithTheWatch().get();
        // the bottom link, found only while it shows
        find(task, "Measure with my phone instead").performClick();
        // Choosing the phone instead goes straight to the phone measurement's quick instructions.
        assertTrue(task.getCurrentStepLayout() instanceof BpQuickInstructionsStepLayout);
    }

    @Test
    public void withoutTheAppOnTheWatchTheMeasurementOpensItsStorePage() throws Exception {
        watchInReach(false);
        ActivityController<BpActiveTaskActivity> controller = checkInWithTheWatch();
        View start = controller.get().findViewById(R.id.button_go_forward);
        // With the watch app missing, pressing start opens the app's page in the watch store
        // instead of starting a measurement.
        start.performClick();
        Intent store = AppTestSupport.nextStarted(controller.get());
        assertEquals("gearmanager://Details?appID=org.callatra.bp-lab", store.getDataString());
        // The start button stays enabled and nothing was sent to the watch, so the user can try
        // again once the app is installed.
        assertTrue(start.isEnabled());
        assertTrue(watch.received().isEmpty());
    }
}
