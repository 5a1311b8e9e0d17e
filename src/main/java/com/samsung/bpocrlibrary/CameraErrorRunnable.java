/*
 * Runnable whose run only writes a camera error message to the log under the BPOCR tag.
 */
package com.samsung.bpocrlibrary;

import android.util.Log;

class CameraErrorRunnable implements Runnable {
    final BPCameraReader reader;

    CameraErrorRunnable(BPCameraReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        Log.e("BPOCR", "camera error occured!");
    }
}
