/*
 * Creates one BSSensor and guards access to it. The constructor checks the context and
 * permissions, verifies the native library through init, and only then builds the sensor.
 * Listeners are tracked in a table keyed by listener, and the first registration of each listener
 * is passed to the sensor. The sensor's BP listener is detached only when the table becomes empty.
 * Version and reset methods delegate to the same sensor.
 */
package com.samsung.bslibrary;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.util.Hashtable;

public class BSSensorManager {

    private static final String TAG = "BSSenManager";
    private static final String VERSION_NAME = "1.3.03";

    private Context context = null;
    private BSSensor bsSensor = null;
    /**
     * Listener-to-sensor map; the presence of a key is what marks a listener as registered.
     */
    private final Hashtable listenerSensors = new Hashtable();

    static {
        // Loaded when the class initializes, before any constructor runs; a missing library makes
        // class loading fail.
        System.loadLibrary("bsutil");
    }

    public BSSensorManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException(TAG + " : passed parameter context should not be null");
        } else {
            // API 23 and later need BODY_SENSORS, and older releases need the vendor raw PPG
            // permission. Any result other than 0, the granted value, throws SecurityException.
            if (Build.VERSION.SDK_INT >= 23) {
                if (context.checkCallingOrSelfPermission("android.permission.BODY_SENSORS") != 0) {
                    throw new SecurityException("android.permission.BODY_SENSORS was not declared");
                }
            } else if (context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != 0) {
                throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
            }

            SensorManager sensorManager = null;
            // Fetching the sensor service converts an invalid context into
            // IllegalArgumentException.
            try {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            } catch (IllegalStateException err) {
                throw new IllegalArgumentException(TAG + " : passed context is invalid.");
            }

            // The native check must pass before the context is stored and the sensor is built.
            if (!init()) {
                throw new UnsupportedOperationException(TAG + " : invalid use");
            } else {
                Log.d(TAG, "bs lib " + getVersionName());
                this.context = context;
                bsSensor = new BSSensor(this.context);
            }
        }
    }

    private native boolean init();

    public String getBPAlgoVer() {
        return bsSensor.getBPAlgoVer();
    }

    public String getBPLibVer() {
        return bsSensor.getBPLibVer();
    }

    /**
     * Rechecks permissions on every call and returns null unless the type is TYPE_BSSENSOR and the
     * sensor finished setup with both sources.
     */
    public BSSensor getDefaultSensor(int sensorType) {

        if (context == null) {
            throw new IllegalArgumentException(TAG + " : passed parameter context should not be null");
        } else {

            if (Build.VERSION.SDK_INT >= 23) {
                if (context.checkCallingOrSelfPermission("android.permission.BODY_SENSORS") != 0) {
                    throw new SecurityException("android.permission.BODY_SENSORS was not declared");
                }
            } else if (context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != 0) {
                throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
            }

            BSSensor sensor = null;
            if (sensorType == BSSensor.TYPE_BSSENSOR && bsSensor != null && bsSensor.getSensorSuccess()) {
                sensor = bsSensor;
            }
            return sensor;
        }
    }

    public String getRRIAlogVer() {
        return bsSensor.getRRIAlgoVer();
    }

    public String getStressLibVer() {
        return bsSensor.getStressLibVer();
    }

    public String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * The sensor argument is only null- and type-checked; registration always goes to this
     * manager's own sensor. A repeated listener or another sensor type returns false. Because the
     * sensor keeps one user listener, a second distinct listener takes over the callbacks while
     * both stay in the table.
     */
    public boolean registerListener(BSSensorEventListener sensorEventListener, BSSensor bsSensor, double[] _NativePointer, int _delay) {
        boolean result = false;
        if (sensorEventListener == null) {
            throw new IllegalArgumentException(TAG + " listener is null !");
        }
        if (bsSensor == null) {
            throw new IllegalArgumentException(TAG + " sensor is null !");
        } else if (bsSensor.getType() == BSSensor.TYPE_BSSENSOR) {
            if (!listenerSensors.containsKey(sensorEventListener)) {
                listenerSensors.put(sensorEventListener, bsSensor);
                result = true;
            } else {
                Log.e(TAG, " passed parameter listener is already registered");
            }
            if (result) {
                return this.bsSensor.registerListener(sensorEventListener, _NativePointer, _delay);
            }
            return result;
        } else {
            return result;
        }
    }

    public void resetBPAlgo() {
        bsSensor.resetBPAlgo();
    }

    /**
     * Removal happens under the table's lock. The BP listener is detached only when the passed
     * sensor is TYPE_BSSENSOR and no listeners remain.
     */
    public void unregisterListener(BSSensorEventListener sensorEventListener, BSSensor bsSensor) {
        if (sensorEventListener == null) {
            throw new IllegalArgumentException(TAG + " listener is null");
        } else if (bsSensor == null) {
            throw new IllegalArgumentException(TAG + " sensor is null");
        } else {
            synchronized (listenerSensors) {
                if (listenerSensors.containsKey(sensorEventListener)) {
                    listenerSensors.remove(sensorEventListener);
                    if (bsSensor.getType() == BSSensor.TYPE_BSSENSOR && listenerSensors.isEmpty()) {
                        this.bsSensor.unregisterListener(sensorEventListener);
                    }
                } else {
                    Log.e(TAG, " passed parameter listener is not registered");
                }
            }
        }
    }

    private static class ListenerEntry {
        BSSensor sensor;
        BSSensorEventListener listener;

        ListenerEntry(BSSensor sensor, BSSensorEventListener listener) {
            this.sensor = sensor;
            this.listener = listener;
        }
    }
}
