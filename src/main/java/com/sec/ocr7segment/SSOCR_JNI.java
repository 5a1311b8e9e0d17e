/*
 * Loads the native SSOCRLibs library when the class initializes and exposes its doSSOCR entry
 * point.
 */
package com.sec.ocr7segment;

public class SSOCR_JNI {
    static {
        System.loadLibrary("SSOCRLibs");
    }

    public static native int doSSOCR(byte[] yuv, int width, int height, int animal_id, int ocr_mode, int camera_id, int hypothesis,
                                     int scalefactor, JavaCallBack callback);
}
