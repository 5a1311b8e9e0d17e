// Stand-in for the Samsung SDKs' SsdkUnsupportedException (com.samsung.android.sdk), which no
// registry serves: thrown by the sensor-extension stand-in (SsensorExtension.initialize, type 1) on
// a device without the vendor PPG sensors. The type codes are those
// BpWatchService.processUnsupportedException reads (0 and 1: device not supported, 2: library not
// installed, 3/4: library update needed/advised).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
