/*
 * Writes one debug log line per lifecycle event under the "DirichletDiag" tag when the volatile
 * enabled flag is set; otherwise emit does nothing.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

/** Debug-only diagnostics of the adapter lifecycle; silent unless the host enabled debug. */
public final class SdkDiagnostics {
    public enum Event {
        ADAPTER_VERSION_MISMATCH,
        ADAPTER_INIT_QUEUED,
        ADAPTER_INIT_START,
        ADAPTER_INIT_SUCCESS,
        ADAPTER_INIT_FAILURE,
        ADAPTER_INIT_LATE_RESULT,
        ADAPTER_INIT_APPLIED
    }

    private static volatile boolean enabled;

    private SdkDiagnostics() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void emit(Event event, long epoch, int networkId, long elapsedMs, long elapsed2Ms, int code) {
        if (enabled) {
            // Both elapsed values are printed together as elapsed=a/b, without unit conversion.
            Log.d("DirichletDiag", event + " epoch=" + epoch + " network=" + networkId
                    + " elapsed=" + elapsedMs + "/" + elapsed2Ms + " code=" + code);
        }
    }
}
