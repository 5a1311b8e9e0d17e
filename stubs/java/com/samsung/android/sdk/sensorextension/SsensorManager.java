// Stand-in for the Sensor Extension SDK's SsensorManager, which no registry serves: hands out the
// device's sensor of the given type from the platform sensor list (null when there is none).
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public class SsensorManager {
    private final SensorManager sensorManager;

    public SsensorManager(Context context, SsensorExtension extension) {
        if (context == null || extension == null) {
            throw new IllegalArgumentException("context and extension are required");
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public Sensor getDefaultSensor(int type) {
        return sensorManager.getDefaultSensor(type);
    }
}
