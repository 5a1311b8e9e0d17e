// Stand-in for Samsung's Sensor Extension SDK (com.samsung.android.sdk.sensorextension), which no
// registry serves. The extension gives access to the vendor PPG sensors; initialize() finds out
// whether the device has them (the raw HRM sensor, type 65571, in its sensor list) and throws
// SsdkUnsupportedException (device not supported) when it has not, as on a phone without them.
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.SensorManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SsensorExtension {
    private static final int TYPE_HRM_RAW = 65571;
    private static final int DEVICE_NOT_SUPPORTED = 1;

    public void initialize(Context context) throws SsdkUnsupportedException {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null || sensorManager.getDefaultSensor(TYPE_HRM_RAW) == null) {
            throw new SsdkUnsupportedException("This device has no PPG sensors", DEVICE_NOT_SUPPORTED);
        }
    }
}
