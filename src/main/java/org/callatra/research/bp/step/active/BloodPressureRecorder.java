/*
 * Runs a blood-pressure measurement on the phone's sensor and logs every raw event to the
 * recorder's JSON file. start opens the file and calls registerSensorListenersAndStart, which
 * registers this object in calibration or estimation mode. onBSSensorChanged then writes each
 * event, averages R-R intervals and drives the screen until an error or a full count arrives. At a
 * full count, finish turns the last event into a BpRecorderData and stores or reads features and
 * cuff offsets in the recorder's prefs. stop unregisters the sensor and closes the file; a retry
 * registers again without starting a new file.
 */
package org.callatra.research.bp.step.active;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.samsung.bslibrary.BSSensor;
import com.samsung.bslibrary.BSSensorEvent;
import com.samsung.bslibrary.BSSensorEventListener;
import com.samsung.bslibrary.BSSensorManager;

import java.io.File;

import org.researchstack.backbone.step.Step;
import org.researchstack.backbone.step.active.recorder.JsonArrayDataRecorder;

/**
 * Measures blood pressure, heart rate and stress with the phone's PPG sensors through the
 * bslibrary: "calibration" runs the sensor's calibration mode (0x40) and keeps the features and the
 * offsets to the cuff reading, any other mode estimates (0x41) from the kept features. Every
 * sensor event goes to the recorder's JSON file, which is its result when it stops; the screen is
 * driven through a BSSensorUIUpdateListener.
 */
public class BloodPressureRecorder extends JsonArrayDataRecorder implements BSSensorEventListener {

    /** Cuff reading used when there is no cuff. */
    public static final Integer DEFAULT_SBP = 120;
    public static final Integer DEFAULT_DBP = 80;
    public static final Integer DEFAULT_HR = 70;

    public static final int MODE_CALIBRATION = 0x40;
    public static final int MODE_ESTIMATION = 0x41;
    /** The bslibrary's progress count at which a measurement is complete. */
    public static final int COUNT_COMPLETE = 50;

    /**
     * Keys in the recorder's prefs: the offsets and the cuff values they came from, a flag saying
     * whether offsets exist, and feature keys with an index from 0 to 3 appended.
     */
    public static final String KEY_SBP_OFFSET = "sbp_offset";
    public static final String KEY_DBP_OFFSET = "dbp_offset";
    public static final String KEY_CUFF_OFFSETS_CREATED = "cuff_offsets_created";
    public static final String KEY_CALIBRATION_SBP = "calibration_value_sbp";
    public static final String KEY_CALIBRATION_DBP = "calibration_value_dbp";
    public static final String KEY_FEATURE_PREFIX = "calibration_feature_";

    // bpvalues layout of the RGB modes: [0] IR, [4..6] sbp/dbp/hr, [7..10] features, [11] count,
    // [12] result code, [13..17] signal quality; stressvalues [1] RRI, [2] stress, [3] RMSSD
    private static final int SBP = 4, FEATURES = 7, COUNT = 11, RESULT = 12, SQI = 13;

    /** The bplibrary's failure results; a complete count without result 1 has no reading. */
    public enum BloodPressureSensorError {
        /**
         * NO_READING has no result code of its own; onBSSensorChanged uses it when the count
         * completes with no error result and a result other than 1.
         */
        ERROR_CODE_1, ERROR_CODE_3, ERROR_CODE_4, ERROR_CODE_5, NO_READING;

        /**
         * Maps the event's result field to an error; 1, 0 and any other value give null, meaning
         * the event carries no error.
         */
        static BloodPressureSensorError fromResult(int result) {
            switch (result) {
                case -1: return ERROR_CODE_1;
                case -3: return ERROR_CODE_3;
                case -4: return ERROR_CODE_4;
                case -5: return ERROR_CODE_5;
                default: return null;
            }
        }
    }

    /** The screen's side of a measurement. */
    public interface BSSensorUIUpdateListener {
        /**
         * All of these are called from onBSSensorChanged and finish, except onSensorNotFound,
         * which is posted to the main looper.
         */
        void showWarningUI();

        void showStartUI();

        void showFinishedUI(int sensorMode);

        void onLEDSensorValueChanged(float ledValue, float contact);

        void updateArc(float fractionComplete);

        /**
         * Receives the finished reading before showFinishedUI is called.
         */
        void saveResult(BpRecorderData recorderData);

        void onSensorNotFound();

        /**
         * Read in finish; an SBP or DBP of 0 or less makes a calibration run without offsets.
         */
        int getCuffSBP();

        int getCuffDBP();

        int getCuffHR();

        void showErrorUI(BloodPressureSensorError bloodPressureSensorError);
    }

    /** One finished measurement. */
    public static class BpRecorderData {
        /**
         * Values as finish fills them: in calibration the outputs come from the sensor's
         * getBPOutput, and in estimation they are the raw sensor values.
         */
        public final int sensorMode;
        public final float outputSbp, outputDbp, outputHr, stressScore;
        public final float[] features, sqi;
        public final float sensorSbpRawWithOffset, sensorDbpRawWithOffset, sbpOffset, dbpOffset;
        public final float sensorHr, cufflessOutput, stressBaseline, calibrationValueSbp, calibrationValueDbp;
        /**
         * meanRri and recorderDuration cover the whole recording since start. meanRriSuccess and
         * recorderDurationSuccess cover only the last run since the sensor was registered. Times
         * are in seconds.
         */
        public final float meanRri, meanRriSuccess, recorderDuration, recorderDurationSuccess, rmssd;

        public BpRecorderData(int sensorMode, float outputSbp, float outputDbp, float outputHr,
                float stressScore, float[] features, float[] sqi, float sensorSbpRawWithOffset,
                float sensorDbpRawWithOffset, float sbpOffset, float dbpOffset, float sensorHr,
                float cufflessOutput, float stressBaseline, float calibrationValueSbp,
                float calibrationValueDbp, float meanRri, float meanRriSuccess, float recorderDuration,
                float recorderDurationSuccess, float rmssd) {
            this.sensorMode = sensorMode;
            this.outputSbp = outputSbp;
            this.outputDbp = outputDbp;
            this.outputHr = outputHr;
            this.stressScore = stressScore;
            this.features = features;
            this.sqi = sqi;
            this.sensorSbpRawWithOffset = sensorSbpRawWithOffset;
            this.sensorDbpRawWithOffset = sensorDbpRawWithOffset;
            this.sbpOffset = sbpOffset;
            this.dbpOffset = dbpOffset;
            this.sensorHr = sensorHr;
            this.cufflessOutput = cufflessOutput;
            this.stressBaseline = stressBaseline;
            this.calibrationValueSbp = calibrationValueSbp;
            this.calibrationValueDbp = calibrationValueDbp;
            this.meanRri = meanRri;
            this.meanRriSuccess = meanRriSuccess;
            this.recorderDuration = recorderDuration;
            this.recorderDurationSuccess = recorderDurationSuccess;
            this.rmssd = rmssd;
        }
    }

    /** Keys this recorder kept in the default prefs before it had its own store, by type. */
    public static String[] getBpPrefBooleanKeysBeforeV2() {
        // Key lists grouped by value type, for moving these values out of the default prefs under
        // the same names.
        return new String[] {KEY_CUFF_OFFSETS_CREATED};
    }

    public static String[] getBpPrefIntKeysBeforeV2() {
        return new String[] {KEY_CALIBRATION_SBP, KEY_CALIBRATION_DBP};
    }

    public static String[] getBpPrefFloatKeysBeforeV2() {
        return new String[] {KEY_SBP_OFFSET, KEY_DBP_OFFSET, KEY_FEATURE_PREFIX + 0,
                KEY_FEATURE_PREFIX + 1, KEY_FEATURE_PREFIX + 2, KEY_FEATURE_PREFIX + 3};
    }

    /**
     * Fixed at construction: MODE_CALIBRATION for the mode string "calibration", and
     * MODE_ESTIMATION for anything else, null included.
     */
    private final int sensorMode;
    /**
     * The application context, set by registerSensorListenersAndStart; prefs() needs it.
     */
    private transient Context context;
    private transient Handler mainHandler;
    private transient BSSensorManager sensorManager;
    private transient BSSensor sensor;
    private transient BSSensorUIUpdateListener uiListener;
    /**
     * registered guards unregistering. warning remembers that the warning screen is up. done stops
     * UI updates after the first error or complete reading.
     */
    private boolean registered, warning, done;
    private long startTime, runStartTime;
    /**
     * R-R interval sums and counts: the plain ones run since start, the Run ones since the last
     * registration.
     */
    private float rriSum, rriSumRun;
    private int rriCount, rriCountRun;

    public BloodPressureRecorder(String bloodPressureMode, String identifier, Step step, File outputDirectory) {
        super(identifier, step, outputDirectory);
        sensorMode = "calibration".equals(bloodPressureMode) ? MODE_CALIBRATION : MODE_ESTIMATION;
    }

    public void setBSSensorUIUpdateListener(BSSensorUIUpdateListener listener) {
        uiListener = listener;
    }

    /** Starts a new measurement file and the sensor. */
    @Override
    public void start(Context context) {
        // Only start resets the whole-recording totals, so retries through
        // registerSensorListenersAndStart keep adding to them.
        startTime = System.currentTimeMillis();
        rriSum = 0;
        rriCount = 0;
        startJsonDataLogging();
        registerSensorListenersAndStart(context);
    }

    /** Stops the sensor and reports the measurement file. */
    @Override
    public void stop() {
        unregisterSensorListener();
        stopJsonDataLogging();
    }

    /**
     * (Re)starts the sensor from a count of 0. Without the sensor the screen is told, after the
     * caller has had the chance to set its listener.
     */
    public void registerSensorListenersAndStart(Context context) {
        this.context = context.getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // The sensor is looked up once and reused by later registrations.
        if (sensor == null) {
            try {
                sensorManager = new BSSensorManager(context);
                sensor = sensorManager.getDefaultSensor(BSSensor.TYPE_BSSENSOR);
            } catch (RuntimeException | LinkageError e) {
                // no permission, no native library or an unsupported phone
                sensor = null;
            }
        }
        if (sensor == null) {
            // Posting to the main looper defers the call until after this method returns; the
            // listener is checked only when the call runs.
            mainHandler.post(() -> {
                if (uiListener != null) {
                    uiListener.onSensorNotFound();
                }
            });
            return;
        }
        // Any earlier registration is dropped first, so a retry never leaves two listeners on the
        // sensor.
        unregisterSensorListener();
        warning = false;
        done = false;
        runStartTime = System.currentTimeMillis();
        rriSumRun = 0;
        rriCountRun = 0;
        // Calibration registers with four zero features. Estimation passes the four kept by the
        // last calibration, each 0 if none was kept.
        double[] features = new double[4];
        if (sensorMode == MODE_ESTIMATION) {
            for (int i = 0; i < 4; i++) {
                features[i] = prefs().getFloat(KEY_FEATURE_PREFIX + i, 0f);
            }
        }
        // registered keeps whatever registerListener returns, so a failed registration is not
        // unregistered later.
        registered = sensorManager.registerListener(this, sensor, features, sensorMode);
    }

    public void unregisterSensorListener() {
        if (registered) {
            registered = false;
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onBSSensorChanged(BSSensorEvent event) {
        // Each event is written and its R-R interval counted before the done and listener checks,
        // so the file keeps every event even after the result is shown.
        writeJsonObjectToFile(toJson(event));
        float rri = event.stressvalues[1];
        // Only positive R-R values enter the averages.
        if (rri > 0) {
            rriSum += rri;
            rriCount++;
            rriSumRun += rri;
            rriCountRun++;
        }
        if (uiListener == null || done) {
            return;
        }
        uiListener.onLEDSensorValueChanged(event.bpvalues[0], event.SQI);
        int result = (int) event.bpvalues[RESULT];
        BloodPressureSensorError error = BloodPressureSensorError.fromResult(result);
        float count = event.bpvalues[COUNT];
        // Example: result 0 with count 50 becomes NO_READING, and result 1 with count 50 goes on
        // to the reading. Result -3 is reported at any count.
        if (error == null && count >= COUNT_COMPLETE && result != 1) {
            error = BloodPressureSensorError.NO_READING;
        }
        if (error != null) {
            // reported once; the screen registers again when the user retries
            done = true;
            uiListener.showErrorUI(error);
        } else if (count >= COUNT_COMPLETE) {
            done = true;
            uiListener.saveResult(finish(event));
            uiListener.showFinishedUI(sensorMode);
        } else if (event.SQI == 1 && count > 0) {
            if (!warning) {
                warning = true;
                uiListener.showWarningUI();
            }
        } else {
            // When SQI is not 1, or the count is 0, the start screen is restored once and the arc
            // is drawn; for example, a count of 25 gives 25 / 50 = 0.5.
            if (warning) {
                warning = false;
                uiListener.showStartUI();
            }
            uiListener.updateArc(count / COUNT_COMPLETE);
        }
    }

    /**
     * The reading of a complete measurement; a calibration keeps its features and, with a cuff
     * reading, the offsets from the sensor's reading to the cuff's.
     */
    private BpRecorderData finish(BSSensorEvent event) {
        float[] v = event.bpvalues;
        // The indexes follow the bpvalues layout above: sbp, dbp and hr at 4 to 6, features at 7
        // to 10, and signal quality at 13 to 17.
        float sbp = v[SBP], dbp = v[SBP + 1], hr = v[SBP + 2];
        float[] features = {v[FEATURES], v[FEATURES + 1], v[FEATURES + 2], v[FEATURES + 3]};
        float[] sqi = {v[SQI], v[SQI + 1], v[SQI + 2], v[SQI + 3], v[SQI + 4]};
        int cuffSbp = uiListener.getCuffSBP(), cuffDbp = uiListener.getCuffDBP(), cuffHr = uiListener.getCuffHR();
        SharedPreferences prefs = prefs();
        float sbpOffset = 0f, dbpOffset = 0f;
        float[] output;
        if (sensorMode == MODE_CALIBRATION) {
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < 4; i++) {
                editor.putFloat(KEY_FEATURE_PREFIX + i, features[i]);
            }
            // Offsets need both cuff values to be positive. Example: a cuff reading of 130/85
            // against a sensor reading of 120/80 stores offsets of 10 and 5, so
            // sensorSbpRawWithOffset is 130 and sensorDbpRawWithOffset is 85.
            boolean withCuff = cuffSbp > 0 && cuffDbp > 0;
            if (withCuff) {
                sbpOffset = cuffSbp - sbp;
                dbpOffset = cuffDbp - dbp;
                editor.putFloat(KEY_SBP_OFFSET, sbpOffset).putFloat(KEY_DBP_OFFSET, dbpOffset)
                        .putInt(KEY_CALIBRATION_SBP, cuffSbp).putInt(KEY_CALIBRATION_DBP, cuffDbp);
            }
            // Without a cuff the flag is written false, so later estimations add no offsets,
            // although the older offset values stay stored.
            editor.putBoolean(KEY_CUFF_OFFSETS_CREATED, withCuff).apply();
            // Only calibration takes its outputs from getBPOutput; estimation reports the sensor's
            // own values.
            output = sensor.getBPOutput(cuffSbp, cuffDbp, cuffHr, sbp, dbp, hr);
        } else {
            // Estimation applies the stored offsets only when the last calibration had a cuff;
            // otherwise both offsets stay 0.
            if (prefs.getBoolean(KEY_CUFF_OFFSETS_CREATED, false)) {
                sbpOffset = prefs.getFloat(KEY_SBP_OFFSET, 0f);
                dbpOffset = prefs.getFloat(KEY_DBP_OFFSET, 0f);
            }
            output = new float[] {sbp, dbp, hr};
        }
        long now = System.currentTimeMillis();
        // The calibration values are read back from prefs, so an estimation reports the cuff
        // reading of the last calibration that had one, or 0. The R-R means are 0 when no positive
        // interval came in.
        return new BpRecorderData(sensorMode, output[0], output[1], output[2],
                event.stressvalues[2], features, sqi, sbp + sbpOffset, dbp + dbpOffset, sbpOffset,
                dbpOffset, hr, sensor.getCufflessOutput(sbp, dbp, hr, cuffSbp, cuffDbp, cuffHr),
                sensor.getBaseline(), prefs.getInt(KEY_CALIBRATION_SBP, 0),
                prefs.getInt(KEY_CALIBRATION_DBP, 0), rriCount == 0 ? 0 : rriSum / rriCount,
                rriCountRun == 0 ? 0 : rriSumRun / rriCountRun, (now - startTime) / 1000f,
                (now - runStartTime) / 1000f, event.stressvalues[3]);
    }

    /** The recorder's own store, the one BpPrefs opens as its recorder prefs. */
    private SharedPreferences prefs() {
        // context must already have been set by registerSensorListenersAndStart.
        return context.getSharedPreferences("bpRecorderPrefs", Context.MODE_PRIVATE);
    }

    private static JsonObject toJson(BSSensorEvent event) {
        JsonObject json = new JsonObject();
        // One JSON object per event, holding the timestamp, the SQI and both value arrays in full.
        json.addProperty("timestamp", event.timeStamp);
        json.addProperty("SQI", event.SQI);
        json.add("bpvalues", toJson(event.bpvalues));
        json.add("stressvalues", toJson(event.stressvalues));
        return json;
    }

    private static JsonArray toJson(float[] values) {
        JsonArray array = new JsonArray();
        for (float value : values) {
            array.add(value);
        }
        return array;
    }
}
