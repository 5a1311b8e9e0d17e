// Replaces ResearchStack's LogExt (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.utils;

import android.util.Log;

/** Android logging with the class's simple name as tag. */
public class LogExt {
    private LogExt() {
    }

    public static void d(Class<?> clazz, String message) {
        Log.d(clazz.getSimpleName(), message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(Class<?> clazz, String message) {
        Log.i(clazz.getSimpleName(), message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(Class<?> clazz, String message) {
        Log.w(clazz.getSimpleName(), message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(Class<?> clazz, String message) {
        Log.e(clazz.getSimpleName(), message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
