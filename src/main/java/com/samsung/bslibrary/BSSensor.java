/*
 * Combines a blood pressure sensor from the BP library with a stress processor and republishes
 * each BP reading through one shared BSSensorEvent. The constructor obtains both sources and sets
 * the ready flag. registerListener resets the per-session counters and the event. The inner
 * SensorListener then copies chosen BP fields, runs a warm-up countdown kept in warmupCount, feeds
 * the raw signal to the stress processor while that countdown is below 50, and calls the current
 * user listener. The remaining public methods pass values through, or pick and compare BP triples.
 */
package com.samsung.bslibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.algorithm.stress.StressManager;
import com.samsung.android.algorithm.stress.StressProcessor;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;
import com.samsung.bplibrary.BPSensor;
import com.samsung.bplibrary.BPSensorEvent;
import com.samsung.bplibrary.BPSensorEventListener;
import com.samsung.bplibrary.BPSensorManager;

import java.util.ArrayList;

public class BSSensor {

    private static final String TAG = "BSSen";
    /**
     * System sensor type whose maximum range and name configure the stress processor.
     */
    private static final int STRESS_SENSOR_TYPE = 65571;
    /**
     * RR intervals outside 250..2000 are not stored by addRri.
     */
    private static final int MIN_RRI = 250;
    private static final int MAX_RRI = 2000;

    public static final int TYPE_BSSENSOR = 1;
    public static final int NONE_VALUE = 0;

    private int sensorType = NONE_VALUE;
    private int signalCount = 0;
    /**
     * Counter seeded from the BP event's value 11 during warm-up, then raised one step per 101
     * events up to 50; stress input stops at 50.
     */
    private int warmupCount = 0;
    private int tickCount = 0;
    private Context context = null;
    private boolean sensorReady = false;
    /**
     * Snapshot of a BP event whose value 12 was 1, restored into the output when the counter
     * reaches 50.
     */
    private float lastRawValues[];
    private ArrayList rriList = new ArrayList();

    private SensorListener bpListener = null;
    private BPSensorManager sensorManager;
    private BPSensor bpSensor;
    private BSSensorEvent bsEvent;
    private StressManager stressProcessor;
    private ArrayList histogramList = new ArrayList();
    private ArrayList integerList = new ArrayList();

    /**
     * Replaced by the listener given to registerListener; only one user listener receives events
     * at a time.
     */
    BSSensorEventListener userListener = new SensorForwarder(this);

    BSSensor(Context context) {
        this.context = context;
        sensorType = TYPE_BSSENSOR;
        initSensors();
    }

    /**
     * Failures surface as a toast rather than an exception, so the object is still built with
     * sensorReady false. sensorReady is true only when both the BP sensor and the stress processor
     * were obtained.
     */
    private void initSensors() {
        try {
            bpListener = new SensorListener();
            sensorManager = new BPSensorManager(context);
            bsEvent = new BSSensorEvent(this);
            bpSensor = sensorManager.getDefaultSensor(1);
            Sensor stressSensor = null;
            SensorManager systemService = null;
            // Extension initialization turns an invalid context or an unsupported device into
            // IllegalArgumentException with a matching message.
            try {
                systemService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                SsensorExtension mSsensorExtension = new SsensorExtension();
                mSsensorExtension.initialize(context);
                SsensorManager mSsensorManager = new SsensorManager(context, mSsensorExtension);
                mSsensorManager.getDefaultSensor(2);
            } catch (IllegalStateException err) {
                throw new IllegalArgumentException(TAG + " : passed context is invalid.");
            } catch (SsdkUnsupportedException err) {
                throw new IllegalArgumentException(TAG + " : This device is not supported.");
            }
            stressSensor = systemService.getDefaultSensor(STRESS_SENSOR_TYPE);
            // Built only when the stress sensor exists; otherwise the object stays not ready.
            if (stressProcessor == null && stressSensor != null) {
                stressProcessor = new StressProcessor((int) stressSensor.getMaximumRange(), stressSensor.getName());
            }
            if (bpSensor != null && stressProcessor != null) {
                sensorReady = true;
                Log.d(TAG, "b lib " + getBPLibVer() + " b alg" + getBPAlgoVer());
                Log.d(TAG, "s lib " + getStressLibVer() + " s alg" + getRRIAlgoVer());
            } else {
                sensorReady = false;
            }
        } catch (IllegalArgumentException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void addRri(int rri) {
        if (rri < MIN_RRI || rri > MAX_RRI) {
            Log.d(TAG, "RRI is not valid");
            return;
        }

        rriList.add(rri);
    }

    /**
     * Returns the first triple unless sbp0 is 0, in which case the second triple is used.
     */
    private float[] chooseOutput(float sbp0, float dbp0, float hr0, float sbp1, float dbp1, float hr1) {
        float v[] = new float[3];
        if (sbp0 == 0) {
            v[0] = sbp1;
            v[1] = dbp1;
            v[2] = hr1;
        } else {
            v[0] = sbp0;
            v[1] = dbp0;
            v[2] = hr0;
        }

        return v;
    }

    // Root mean square of successive RR-interval differences
    private float computeRmssd() {
        // Intervals are bounded by addRri, so each squared difference is at most 1750 squared.
        int rmssd = 0;
        int previous;
        int index;
        int i;
        int count = rriList.size();
        if (count == 0) {
            return -1;
        }
        previous = (int) rriList.get(0);

        for (i = 1; i < count; i++) {
            index = (int) rriList.get(i);
            int r = index - previous;
            rmssd += r * r;
            previous = index;
        }

        // Needs three or more stored intervals, else -1; e.g. 800, 820, 790 give differences 20
        // and -30, squares summing to 1300, and sqrt(1300 / 2) ≈ 25.5.
        if (count > 2) {
            return (float) Math.sqrt((double) rmssd / (count - 1));
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 if any of the six inputs is 0, else sbp0 / sbp1; e.g. 120 and 100 give 1.2.
     */
    private float computeCufflessRatio(float sbp0, float dbp0, float hr0, float sbp1, float dbp1, float hr1) {
        boolean ok = (sbp0 != 0) && (dbp0 != 0) && (hr0 != 0) && (sbp1 != 0) && (dbp1 != 0) && (hr1 != 0);
        if (!ok) {
            return -1;
        }
        return sbp0 / sbp1;
    }

    public String getBPAlgoVer() {
        return bpSensor.getAlgoVer();
    }

    public String getBPLibVer() {
        return sensorManager.getVersionName();
    }

    public float[] getBPOutput(float sbp0, float dbp0, float hr0, float sbp1, float dbp1, float hr1) {
        return chooseOutput(sbp0,dbp0,hr0,sbp1,dbp1,hr1);
    }

    public float getBaseline() {
        return stressProcessor.getBaseline();
    }

    public float getCufflessOutput(float sbp0, float dbp0, float hr0, float sbp1, float dbp1, float hr1) {
        return computeCufflessRatio(sbp0, dbp0, hr0, sbp1, dbp1, hr1);
    }

    public String getRRIAlgoVer() {
        return stressProcessor.getRRIVersion();
    }

    protected boolean getSensorSuccess() {
        return sensorReady;
    }

    public int getStressConvergenceBeats() {
        return stressProcessor.getStressConvergenceBeats();
    }

    public String getStressLibVer() {
        return stressProcessor.getStressVersion();
    }

    public int getType() {
        return sensorType;
    }

    public Float[] getUpdateHistogram() {
        return stressProcessor.getUpdateHistogram();
    }

    /**
     * Only slot 0 of the history lists is used: a non-zero num stores or replaces the single
     * histogram and count, while 0 keeps whatever is there, and then the processor is initialized
     * from those lists. num is unboxed, so it must not be null.
     */
    public void initStress(int age, Float[] hist, Integer num) {
        stressProcessor.setAge(age);

        if (num != 0) {
            if (histogramList.size() <= 0) {
                histogramList.add(0, hist);
                integerList.add(0, num);
            } else {
                histogramList.set(0, hist);
                integerList.set(0, num);
            }
        }

        stressProcessor.initialize(histogramList, integerList, 0);
    }

    /**
     * Resets the counters, stored intervals and shared event, then sizes the snapshot buffer to
     * the event's BP array; the listener replaces any earlier one. An IllegalArgumentException
     * from the BP manager is rethrown with a mode message.
     */
    protected boolean registerListener(BSSensorEventListener listener, double[] param, int max) {
        if (listener == null) {
            throw new IllegalArgumentException(TAG + " listener is null !");
        }
        signalCount = 0;
        warmupCount = 0;
        tickCount = 0;
        rriList.clear();
        userListener = listener;
        bsEvent.init();
        lastRawValues = new float[bsEvent.bpvalues.length];
        try {
            sensorManager.registerListener(bpListener, bpSensor, param, max);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(TAG + "invalid mode value!");
        }
        return true;
    }

    public void resetBPAlgo() {
        bpSensor.resetAlgo();
    }

    protected void unregisterListener(BSSensorEventListener listener) {
        sensorManager.unregisterListener(bpListener, bpSensor);
    }

    private class SensorListener implements BPSensorEventListener {
        private SensorListener() {
        }

        @Override
        public void onBPSensorChanged(BPSensorEvent event) {
            // Warm-up phase: the counter follows the event's value 11 minus 3, floored at 0, and
            // output slot 11 shows the same figure; e.g. a value 11 of 40 gives 37. Once value 11
            // reaches 50 the counter is 47 or more, and the next branch takes over.
            if (warmupCount < 47) {
                warmupCount = (int) event.values[11];
                bsEvent.bpvalues[0] = event.values[0];
                bsEvent.bpvalues[1] = event.values[1];
                bsEvent.bpvalues[2] = event.values[2];
                bsEvent.bpvalues[3] = event.values[3];
                bsEvent.bpvalues[11] = event.values[11];
                bsEvent.bpvalues[12] = event.values[12];
                bsEvent.bpvalues[13] = event.values[13];
                bsEvent.bpvalues[14] = event.values[14];
                bsEvent.bpvalues[15] = event.values[15];
                bsEvent.bpvalues[16] = event.values[16];
                bsEvent.bpvalues[17] = event.values[17];
                bsEvent.bpvalues[20] = event.values[20];
                bsEvent.bpvalues[21] = event.values[21];
                bsEvent.bpvalues[22] = event.values[22];
                // A flagged event is saved whole for a later restore and its flag is cleared in
                // the output; event.values must not be longer than the 25-slot buffer.
                if (event.values[12] == 1.0f) {
                    System.arraycopy(event.values, 0, lastRawValues, 0, event.values.length);
                    bsEvent.bpvalues[12] = 0.0f;
                }
                if (warmupCount < 3) {
                    warmupCount = 0;
                    bsEvent.bpvalues[11] = 0.0f;
                } else {
                    warmupCount -= 3;
                    float[] fArr = bsEvent.bpvalues;
                    fArr[11] = fArr[11] - 3.0f;
                }
            } else {
                // After warm-up the counter advances one step each time more than 100 events have
                // passed, capped at 50, while slots 0 to 3 keep tracking live data.
                tickCount++;
                if (tickCount > 100) {
                    tickCount = 0;
                    if (warmupCount < 50) {
                        warmupCount++;
                        float[] fArr2 = bsEvent.bpvalues;
                        fArr2[11] = fArr2[11] + 1.0f;
                        Log.d(TAG, " wait count " + warmupCount);
                        // On reaching 50 with a saved snapshot, the output takes the snapshot,
                        // clears slots 18 and 19, and adds RMSSD and the interval count in stress
                        // slots 3 and 4. Slots 0 to 3 are then overwritten with live values below.
                        if (warmupCount == 50 && lastRawValues[12] == 1.0f) {
                            System.arraycopy(lastRawValues, 0, bsEvent.bpvalues, 0, lastRawValues.length);
                            bsEvent.bpvalues[18] = 0.0f;
                            bsEvent.bpvalues[19] = 0.0f;
                            bsEvent.stressvalues[3] = computeRmssd();
                            bsEvent.stressvalues[4] = (float) rriList.size();
                        }
                    }
                }
                bsEvent.bpvalues[0] = event.values[0];
                bsEvent.bpvalues[1] = event.values[1];
                bsEvent.bpvalues[2] = event.values[2];
                bsEvent.bpvalues[3] = event.values[3];
            }
            // Stress input runs only below 50. Positive RRI values from the processor are
            // collected for RMSSD, and the signal count and final stress value are published while
            // the count is under 17.
            if (warmupCount < 50) {
                signalCount = stressProcessor.addRawSignal((int) event.values[0], event.values[20], event.values[21], event.values[22]);
                bsEvent.stressvalues[1] = stressProcessor.getRRI();

                if (bsEvent.stressvalues[1] > 0) {
                    addRri((int) bsEvent.stressvalues[1]);
                }

                if (signalCount < 17) {
                    bsEvent.stressvalues[0] = signalCount;
                    bsEvent.stressvalues[2] = stressProcessor.getFinalStressValue();
                }
            }

            // The same event object goes out on every call, so a listener that keeps data must
            // copy it.
            bsEvent.SQI = event.SQI;
            bsEvent.timeStamp = event.timeStamp;
            userListener.onBSSensorChanged(bsEvent);
        }
    }

}
