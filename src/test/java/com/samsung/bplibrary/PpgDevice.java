/*
 * Simulates, under Robolectric, a phone whose SensorManager offers the four PPG sensor types and
 * an accelerometer, and pushes readings to whatever listeners the code under test has registered.
 * The constructor must run before any send, since send looks each sensor up by its type; every
 * event carries a timestamp from one counter shared by all sensor types.
 */
package com.samsung.bplibrary;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** A phone with the vendor PPG sensors (IR, red, green, blue) and an accelerometer; feeds their readings. */
public class PpgDevice {
    public static final int IR = 65571, RED = 65572, GREEN = 65573, BLUE = 65574;

    public final SensorManager sensorManager;
    private long time = 0;

    public PpgDevice(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {IR, RED, GREEN, BLUE, Sensor.TYPE_ACCELEROMETER}) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * The counter is raised before use, so the first event is stamped 1 and each sendSample call
     * moves it on by 4.
     */
    public void send(int type, float value) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {value, 0, 0}).setTimestamp(++time).build(), sensor);
    }

    /** One IR reading, then one each of red, green and blue. */
    public void sendSample(float ir, float red, float green, float blue) {
        send(IR, ir);
        send(RED, red);
        send(GREEN, green);
        send(BLUE, blue);
    }

    public boolean isSensing(int type) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        return shadowOf(sensorManager).getListeners().stream()
                .anyMatch(listener -> shadowOf(sensorManager).hasListener(listener, sensor));
    }
}
