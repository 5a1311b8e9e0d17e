package com.samsung.bplibrary;

/**
 * Receives the BPSensor's shared event, which the next callback overwrites.
 */
public interface BPSensorEventListener {
    void onBPSensorChanged(BPSensorEvent event);
}
