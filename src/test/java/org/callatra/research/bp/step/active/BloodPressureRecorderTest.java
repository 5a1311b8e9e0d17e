/*
 * Drives the blood pressure recorder end to end under Robolectric, with the native sensor classes
 * handled by the shadows listed in the config. Each test builds the recorder through its config,
 * starts it, then attaches two listeners: one records UI callbacks into calls and arc, the other
 * captures the saved data and the final Result in fields. measure feeds generated samples through
 * a PpgDevice until the recorder saves data, then stops it. The calibration test runs twice on one
 * device. This lets the second, estimation run pick up the offsets and features the first run
 * stored in shared preferences.
 */
package org.callatra.research.bp.step.active;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.samsung.bplibrary.PpgDevice;
import com.samsung.bplibrary.ShadowBPSensorNative;
import com.samsung.bslibrary.ShadowBSSensorManagerNative;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.researchstack.backbone.result.FileResult;
import org.researchstack.backbone.result.Result;
import org.researchstack.backbone.result.logger.DataLoggerManager;
import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.active.recorder.Recorder;
import org.researchstack.backbone.step.active.recorder.RecorderListener;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone measurement as the camera step runs it: its recorder config, the recorder and the bslibrary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.samsung.bplibrary", "com.samsung.bslibrary"},
        shadows = {ShadowBPSensorNative.class, ShadowBSSensorManagerNative.class})
public class BloodPressureRecorderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Names of the UI callbacks in the order they arrive; the tests read the first or the last
    // entry.
    private final List<String> calls = new ArrayList<>();
    // Every fraction passed to updateArc, so a test can check that progress starts below one half
    // and ends above 0.9.
    private final List<Float> arc = new ArrayList<>();
    // Set by saveResult. The measure loop ends as soon as this is non-null, so it must be reset to
    // null before a second run on the same test.
    private BloodPressureRecorder.BpRecorderData data;
    // Set only by onComplete, so it stays null when a run is cancelled.
    private Result result;

    private final BloodPressureRecorder.BSSensorUIUpdateListener ui = new BloodPressureRecorder.BSSensorUIUpdateListener() {
        @Override public void showWarningUI() { calls.add("warning"); }
        @Override public void showStartUI() { calls.add("start"); }
        @Override public void showFinishedUI(int sensorMode) { calls.add("finished " + sensorMode); }
        @Override public void onLEDSensorValueChanged(float ledValue, float contact) { }
        @Override public void updateArc(float fractionComplete) { arc.add(fractionComplete); }
        @Override public void saveResult(BloodPressureRecorder.BpRecorderData recorderData) { data = recorderData; }
        @Override public void onSensorNotFound() { calls.add("no sensor"); }
        // Fixed cuff reading of 128/84 and heart rate 66. Calibration offsets are this reading
        // minus the sensor's 118/76, which gives 10 and 8.
        @Override public int getCuffSBP() { return 128; }
        @Override public int getCuffDBP() { return 84; }
        @Override public int getCuffHR() { return 66; }
        @Override public void showErrorUI(BloodPressureRecorder.BloodPressureSensorError error) { calls.add("error " + error); }
    };

    private final RecorderListener listener = new RecorderListener() {
        @Override public void onComplete(Recorder recorder, Result recorderResult) { result = recorderResult; }
        // Any recorder failure fails the test at once instead of leaving data unset.
        @Override public void onFail(Recorder recorder, Throwable throwable) { throw new AssertionError(throwable); }
        @Override public Context getBroadcastContext() { return app; }
    };

    @Before
    public void setUp() {
        // The data logger is initialised and BODY_SENSORS is granted before any recorder is built
        // in a test.
        DataLoggerManager.initialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
    }

    // mode is the config's second argument, "calibration" or "estimation", and the tests see it
    // again as data.sensorMode.
    private BloodPressureRecorder startRecorder(String mode) {
        Recorder recorder = new BloodPressureStressRecorderConfig("blood_pressure_stress_recorder", mode)
                .recorderForStep(new Step("bloodPressure"), app.getFilesDir());
        BloodPressureRecorder bpRecorder = (BloodPressureRecorder) recorder;
        // in the camera step's order: start, then the listeners
        bpRecorder.start(app);
        bpRecorder.setRecorderListener(listener);
        bpRecorder.setBSSensorUIUpdateListener(ui);
        return bpRecorder;
    }

    private void measure(PpgDevice device, BloodPressureRecorder recorder) {
        // Sends at most 3000 samples and stops early once saveResult has fired. The first channel
        // switches between 6000 and 5000 every 40 samples (a period of 80), while the other three
        // channels stay constant.
        for (int i = 0; i < 3000 && data == null; i++) {
            device.sendSample(i % 80 < 40 ? 6000 : 5000, 3000, 4000, 2000);
        }
        // stop is called whether or not data arrived. After it, the calibration test expects
        // onComplete to have delivered a FileResult.
        recorder.stop();
    }

    @Test
    public void aCalibrationKeepsTheCuffOffsetsAndFeaturesAndTheEstimationStartsFromThem() throws Exception {
        PpgDevice device = new PpgDevice(app);
        BloodPressureRecorder calibration = startRecorder("calibration");
        measure(device, calibration);

        assertEquals(BloodPressureRecorder.MODE_CALIBRATION, data.sensorMode);
        // The last UI callback is the finished screen, reported with sensor mode 64.
        assertEquals("finished 64", calls.get(calls.size() - 1));
        assertTrue(arc.get(0) < 0.5f && arc.get(arc.size() - 1) > 0.9f);
        // the cuff's reading, the sensor's 118/76 and its offsets to the cuff
        assertEquals(128, data.outputSbp, 0);
        assertEquals(84, data.outputDbp, 0);
        assertEquals(10, data.sbpOffset, 0);
        assertEquals(8, data.dbpOffset, 0);
        assertEquals(128, data.sensorSbpRawWithOffset, 0);
        assertEquals(64, data.sensorHr, 0);
        // Calibration stores all four features as 1. The estimation run below must seed the native
        // sensor with these same values.
        assertArrayEquals(new float[] {1, 1, 1, 1}, data.features, 0);
        // Calibration keeps its offsets under bpRecorderPrefs: the created flag and an sbp_offset
        // of 10, which the estimation run then applies.
        SharedPreferences prefs = app.getSharedPreferences("bpRecorderPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("cuff_offsets_created", false));
        assertEquals(10f, prefs.getFloat("sbp_offset", 0), 0);
        File file = ((FileResult) result).getFile();
        String json = new String(Files.readAllBytes(file.toPath()));
        // The recorded file holds a JSON array of objects.
        assertTrue(json.startsWith("[{") && json.endsWith("}]"));
        assertEquals("blood_pressure_stress_recorder", result.getIdentifier());

        // Reset so that the second measure loop waits for the estimation's own saveResult rather
        // than stopping at once.
        data = null;
        BloodPressureRecorder estimation = startRecorder("estimation");
        measure(device, estimation);
        assertEquals(BloodPressureRecorder.MODE_ESTIMATION, data.sensorMode);
        assertArrayEquals(new double[] {1, 1, 1, 1}, ShadowBPSensorNative.lastSeededFeatures, 0);
        // Estimation outputs the raw sensor value 118. The offset values come from the first run:
        // 118 + 10 = 128 and 76 + 8 = 84, and the calibration SBP of 128 comes from there too.
        assertEquals(118, data.outputSbp, 0);
        assertEquals(128, data.sensorSbpRawWithOffset, 0);
        assertEquals(84, data.sensorDbpRawWithOffset, 0);
        assertEquals(128, data.calibrationValueSbp, 0);
    }

    @Test
    public void aPhoneWithoutTheSensorAsksForTheReadingByHandAndCancelReportsNothing() {
        BloodPressureRecorder recorder = startRecorder("estimation");
        // No PpgDevice is created here. Idling the main looper delivers the queued
        // sensor-not-found callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no sensor", calls.get(0));
        recorder.cancel();
        // Cancelling ends the run without onComplete, so result stays null.
        assertNull(result);
    }
}
