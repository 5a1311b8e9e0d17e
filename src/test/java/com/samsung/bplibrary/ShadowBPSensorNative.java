package com.samsung.bplibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for libbpjni.so, which can't be had: BPSensor loads no library, and each window of
 * its native algorithm reports ten more peaks, result 1, a fixed reading (118/76, 64 bpm), the
 * seeded features plus one and a high signal quality. The features last handed in are kept.
 */
@Implements(className = "com.samsung.bplibrary.BPSensor", isInAndroidSdk = false)
public class ShadowBPSensorNative {
    public static double[] lastSeededFeatures;
    /** A failure result (-1, -3, -4, -5) that a test has every window report instead of a reading; 0 for none. */
    public static short failure;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected short funct(int[] x, short windowSize, short[] sbp, short[] dbp, short[] hr, double[] f1, double[] f2,
            double[] f3, double[] f4, int[] ctrl, double[] sqi, double[] stat, char state, byte[] peakCount) {
        lastSeededFeatures = new double[] {f1[0], f2[0], f3[0], f4[0]};
        sbp[0] = 118;
        dbp[0] = 76;
        hr[0] = 64;
        f1[0] += 1;
        f2[0] += 1;
        f3[0] += 1;
        f4[0] += 1;
        peakCount[0] += 10;
        sqi[4] = 0.9;
        return failure != 0 ? failure : 1;
    }

    @Implementation
    protected void funcv(char[] version) {
        "TEST01".getChars(0, 6, version, 0);
    }
}
