/*
 * Drives the device's IR and green PPG sensors, optionally red and blue ones, plus the
 * accelerometer, and runs a native algorithm over fixed windows of samples. The constructor looks
 * up the sensors and reads the native version string. registerListener resets all state, stores
 * optional input features and picks the channel layout, then starts IR and accelerometer sensing;
 * it may also open a CSV replay file. setMeasuring starts or stops the visible channels.
 * processSample runs the native function each time a window is complete, writes its outputs into
 * one shared event, grades signal quality and, when notifyEnabled is set, calls the listener on
 * every sample.
 */
package com.samsung.bplibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// Blood pressure sensor built on the device's PPG sensors
public class BPSensor {
    private static final String logTag = "BSen";

    /**
     * algoState uses stateIdle + 1 as the "init pending" value; processSample drops it to
     * stateIdle after the first completed window.
     */
    private final static int stateIdle = 0;
    // Algorithm
    private static final int windowSize = 20;
    /**
     * Delay in microseconds given to SensorManager.registerListener when a dim channel is
     * re-registered (10000 µs is 100 Hz).
     */
    private static final int samplingPeriod = 10000;

    // Sensor
    public final static int TYPE_BPSENSOR = 1;

    /**
     * Holds the previous native return code, or invalidCode after codes -1, -3, -4 or -5, so
     * processSample can spot a window that returns 0 right after an error.
     */
    private int lastResult = 0;
    /**
     * Passed to the native function as a char each window; it is 1 after any reset or recovery and
     * 0 otherwise.
     */
    private char algoState;
    private int result = 0;

    private Context context = null;
    private SensorManager sensorManager = null;
    private Sensor hrmSensor = null;
    Sensor gSensor = null;
    Sensor rSensor = null;
    Sensor bSensor = null;
    private Sensor accelSensor = null;

    /**
     * One instance is reused for every callback; registerListener creates it, so setMeasuring and
     * processSample must not run before registerListener.
     */
    BPSensorEvent event = null;

    BPSensorEventListener listener = null;

    /**
     * The windowSize samples passed to the native function; this class only reads the buffer.
     */
    int[] rawBuffer = new int[windowSize];

    /**
     * One-element arrays act as output parameters of funct; they keep the last window's results
     * between windows.
     */
    private short [] sOut = new short[1];
    private short [] dOut = new short[1];
    private short [] hOut = new short[1];
    private double [] feature1 = new double[1];
    private double [] feature2 = new double[1];
    private double [] feature3 = new double[1];
    private double [] feature4 = new double[1];
    /**
     * Quality outputs: processSample tracks the trend of index 0 and grades SQI from index 4.
     */
    private double[] sqiValues = new double[5];
    private double[] ctStats = new double[2];
    private double [] initF1 = new double[1];
    private double [] initF2 = new double[1];
    private double [] initF3 = new double[1];
    private double [] initF4 = new double[1];
    /**
     * resetState sets ctrl[0] to 2 before each session; the rest is left to the native code.
     */
    private int[] ctrl = new int[5];
    private byte[] countBuf = new byte[1];

    private int sensorType = 0;

    /**
     * Compared and reset by processSample but never incremented in this class.
     */
    int sampleCount = 0;
    int counter = 0;
    /**
     * These guard setMeasuring and setIrSensing, so repeated on or off calls do not register or
     * unregister twice.
     */
    private int visibleState = 0;
    private int invisibleState = 0;

    /**
     * processSample calls the listener only while this is true; resetState clears it.
     */
    boolean notifyEnabled = false ;

    private final static int stateOff= 0;
    private final static int stateOn = 1;

    // algorithm
    private final static int channelCount = 2;
    private final static int defaultDelay = 10000;
    private final static int sampleBits = 31;
    private final static int depthBits =23;
    private static final int fastDelay = 9969;
    private static final int slowDelay = 9977;
    private static final int historySize = 15;
    private static final int frameLength = 240;
    private static final int zeroIndex = 0;
    private static final int oneIndex = 1;
    /**
     * Bit 0x40 of the register mode selects the layout with red and blue added.
     */
    private static final int flagMode = 0x40;
    /**
     * Fraction of the IR sensor's maximum range that becomes fThreshold.
     */
    private static final float ratioThreshold = 0.2f;
    private static final float maxValue = 524287.0f;
    /**
     * Number of readings averaged per visible channel before comparing with fThreshold.
     */
    private static final int averageCount = 10;
    private static final int countLimit = 50;
    private static final int baseIndex = 0;
    // Error code
    private static final int invalidCode = -100;

    static {
        // Loaded once, when the class is initialised; funct and funcv are bound to this library.
        System.loadLibrary("bpjni");
    }

    /**
     * Constructor of BSen
     *
     * @param context
     *            context
     */
    BPSensor(Context context) {

        this.context = context;
        sensorType = TYPE_BPSENSOR;

        // Fails unless both the IR and green sensors exist; the version is then read only on
        // success.
        boolean isSensorInitSuccess = initSensors();
        if (isSensorInitSuccess) {
            char ver[] = new char[128];
            // funcv fills the 128-char buffer, but only its first six characters make up the
            // version string.
            funcv(ver);
            algoVersion = String.format("%c%c%c%c%c%c", ver[0], ver[1], ver[2], ver[3], ver[4], ver[5]);
            Log.d(logTag, "alg ver : " + algoVersion);
            // getSensorSuccess returns this flag, and the manager hands the instance out only when
            // it is true.
            initSuccess = true;
        } else {
            initSuccess = false;
            Log.e(logTag, "init fail");
        }

    }

    /**
     * Clear initial and estimated feature values
     */
    private void clearEstimates() {
        // Zeroing feature1–4 lets processSample latch the next successful estimate, since it
        // copies only while all four are zero.
        initF1[0] = initF2[0] = initF3[0] = initF4[0] = 0;
        feature1[0] = feature2[0] = feature3[0] = feature4[0] = 0;
    }

    /**
     * Together with trendCount, this counts consecutive windows in which sqiValues[0] went down.
     */
    private double prevR0 = 0;
    private int trendCount = 0;
    int totalSamples = 0;

    private String algoVersion = null;

    /**** File Dump Parameter ****/
    boolean fileMode = false;

    boolean redEnabled = false;
    boolean blueEnabled = false;

    /**
     * 0 for the I,G layout and 2 when red and blue are enabled; it shifts every algorithm output
     * slot in event.values.
     */
    int valuesOffset = 0;

    protected boolean getSensorSuccess() {
        return initSuccess;
    }

    /**
     * Field initialisers run before the constructor body, so this false does not overwrite the
     * value the constructor sets.
     */
    private boolean initSuccess = false;

    public int getType() {
        return sensorType;
    }

    /**
     * The low nibble of mode selects calibrating (0) or estimating (1), and the high nibble sets
     * the channel layout; for example 0x41 gives estimating mode with four channels.
     */
    protected boolean registerListener(BPSensorEventListener listener, double [] feature, int mode) {

        int algoMode = mode & 0x0F;
        int attribute = mode & 0xF0;
        // Runs before validation, so state is cleared even when an IllegalArgumentException
        // follows.
        resetState();
        /* null check */
        if (listener == null) {
            throw new IllegalArgumentException("BSen listener is null !");
        }
        // Only the modes 0, 1, 0x40 and 0x41 are accepted.
        if (mode != 0 && mode != 1 && mode != flagMode && (mode != 0x41) /* flagMode | 0x01 */) {
            throw new IllegalArgumentException("BSen invalid mode value !");
        }
        /* register listener, event */
        this.listener = listener;
        event = new BPSensorEvent(this);

        // Reads feature[0] to feature[3] in every mode.
        Log.d(logTag, "registerListener" + " mode:" + mode + " f[0]:" + feature[0] + " f[1]:" + feature[1] + " f[2]:"	+ feature[2] + " f[3]:" + feature[3]);

        clearEstimates();
        // In estimating mode the caller's features become initF1–4, which processSample passes to
        // funct as inputs every window; in calibrating mode they stay zero.
        if (algoMode == 1) {	// estimating mode
            initF1[0] = feature[0];	// provided feature value
            initF2[0] = feature[1];	// provided feature value
            initF3[0] = feature[2];	// provided feature value
            initF4[0] = feature[3];	// provided feature value
        }

        if (attribute == flagMode) {
            valuesOffset = 2;

            redEnabled = true;
            blueEnabled = true;
        } else {
            valuesOffset = 0;
            redEnabled = false;
            blueEnabled = false;
        }

        // For Unittest mode
        File baseDir = new File(Environment.getExternalStorageDirectory()	+ "/BPLib/");

        // Replay is on only if the file exists and its header is read without an exception.
        fileMode = false;

        // A BPLib folder on external storage switches input to cal.csv in mode 0 or est.csv in
        // mode 1.
        if (baseDir.exists()) {
            if (algoMode == 0) {
                dataFile = new File(baseDir, "cal.csv");
            } else if (algoMode == 1) {
                dataFile = new File(baseDir, "est.csv");
            }
            if (dataFile.exists()) {
                fileMode = true;

                try {
                    dataStream = new FileInputStream(dataFile);
                    dataReader = new BufferedReader(new InputStreamReader(dataStream));

                    // The first line is a header. A RED or BLUE column, matched with spaces
                    // removed and case ignored, turns on both extra channels even without the 0x40
                    // bit. An empty file makes str null, and the exception is caught below, which
                    // ends replay.
                    String str = dataReader.readLine();
                    String [] index = str.replaceAll(" ", "").split(",");

                    for (int i = 0; i < index.length; i++) {
                        if (index[i].equalsIgnoreCase("RED")
                                || index[i].equalsIgnoreCase("BLUE")) {
                            valuesOffset = 2;
                            redEnabled = true;
                            blueEnabled = true;
                            break;
                        }
                    }

                    if (blueEnabled) {
                        Log.d(logTag, "I,R,G,B UnitTest mode ! ");
                    } else {
                        Log.d(logTag, "I,G UnitTest mode ! ");
                    }
                    // Clears the replay values so nothing from an earlier session is carried over.
                    for (int i = 0; i < testValues.length; i++) {
                        testValues[i] = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    fileMode = false;
                    closeDataFile();
                }
            }
        }

        // Only IR sensing starts here; visible channels wait for setMeasuring(stateOn). The
        // returned value reflects the IR registration alone.
        boolean done = setIrSensing(stateOn);

        /* start Accel sensing */
        sensorManager.registerListener(accelListener, accelSensor, SensorManager.SENSOR_DELAY_GAME);

        return done;
    }

    /**
     * The next window then passes algoState 1 to funct, and processSample returns it to stateIdle
     * afterwards.
     */
    public void resetAlgo() {
        algoState = stateIdle + 1;
    }

    /**
     * Unregister Listener
     *
     * @param listener
     *            SensorEventListener to unregister
     */
    protected void unregisterListener(BPSensorEventListener listener) {
        Log.d(logTag, "unregisterListener");

        // Turns off IR, visible channels and the accelerometer, in that order.
        if (sensorManager != null) {
            setIrSensing(stateOff);
            setMeasuring(stateOff);
            sensorManager.unregisterListener(accelListener, accelSensor);
            sampleCount = 0;
        }

        // The replay streams are closed only when replay was active.
        if (fileMode) {
            fileMode = false;
            try {
                dataReader.close();
                dataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A single listener object receives samples from every PPG channel.
     */
    private final SensorEventListener ppgListener = new BPSensorListener(this);

    private final SensorEventListener accelListener = new AccelerometerListener(this);


    // ----------------- Private Sub Methods -----------------------------

    // Re-register a PPG channel with the default delay once its average reading falls below the threshold
    final void adjustRateForSensor(Sensor sensor, int value) {
        switch (sensor.getType()) {
            case BPSensorManager.typeRed:	// Red
                if (rAdjusted) return;

                rSum += value;
                rCount++;

                if (rCount >= averageCount) {
                    // Integer division truncates, so a sum of 199999 averages to 19999.
                    int avg = rSum / averageCount;

                    if (avg < fThreshold) {
                        Log.d(logTag, "adj avgR : " + avg + ", f_thd : " + fThreshold + ", mCntAR : " + rCount);

                        sensorManager.unregisterListener(ppgListener, sensor);
                        sensorManager.registerListener(ppgListener, sensor, samplingPeriod);

                        rAdjusted = true;
                    }

                    // Sum and count reset after every block of ten, so each block is judged on its
                    // own.
                    rCount = 0;
                    rSum = 0;
                }
                break;
            case BPSensorManager.typeGreen:	// Green
                if (gAdjusted) return;

                gSum += value;
                gCount++;

                if (gCount >= averageCount) {
                    int avg = gSum / averageCount;

                    if (avg < fThreshold) {
                        Log.d(logTag, "adj avgG : " + avg + ", f_thd : " + fThreshold + ", mCntAG : " + gCount);

                        sensorManager.unregisterListener(ppgListener, sensor);
                        sensorManager.registerListener(ppgListener, sensor, samplingPeriod);

                        gAdjusted = true;
                    }

                    gCount = 0;
                    gSum = 0;
                }
                break;
            case BPSensorManager.typeBlue:	// Blue
                if (bAdjusted) return;

                bSum += value;
                bCount++;

                if (bCount >= averageCount) {
                    int avg = bSum / averageCount;

                    if (avg < fThreshold) {
                        Log.d(logTag, "adj avgB : " + avg + ", f_thd : " + fThreshold + ", mCntAB : " + bCount);

                        sensorManager.unregisterListener(ppgListener, sensor);
                        sensorManager.registerListener(ppgListener, sensor, samplingPeriod);

                        bAdjusted = true;
                    }

                    bCount = 0;
                    bSum = 0;
                }
                break;
        }
    }

    // Enable & disable the G, R and B PPG sensors
    final boolean setMeasuring(int state) {
        Log.d(logTag, "visible : " + state + ", ir adc : " + event.values[0]);

        boolean done = true;

        switch (state) {

            default:
                if (visibleState == stateOff) {
                    return true;
                }
                if (gSensor != null) {
                    sensorManager.unregisterListener(ppgListener, gSensor);
                }

                if (redEnabled) {
                    if (rSensor != null) {
                        sensorManager.unregisterListener(ppgListener, rSensor);
                    }
                }
                if (blueEnabled) {
                    if (bSensor != null) {
                        sensorManager.unregisterListener(ppgListener, bSensor);
                    }
                }
                visibleState = stateOff;
                break;

            case stateOn:
                if (visibleState == stateOn) {
                    return true;
                }

                // Clears the rate-adjustment state so every channel is checked again after
                // restarting.
                resetCounters();

                // Green uses the sensor found in initSensors, while red and blue are looked up
                // again on each start.
                if (hasGSensor) {
                    if (!sensorManager.registerListener(ppgListener, gSensor, fastDelay)) {
                        done = false;

                        Log.e(logTag, "g sensor register fail");
                    }
                }

                if (redEnabled) {
                    rSensor = sensorManager.getDefaultSensor(BPSensorManager.typeRed);
                    if (rSensor != null) {
                        if (!sensorManager.registerListener(ppgListener, rSensor, fastDelay)) {
                            done = false;
                            Log.e(logTag, "r sensor register fail");
                        }
                    } else {
                        Log.e(logTag, "r sensor is null");
                    }
                }

                if (blueEnabled) {
                    bSensor = sensorManager.getDefaultSensor(BPSensorManager.typeBlue);
                    if (bSensor != null) {
                        if (!sensorManager.registerListener(ppgListener, bSensor, fastDelay)) {
                            done = false;
                            Log.e(logTag, "b sensor register fail");
                        }
                    } else {
                        Log.e(logTag, "b sensor is null");
                    }
                }

                // Set even when a registration failed; the failure shows only in the returned
                // value.
                visibleState = stateOn;

                // Restarts the sample counting and algorithm init so the first window starts from
                // fresh data.
                totalSamples = 0;
                sampleCount = 0;

                resetAlgo();
                break;
        }

        return done;
    }

    /**
     * Called from initSensors and at the start of registerListener. It zeroes every output buffer,
     * sets ctrl[0] to 2 and algoState to 1, and only clears fileMode without closing any open
     * replay file.
     */
    private void resetState() {
        fileMode = false;
		sampleCount = 0;
        notifyEnabled = false;
        counter = 0;
        algoState = stateIdle + 1;
        visibleState = stateOff;
        prevR0 = 0;
        trendCount = 0;
        totalSamples = 0;

        sOut[0] = dOut[0] = hOut[0] = 0;
        feature1[0] = feature2[0] = feature3[0] = feature4[0] = 0;
        countBuf[0] = 0;
        sqiValues[0] = sqiValues[1] = sqiValues[2] = sqiValues[3] = sqiValues[4] = 0;
        ctStats[0] = ctStats[1] = 0;
        lastResult = 0;
        result = 0;
        ctrl[0] = 2;
    }

    // Enable & disable the IR sensor
    private boolean setIrSensing(int value) {
        Log.d(logTag, "invisible : " + value);

        boolean done = false;

        switch (value) {
            default:
                if (invisibleState == stateOff) {
                    return true;
                }

                if (hrmSensor != null) {
                    sensorManager.unregisterListener(ppgListener, hrmSensor);
                }

                invisibleState = stateOff;
                done = true;
                break;

            case stateOn:
                if (invisibleState == stateOn) {
                    return true;
                }
                // IR uses slowDelay, while the visible channels use fastDelay.
                done = sensorManager.registerListener(ppgListener, hrmSensor, slowDelay);
                if (!done) {
                    Log.e(logTag, "i sensor register fail");
                }

                invisibleState = stateOn;
                break;
        }

        return done;
    }

    // counter related variables
    private int rCount = 0;
    private int gCount = 0;
    private int bCount = 0;

    private int rSum = 0;
    private int gSum = 0;
    private int bSum = 0;

    private boolean rAdjusted = false;
    boolean hasGSensor = false;
    private boolean gAdjusted = false;
    private boolean bAdjusted = false;

    /**
     * The default is replaced in initSensors by the IR maximum range × 0.2; for example, a range
     * of 100000 gives 20000.
     */
    float fThreshold = 10000.0f;

    /**
     * Clears the index counters and all per-channel averaging sums, counts and adjusted flags.
     */
    private void resetCounters() {
		sIndex = 0;
        rIndex = 0;
        qIndex = 0;

        bCount = gCount = rCount = 0;
        bSum = gSum = rSum = 0;

        bAdjusted = gAdjusted = rAdjusted = false;
    }

    /**
     * Returns false when there is no sensor service, no IR sensor or no green sensor; the
     * accelerometer lookup does not affect the result.
     */
    private boolean initSensors() {
        resetState();

        /** Get Instance of Android Sensor Manager, IR, G and Accelerometer Sensor */
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            hrmSensor = sensorManager.getDefaultSensor(BPSensorManager.typeIr);
            gSensor = sensorManager.getDefaultSensor(BPSensorManager.typeGreen);
            accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (hrmSensor != null) {
                // The IR sensor's maximum range scales the threshold used by adjustRateForSensor.
                float max = hrmSensor.getMaximumRange();

                fThreshold = max * ratioThreshold;
                Log.d(logTag, "max val : " + max + ", f_thd" + " : " + fThreshold);

                if (gSensor != null) {
                    hasGSensor = true;
                } else {
                    hasGSensor = false;
                    Log.e(logTag, "G sensor is null! This Device is not supported!");
                    return false;
                }
            } else {
                Log.e(logTag, "I sensor is null");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Outputs come back through the one-element arrays; when the returned short is 1,
     * processSample takes f1–f4 as the new estimate.
     */
    private native short funct(
            int [] x, short windowSize,
            short [] hr, short [] hrq, short [] stq, double [] f1, double [] f2, double [] f3, double [] f4,
            int [] ctrl1, double [] sqi, double [] stat, char qh_state_sp, byte [] peakCnt
    );

    /**
     * Fills the char buffer with the version text that the constructor formats.
     */
    private native void funcv(char [] ver);

    public String getAlgoVer() {
        return algoVersion;
    }

	/**
	 * Cleared by resetCounters whenever the visible channels start.
	 */
	int sIndex = 0;
    int rIndex = 0;
    int qIndex = 0;

    // Time series calculation
    final void processSample() {
        // Fresh locals on each call: they are seeded from initF1–4 as inputs, and funct overwrites
        // them with its outputs.
        double[] f1 = new double[1];
        double[] f2 = new double[1];
        double[] f3 = new double[1];
        double[] f4 = new double[1];
        totalSamples++;
        short ret_lib = 0;


        if (sampleCount > 0 && sampleCount % windowSize == 0) {
            sampleCount = 0;

            /** Initialize alg_output and f_input */
            f1[0] = initF1[0];
            f2[0] = initF2[0];
            f3[0] = initF3[0];
            f4[0] = initF4[0];

            /** Call Algorithm main function */
            ret_lib = funct(rawBuffer, (short) windowSize, sOut, dOut, hOut, f1, f2, f3, f4, ctrl, sqiValues, ctStats, algoState, countBuf);
            if (ret_lib == 1) {
                // Keeps only the first successful estimate; later ones are ignored until
                // clearEstimates zeroes feature1–4.
                if (feature1[0] == 0 && feature2[0] == 0 && feature3[0] == 0 && feature4[0] == 0) {
                    feature1[0] = f1[0];
                    feature2[0] = f2[0];
                    feature3[0] = f3[0];
                    feature4[0] = f4[0];
                }
            }

            /* save for callback BPSensorEvent */
            event.values[valuesOffset + 2] = sOut[0];
            event.values[valuesOffset + 3] = dOut[0];
            event.values[valuesOffset + 4] = hOut[0];
            event.values[valuesOffset + 5] = (float) feature1[0];
            event.values[valuesOffset + 6] = (float) feature2[0];
            event.values[valuesOffset + 7] = (float) feature3[0];
            event.values[valuesOffset + 8] = (float) feature4[0];
            event.values[valuesOffset + 9] = countBuf[0];
            event.values[valuesOffset + 10] = ret_lib;
            event.values[valuesOffset + 11] = (float) sqiValues[0];
            event.values[valuesOffset + 12] = (float) sqiValues[1];
            event.values[valuesOffset + 13] = (float) sqiValues[2];
            event.values[valuesOffset + 14] = (float) sqiValues[3];
            event.values[valuesOffset + 15] = (float) sqiValues[4];
            event.values[valuesOffset + 16] = (float) ctStats[0];
            event.values[valuesOffset + 17] = (float) ctStats[1];
            result = ret_lib;

            float[] values = event.values;

            // countBuf is a byte, so a count of 7 or less forces SQI 0 and skips grading.
            if (countBuf[0] < 7.5) {
                event.SQI = 0;
            } else {
                // An equal value leaves trendCount unchanged; only a rise resets it.
                if (sqiValues[0] < prevR0) {
                    trendCount++;
                } else if (sqiValues[0] > prevR0) {
                    trendCount = 0;
                }

                if (trendCount > 10) {
                    event.SQI = 1;
                }

                // Grades sqiValues[4]: 0 gives 0, below 0.6 (including negative) gives 1, 0.6 to
                // below 0.8 gives 2, and 0.8 or more gives 3. For example, 0.7 gives 2.
                if (sqiValues[4] == 0) {
                    event.SQI = 0;
                } else if (sqiValues[4] < 0) {
                    event.SQI = 1;
                } else if (sqiValues[4] > 0 && sqiValues[4] < 0.6) {
                    event.SQI = 1;
                } else if (sqiValues[4] >= 0.6 && sqiValues[4] < 0.8) {
                    event.SQI = 2;
                } else if (sqiValues[4] >= 0.8) {
                    event.SQI = 3;
                }
            }

            // Updated every window, even when low countBuf forced SQI to 0.
            prevR0 = sqiValues[0];

            if (algoState == stateIdle + 1) {	// becoming an init state
                algoState = stateIdle;
            }

            // Recovery after an error: for example, a window returning -3 makes lastResult -100.
            // If the next window returns 0, algoState goes back to 1 and every output slot is
            // zeroed.
            if (lastResult == invalidCode && result == 0) {
                algoState = stateIdle + 1;
                values[valuesOffset + 2] = 0;
                values[valuesOffset + 3] = 0;
                values[valuesOffset + 4] = 0;
                values[valuesOffset + 5] = 0;
                values[valuesOffset + 6] = 0;
                values[valuesOffset + 7] = 0;
                values[valuesOffset + 8] = 0;
                values[valuesOffset + 9] = 0;
                values[valuesOffset + 10] = 0;
                values[valuesOffset + 11] = 0;
                values[valuesOffset + 12] = 0;
                values[valuesOffset + 13] = 0;
                values[valuesOffset + 14] = 0;
                values[valuesOffset + 15] = 0;
                values[valuesOffset + 16] = 0;
                values[valuesOffset + 17] = 0;
            }

            // Restores the status slot that the zeroing above may have cleared.
            values[valuesOffset + 10] = result;

            switch (result) {
                case -1:
                case -3:
                case -4:
                case -5:
                    lastResult = invalidCode;
                    break;
                default:
                    lastResult = result;
            }
        }

        // Logs on every 100th sample or after a window that returned a nonzero code.
        if (totalSamples % 100 == 0  || ret_lib != 0) {
            Log.d(logTag, "sn:" + totalSamples + " s:" + sOut[0] + " d:" + dOut[0] + " h:" + hOut[0]
                    + " sq0:" + sqiValues[0] + " sq1:" + sqiValues[1] + " sq2:" + sqiValues[2] + " sq3:" + sqiValues[3] + " sq4:" + sqiValues[4]);
            Log.d(logTag, "c:" + ctStats[0] + " t:" + ctStats[1] + " f1:" + feature1[0] + " f2:" + feature2[0] + " f3:" + feature3[0] + " f4:" + feature4[0] + " cnt:" + countBuf[0] + " ret_alg:" + ret_lib + " ret_lib:" + event.values[valuesOffset + 10]);
            Log.d(logTag, "i:" + event.values[0] + " g:" + event.values[1] + " x:" + event.values[valuesOffset + 18] + " y:" + event.values[valuesOffset + 19] + " z:" + event.values[valuesOffset + 20]);
        }
        // Notifies on every sample, not just on windows, so between windows the listener sees the
        // last window's outputs.
        if(notifyEnabled) {
            listener.onBPSensorChanged(event);
        }
    }

    // For Unittest mode
    private File dataFile = null;
    /**
     * Replay streams opened by registerListener and closed on unregister or on a header failure.
     */
    private FileInputStream dataStream = null;
    private BufferedReader dataReader = null;
    float testValues [] = new float[4];

    /**
     * Closes each stream only if it was opened, so it can run after a partial open.
     */
    private void closeDataFile() {
        try {
            if (dataReader != null) dataReader.close();
            if (dataStream != null) dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With red and blue both enabled, each line is read as I,R,G,B; otherwise as I,G with R and B
     * set to 0. At end of file all four values become 0. Only IOException is caught, so a short or
     * non-numeric line throws to the caller.
     */
    final void readUnitTestLine() {
        try {
            String str = dataReader.readLine();
            if (str == null) {
                for (int i = 0; i < testValues.length; i++) {
                    testValues[i] = 0;
                }
                return;
            }

            String[] data = str.split(",");

            if (redEnabled && blueEnabled) {
                testValues[0] = Float.parseFloat(data[0]);
                testValues[1] = Float.parseFloat(data[1]);
                testValues[2] = Float.parseFloat(data[2]);
                testValues[3] = Float.parseFloat(data[3]);
            } else {
                testValues[0] = Float.parseFloat(data[0]);
                testValues[1] = 0;
                testValues[2] = Float.parseFloat(data[1]);
                testValues[3] = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
