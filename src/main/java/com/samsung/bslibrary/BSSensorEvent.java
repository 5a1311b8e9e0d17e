/*
 * Mutable result holder that BSSensor fills and reuses for every callback: 25 BP slots, 5 stress
 * slots, signal quality and a timestamp, all zeroed on creation and again by init at each
 * registration.
 */
package com.samsung.bslibrary;

public class BSSensorEvent {

    private static final int BP_VALUE_COUNT = 25;
    private static final int STRESS_VALUE_COUNT = 5;

    public BSSensor sensor;
    public float[] bpvalues = new float[BP_VALUE_COUNT];
    public float[] stressvalues = new float[STRESS_VALUE_COUNT];
    public int SQI;
    public long timeStamp;

    protected BSSensorEvent(BSSensor bs) {
        sensor = bs;
        reset();
    }

    private void reset() {
        timeStamp = 0;
        SQI = 0;
        for (int i = 0; i < BP_VALUE_COUNT; i++) {
            bpvalues[i] = 0.0f;
        }

        for (int i = 0; i < STRESS_VALUE_COUNT; i++) {
            stressvalues[i] = 0.0f;
        }
    }

    protected void init() {
        reset();
    }
}
