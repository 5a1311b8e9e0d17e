/*
 * Receives the reader's event when a reading completes or fails.
 */
package com.samsung.bpocrlibrary;

public interface CameraReaderEventListener {
	void onCameraReaderEventChanged(CameraReaderEvent event);
}
