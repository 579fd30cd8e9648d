package com.tapsdk.tapad.internal.observability;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Collects ADN telemetry events (from the core and from Java failures) in a bounded queue.
 */
public final class AdnTelemetryHost {
    private static final int MAX_EVENTS = 256;
    private static final Deque<JSONObject> EVENTS = new ArrayDeque<>();

    private AdnTelemetryHost() {
    }

    /**
     * Takes the JSON objects of the array; false when it holds none.
     */
    public static boolean deliverCoreEvents(JSONArray events) {
        boolean any = false;
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) {
                add(event);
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
            add(event);
        } catch (Exception ignored) {
        }
    }

    private static void add(JSONObject event) {
        synchronized (EVENTS) {
            if (EVENTS.size() == MAX_EVENTS) EVENTS.removeFirst();
            EVENTS.addLast(event);
        }
    }
}
