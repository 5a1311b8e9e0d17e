/*
 * Checks the body-sensor permission, builds the single BPSensor when constructed, and hands it out
 * from getDefaultSensor only if that sensor's setup succeeded. Listeners are tracked in a
 * Hashtable keyed by listener. Each new listener is forwarded to the internal BPSensor, which
 * keeps only the latest one, and the sensor is stopped only when unregistering empties the table.
 */
package com.samsung.bplibrary;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.util.Hashtable;

/**
 * BPM(Blood Pressure Monitor) 센서 알고리즘 라이브러리 사용
 */
public class BPSensorManager {
    /**
     * Match the values processSample writes into BPSensorEvent.SQI.
     */
    public static final int SENSOR_STATUS_SQI_HIGH = 3;
    public static final int SENSOR_STATUS_SQI_LOW = 1;
    public static final int SENSOR_STATUS_SQI_MID = 2;
    public static final int SENSOR_STATUS_SQI_UNRELIABLE = 0;

    private static final String logTag = "BSenManager";

    private static final String libVersion = "1.2.35";

    /**
     * Sensor type ids passed to SensorManager.getDefaultSensor by BPSensor.
     */
    private static final int flagBase = 0x10000;
    static final int typeIr = flagBase | 0x0023;
    static final int typeRed = flagBase | 0x0024;
    static final int typeGreen = flagBase | 0x0025;
    static final int typeBlue = flagBase | 0x0026;

    private Context context = null;

    /**
     * Raw table mapping each registered listener to the sensor it was registered with; only the
     * keys are consulted.
     */
    private final Hashtable listenerSensors = new Hashtable();

    private com.samsung.bplibrary.BPSensor bpSensor = null;

    /**
     * Public Constructor of BSenManager <Br>
     *
     * This constructor is about BSenManager to get multi-instance
     *
     * @param context
     *            Context from Activity
     */
    public BPSensorManager(Context context) {
        Log.d(logTag, "Lib ver: " + libVersion);
        if (context == null) {
            throw new IllegalArgumentException("BSenManager : passed parameter context should not be null");
        }

        // From API 23 the BODY_SENSORS permission is required, and on older releases the raw-PPG
        // permission string; either missing permission throws SecurityException.
        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("android.permission.BODY_SENSORS was not declared");
            }
        } else {
            if (context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
            }
        }

        SensorManager sensorManager = null;

        // The service is fetched here only so that an unusable context fails early, with
        // IllegalStateException turned into IllegalArgumentException.
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException("BSenManager : passed context is invalid.");
        }

        this.context = context;
        // Sensor lookup failures do not throw; they leave getSensorSuccess false, so
        // getDefaultSensor returns null.
        bpSensor = new com.samsung.bplibrary.BPSensor(this.context);
    }

    /**
     * Get Instance of BSensor <Br>
     *
     * @param type
     *            Type of sensor
     * @return Instance of BSensor
     */
    public BPSensor getDefaultSensor(int type) {
        if (context == null) {
            throw new IllegalArgumentException("BSenManager : passed parameter context should not be null");
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("android.permission.BODY_SENSORS was not declared");
            }
        } else {
            if (context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
            }
        }

        if (type == BPSensor.TYPE_BPSENSOR) {
            if (bpSensor!= null) {
                if (bpSensor.getSensorSuccess()) {
                    return bpSensor;
                }
            }
        }
        return null;
    }

    public  String getVersionName() {
        return libVersion;
    }

    /**
     * Register BSensorEventListener with BSensor instance
     *
     * @param listener
     *            Listener to Register
     * @param sensor
     *            Instance of BSensor
     */
    public boolean registerListener(BPSensorEventListener listener, BPSensor sensor, double feature[], int mode) {

        boolean done = false;
        if (listener == null) {
            throw new IllegalArgumentException("BSenManager listener is null !");
        }
        if (sensor == null) {
            throw new IllegalArgumentException("BSenManager sensor is null !");
        }
        if (sensor.getType() == BPSensor.TYPE_BPSENSOR) {
            if (!listenerSensors.containsKey(listener)) {
                done = true;
                listenerSensors.put(listener, sensor);
            } else {
                Log.e(logTag, " passed parameter listener is already registered");
            }

            if (done) {    // for sensor
                return bpSensor.registerListener(listener, feature, mode);
            }
        }
        return done;
    }

    /**
     * Unregister BSensorEventLister <Br>
     *
     * @param listener
     *            Listener to Unregister
     * @param sensor
     *            Instance of Sensor
     */
    public void unregisterListener(BPSensorEventListener listener, BPSensor sensor) {
        if (listener == null) {
            throw new IllegalArgumentException("BSenManager listener is null");
        }
        if (sensor == null) {
            throw new IllegalArgumentException("BSenManager sensor is null");
        }

        synchronized (listenerSensors) {
            if (listenerSensors.containsKey(listener)) {
                listenerSensors.remove(listener);

                if (sensor.getType() == BPSensor.TYPE_BPSENSOR) {
                    // While other listeners remain, the sensor keeps running and still calls back
                    // the most recently registered listener.
                    if (listenerSensors.isEmpty()) {
                        bpSensor.unregisterListener(listener);
                    }
                }
            } else {
                Log.e(logTag, " passed parameter listener is not registered");
            }
        }
    }
}
