/*
 * Routes telemetry calls from Java into a native library through JNI. The calls configure and
 * restore state, record events, take snapshots, and run a flush-and-deliver cycle whose results
 * come back as JSON strings. Each public method loads the library lazily, replaces null arguments
 * with "" or "{}", and clamps queue limits to at least 1, so the native side never receives null
 * or a non-positive limit. Any Throwable from a native call marks the bridge unavailable for the
 * rest of the process, and the method returns a neutral value: false, "" or "[]". Callers
 * therefore cannot tell a native refusal from a missing library.
 */
package com.tapsdk.tapad.internal.telemetry;

import com.tapsdk.tapad.internal.runtime.NativeLibraryLoader;

/**
 * Rust telemetry JNI bridge.
 */
public final class RustTelemetryBridge {

    public static final int TRANSPORT_RESPONSE = 0;
    public static final int TRANSPORT_NETWORK_ERROR = 1;
    public static final int TRANSPORT_MALFORMED_REQUEST = 2;
    public static final int TRANSPORT_TIMEOUT = 3;

    /**
     * loadAttempted makes loading one-shot. After one failed load, or after a native error clears
     * available, ensureLoaded returns false without trying again.
     */
    private static volatile boolean loadAttempted;
    private static volatile boolean available;

    private RustTelemetryBridge() {}

    public static boolean isAvailable() {
        return ensureLoaded();
    }

    public static boolean configure(String configJson) {
        if (!ensureLoaded()) return false;
        try {
            return nativeConfigure(configJson == null ? "" : configJson);
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    public static boolean restore(String snapshotJson, String stateJson) {
        if (!ensureLoaded()) return false;
        try {
            return nativeRestore(
                    snapshotJson == null ? "" : snapshotJson,
                    stateJson == null ? "" : stateJson);
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    /**
     * queueMax is clamped with Math.max, so 0 or -5 reach native code as 1 while 50 passes
     * unchanged.
     */
    public static boolean track(String env, String name, String propsJson, int queueMax) {
        if (!ensureLoaded()) return false;
        try {
            return nativeTrack(
                    env == null ? "" : env,
                    name == null ? "" : name,
                    propsJson == null ? "{}" : propsJson,
                    Math.max(queueMax, 1)
            );
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    public static boolean trackFact(
            String env,
            int eventIndex,
            String propsJson,
            int queueMax) {
        // An eventIndex of 0 or below is refused without a native call. ensureLoaded is evaluated
        // first, so even a refused call can trigger the one-time load.
        if (!ensureLoaded() || eventIndex <= 0) return false;
        try {
            return nativeTrackFact(
                    env == null ? "" : env,
                    eventIndex,
                    propsJson == null ? "{}" : propsJson,
                    Math.max(queueMax, 1)
            );
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    /**
     * A null eventJson becomes "" but a null propsJson becomes "{}", which keeps the props
     * argument a JSON object.
     */
    public static boolean trackRaw(String expectedEnv, String eventJson, String propsJson, int queueMax) {
        if (!ensureLoaded()) {
            return false;
        }
        try {
            return nativeTrackRaw(
                    expectedEnv == null ? "" : expectedEnv,
                    eventJson == null ? "" : eventJson,
                    propsJson == null ? "{}" : propsJson,
                    Math.max(queueMax, 1)
            );
        } catch (Throwable ignored) {
            available = false;
            return false;
        }
    }

    public static String snapshot(String requestJson) {
        // Falls back to "[]", an empty JSON array, unlike the other string methods, which fall
        // back to "".
        if (!ensureLoaded()) return "[]";
        try {
            String result = nativeSnapshot(requestJson == null ? "" : requestJson);
            return result != null ? result : "[]";
        } catch (Throwable ignored) {
            available = false;
            return "[]";
        }
    }

    /**
     * beginFlush and beginFlushIfNeeded share the same Java handling and differ only in the native
     * function called. An empty result covers both a native null and an unavailable library.
     */
    public static String beginFlush(String requestJson) {
        if (!ensureLoaded()) return "";
        try {
            String result = nativeBeginFlush(requestJson == null ? "" : requestJson);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            available = false;
            return "";
        }
    }

    public static String beginFlushIfNeeded(String requestJson) {
        if (!ensureLoaded()) return "";
        try {
            String result = nativeBeginFlushIfNeeded(requestJson == null ? "" : requestJson);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            available = false;
            return "";
        }
    }

    /**
     * status and code pass through unchanged; only the two JSON arguments get null substitution.
     */
    public static String finishDelivery(
            String prepareJson,
            int status,
            int code,
            String stateJson) {
        if (!ensureLoaded()) return "";
        try {
            String result = nativeFinishDelivery(
                    prepareJson == null ? "" : prepareJson,
                    status,
                    code,
                    stateJson == null ? "" : stateJson);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            available = false;
            return "";
        }
    }

    public static String deliveryPolicy(String responseJson) {
        if (!ensureLoaded()) return "";
        try {
            String result = nativeDeliveryPolicy(responseJson == null ? "" : responseJson);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            available = false;
            return "";
        }
    }

    /**
     * A null payload is sent as "{}", but any failure or null result comes back as "".
     */
    public static String projectFields(String payloadJson) {
        if (!ensureLoaded()) {
            return "";
        }
        try {
            String result = nativeProjectFields(payloadJson == null ? "{}" : payloadJson);
            return result != null ? result : "";
        } catch (Throwable ignored) {
            available = false;
            return "";
        }
    }

    /**
     * Double-checked load: the unlocked reads of the two volatile flags answer most calls without
     * locking. The recheck inside the lock makes NativeLibraryLoader.load run at most once, even
     * when several threads arrive together.
     */
    private static boolean ensureLoaded() {
        if (available) return true;
        if (loadAttempted) return false;
        synchronized (RustTelemetryBridge.class) {
            if (available) return true;
            if (loadAttempted) return false;
            // Set before loading, so a load that throws is never retried.
            loadAttempted = true;
            try {
                NativeLibraryLoader.load();
                available = true;
            } catch (Throwable ignored) {
                available = false;
            }
            return available;
        }
    }

    private static native boolean nativeConfigure(String configJson);

    private static native boolean nativeRestore(String snapshotJson, String stateJson);

    private static native boolean nativeTrack(String env, String name, String propsJson, int queueMax);

    private static native boolean nativeTrackFact(
            String env,
            int eventIndex,
            String propsJson,
            int queueMax);

    private static native boolean nativeTrackRaw(String expectedEnv, String eventJson, String propsJson, int queueMax);

    private static native String nativeSnapshot(String requestJson);

    private static native String nativeBeginFlush(String requestJson);

    private static native String nativeBeginFlushIfNeeded(String requestJson);

    private static native String nativeFinishDelivery(
            String prepareJson,
            int status,
            int code,
            String stateJson);

    private static native String nativeDeliveryPolicy(String responseJson);

    private static native String nativeProjectFields(String payloadJson);
}
