package com.tapsdk.tapad.internal.observability;

import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryHost;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Hands ADN telemetry events (from the core and from Java failures) to the telemetry queue.
 */
public final class AdnTelemetryHost {

    private AdnTelemetryHost() {
    }

    /**
     * Queues the JSON objects of the array; false when none was queued.
     */
    public static boolean deliverCoreEvents(JSONArray events) {
        boolean any = false;
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && AndroidTelemetryHost.trackAdnEvent(event)) {
                any = true;
            }
        }
        return any;
    }

    public static void reportThrowable(String name, Throwable throwable, Map<String, Object> attrs) {
        try {
            JSONObject event = new JSONObject(attrs == null ? new java.util.HashMap<>() : attrs);
            event.put("event", name);
            event.put("error_class", throwable == null ? "" : throwable.getClass().getName());
            AndroidTelemetryHost.trackAdnEvent(event);
        } catch (Exception ignored) {
        }
    }
}
