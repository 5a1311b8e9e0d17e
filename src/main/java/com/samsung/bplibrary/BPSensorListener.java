/*
 * Routes readings from several sensor types into the shared BPSensor's pending event and counters,
 * and emits that event to its listener. Type 65571 readings are compared with fThreshold to switch
 * measuring on or off after a run of events. Readings of type 65573, and of types 65572 and 65574
 * when both red and blue are enabled, fill value slots, adjust sensor rates once more than 50 of
 * that type have arrived, and trigger processSample. In file mode every reading comes from
 * testValues instead of the event. While notification is off, each event ends by zeroing the
 * signal slots and passing the event to the listener.
 */
package com.samsung.bplibrary;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

class BPSensorListener implements SensorEventListener {
	BPSensorListener(BPSensor BPSensor) {
		bpSensor = BPSensor;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
		
	@Override
	public void onSensorChanged(SensorEvent event) {
		int tmpDataCount;
				
		if(event.sensor.getType() == 65571) {
			
			// readUnitTestLine is called only for type 65571 events, so testValues advances once
			// per such event and the other types reuse whatever line it last loaded.
			if(bpSensor.fileMode == true) {
				bpSensor.readUnitTestLine();
				bpSensor.event.values[0] = bpSensor.testValues[0];
			}	
			else
				bpSensor.event.values[0] = (int)event.values[0];
			bpSensor.event.timeStamp = event.timestamp;			
			
			// counter is shared by both branches and reset only when the state flips, so it keeps
			// counting every type 65571 event in between; after a flip sets it to 0, the next flip
			// can come no sooner than the 12th event, when the value before the increment is 11.
			if(((int)bpSensor.event.values[0]) > bpSensor.fThreshold) {
				if( (bpSensor.counter++ > 10) && (!bpSensor.notifyEnabled) ) {
						bpSensor.setMeasuring(1);
						bpSensor.counter = 0;
						bpSensor.notifyEnabled = true;
				}
			}
			else {
				if((bpSensor.counter++ > 10) && (bpSensor.notifyEnabled) ) {
					bpSensor.setMeasuring(0);
					bpSensor.counter = 0;
					bpSensor.notifyEnabled = false;
				}
			}
		} else if (event.sensor.getType() == 65573) {
			
			// rIndex only grows, so after the first 50 events of this type every later one adjusts
			// the rate, but only while notification is on.
			if(++bpSensor.rIndex > 50) {
				if(bpSensor.notifyEnabled) {
					if(bpSensor.fileMode == true)
						bpSensor.adjustRateForSensor(bpSensor.gSensor, (int)bpSensor.testValues[2]);
					else
						bpSensor.adjustRateForSensor(bpSensor.gSensor, (int)event.values[0]);
				}
			}
			
			// With red enabled this reading goes to slot 2, otherwise to slot 1; tmpDataCount
			// keeps the same value for buffering below.
			if(bpSensor.redEnabled) {
				if(bpSensor.fileMode == true) {
					bpSensor.event.values[2] = (int) bpSensor.testValues[2];			
					tmpDataCount = (int) bpSensor.testValues[2];
				}
				else {
					bpSensor.event.values[2] = (int) event.values[0];					
					tmpDataCount = (int) event.values[0];
				}
			} else {
				if(bpSensor.fileMode == true) {
					bpSensor.event.values[1] = (int) bpSensor.testValues[2];			
					tmpDataCount = (int) bpSensor.testValues[2];
				}
				else {
					bpSensor.event.values[1] = (int) event.values[0];					
					tmpDataCount = (int) event.values[0];
				}
			}
			bpSensor.event.timeStamp = event.timestamp;
			
			if(bpSensor.hasGSensor) {
				// Positive counts are buffered only after totalSamples reaches 50 and while fewer
				// than 20 are held; a non-positive count, or the event after the buffer fills,
				// resets sampleCount to 0 so filling restarts at index 0.
				if ( (tmpDataCount > 0) && (bpSensor.totalSamples >= 50) && (bpSensor.sampleCount < 20) ) {
					bpSensor.rawBuffer[bpSensor.sampleCount++] = tmpDataCount;
				}
				else {
					bpSensor.sampleCount = 0;
				}
				// When blue is enabled, processSample runs from the type 65574 path instead, so
				// each sample is processed once.
				if(!bpSensor.blueEnabled)
					bpSensor.processSample();
			}
		}
		// Types 65572 and 65574 are handled only when both red and blue are enabled; otherwise
		// their events only reach the zeroing step below.
		if(bpSensor.redEnabled && bpSensor.blueEnabled) {			
			if(event.sensor.getType() == 65572) {
				if(++bpSensor.qIndex > 50) {
					if(bpSensor.notifyEnabled) {
						if(bpSensor.fileMode == true)
							bpSensor.adjustRateForSensor(bpSensor.rSensor, (int)bpSensor.testValues[1]);
						else
							bpSensor.adjustRateForSensor(bpSensor.rSensor, (int)event.values[0]);
					}
				}
				if(bpSensor.fileMode == true)
					bpSensor.event.values[1] = (int) bpSensor.testValues[1];					
				else
					bpSensor.event.values[1] = (int) event.values[0];
				bpSensor.event.timeStamp = event.timestamp;
			}
			else if(event.sensor.getType() == 65574) {
				if(++bpSensor.sIndex > 50) {
					if(bpSensor.notifyEnabled) {
						if(bpSensor.fileMode == true)
							bpSensor.adjustRateForSensor(bpSensor.bSensor, (int)bpSensor.testValues[3]);
						else
							bpSensor.adjustRateForSensor(bpSensor.bSensor, (int)event.values[0]);
					}
				}
				if(bpSensor.fileMode == true)
					bpSensor.event.values[3] = (int) bpSensor.testValues[3];			
				else
					bpSensor.event.values[3] = (int) event.values[0];
				bpSensor.event.timeStamp = event.timestamp;
				bpSensor.processSample();
			}
		}
		// The listener is called from this file only here, for any event type, while notification
		// is off; values[1] is always cleared, slots 2 and 3 only in the red-and-blue layout, and
		// then the 16 slots from 2 to 17 past valuesOffset.
		if(!bpSensor.notifyEnabled) {
			bpSensor.event.values[1] = 0;
			if(bpSensor.redEnabled && bpSensor.blueEnabled) {
				bpSensor.event.values[2] = 0;
				bpSensor.event.values[3] = 0;
			}
			bpSensor.event.values[2 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[3 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[4 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[5 + bpSensor.valuesOffset] = 0;
			bpSensor.event.values[6 + bpSensor.valuesOffset] = 0;
			bpSensor.event.values[7 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[8 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[9 + bpSensor.valuesOffset] = 0;
			bpSensor.event.values[10 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[11 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[12 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[13 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[14 + bpSensor.valuesOffset] = 0;
			bpSensor.event.values[15 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[16 + bpSensor.valuesOffset] = 0;		
			bpSensor.event.values[17 + bpSensor.valuesOffset] = 0;
			bpSensor.event.SQI = 1;				
			
			bpSensor.listener.onBPSensorChanged(bpSensor.event);
		}
	}
	
	final BPSensor bpSensor;
}
