/*
 * Writes to logcat under the tag TapAD: d prints only while debug is on, e always prints.
 */
package com.tapsdk.tapad.log;

import android.util.Log;

public final class TapADLogger {
    private static final String TAG = "TapAD";
    /**
     * Volatile, so a setIsDebug call on one thread is seen by logging on other threads.
     */
    private static volatile boolean debug;

    private TapADLogger() {
    }

    public static void setIsDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
