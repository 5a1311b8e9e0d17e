/*
 * Copies the three accelerometer axes from each accelerometer event into slots 18, 19 and 20 past
 * the shared sensor's values offset in its pending event, leaving every other slot alone and
 * ignoring other sensor types and accuracy changes.
 */
package com.samsung.bplibrary;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class AccelerometerListener implements SensorEventListener {
	AccelerometerListener(BPSensor BPSensor) {
		bpSensor = BPSensor;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
		
	@Override
	public void onSensorChanged(SensorEvent event)
	{	
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			bpSensor.event.values[18 + bpSensor.valuesOffset] = event.values[0];
			bpSensor.event.values[19 + bpSensor.valuesOffset] = event.values[1];
			bpSensor.event.values[20 + bpSensor.valuesOffset] = event.values[2];		
		}
	}
	
	final BPSensor bpSensor;
}
