/*
 * Holds the four integers BPCameraReader reports: numbers in slots 0 to 2, or -1 each on failure,
 * and the try count in slot 3.
 */
package com.samsung.bpocrlibrary;

public class CameraReaderEvent {
	public BPCameraReader reader;
	private final static int VALUE_COUNT = 4;
	public int values[];

	protected CameraReaderEvent(BPCameraReader reader) {
		values = new int[VALUE_COUNT];
		this.reader = reader;
        clearValues();
    }
	
	private void clearValues() {
		for(int i = 0; i < VALUE_COUNT; i++)
			values[i] = 0;
	}

	protected void init() {
        clearValues();
	}
}
