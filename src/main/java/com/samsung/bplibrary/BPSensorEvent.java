package com.samsung.bplibrary;

/**
 * Sub Class to Contain Sensor Data
 */
public class BPSensorEvent {
	/**
	 * Sized for the shifted layout: with valuesOffset 2, the highest index written is 22.
	 */
	private static final int valueCount = 25;

	/**
	 * Sensor Instance to get the Information about sensor
	 */
	public com.samsung.bplibrary.BPSensor sensor;

    /**
     * Signal Quality is 0(unreliable), 1(low), 2(mid), and 3(high)
     */
    public int SQI;

    /**
     * Timestamp to when SensorEvent take place
     */
    public long timeStamp;

    /**
     * Parmeter to hold the values of sensor <Br>
     * values[0] : IR ADC<Br>
     * values[1] : G<Br>
     * Algorithm outputs follow from values[2], shifted by 2 when red and blue are enabled<Br>
     */
    public float[] values = new float[valueCount];

	/**
	 * Constructor of BPSensorEvent
	 */
	protected BPSensorEvent(BPSensor sensor) {

		this.sensor = sensor;

		timeStamp = 0;
		SQI = 0;
		
		for (int i = 0; i < valueCount; i++) {
			values[i] = 0;
		}

	}
}
