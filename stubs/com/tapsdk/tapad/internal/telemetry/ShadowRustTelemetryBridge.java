// Stand-in for the native telemetry library behind RustTelemetryBridge (a Robolectric shadow of its
// natives): an in-memory event queue per process with batch flush and delivery bookkeeping.
package com.tapsdk.tapad.internal.telemetry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Implements(className = "com.tapsdk.tapad.internal.telemetry.RustTelemetryBridge")
public class ShadowRustTelemetryBridge {

    private static final Deque<JSONObject> queue = new ArrayDeque<>();
    private static final Map<String, JSONArray> inFlight = new HashMap<>();
    private static JSONObject config = new JSONObject();
    private static int batches;

    @Resetter
    public static synchronized void reset() {
        queue.clear();
        inFlight.clear();
        config = new JSONObject();
        batches = 0;
    }

    @Implementation
    protected static synchronized boolean nativeConfigure(String configJson) throws JSONException {
        config = new JSONObject(configJson);
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeRestore(String snapshotJson, String stateJson) throws JSONException {
        JSONArray events = new JSONArray(snapshotJson.isEmpty() ? "[]" : snapshotJson);
        for (int i = 0; i < events.length(); i++) queue.addLast(events.getJSONObject(i));
        return true;
    }

    @Implementation
    protected static boolean nativeTrack(String env, String name, String propsJson, int queueMax) throws JSONException {
        return add(new JSONObject().put("env", env).put("name", name).put("props", new JSONObject(propsJson)), queueMax);
    }

    @Implementation
    protected static boolean nativeTrackFact(String env, int eventIndex, String propsJson, int queueMax) throws JSONException {
        return add(new JSONObject().put("env", env).put("fact", eventIndex).put("props", new JSONObject(propsJson)), queueMax);
    }

    @Implementation
    protected static boolean nativeTrackRaw(String expectedEnv, String eventJson, String propsJson, int queueMax) throws JSONException {
        JSONObject event = new JSONObject(eventJson);
        if (!expectedEnv.equals(event.optString("env"))) return false;
        return add(event.put("props", new JSONObject(propsJson)), queueMax);
    }

    @Implementation
    protected static synchronized String nativeSnapshot(String requestJson) {
        return new JSONArray(queue).toString();
    }

    @Implementation
    protected static String nativeBeginFlush(String requestJson) throws JSONException {
        return begin(requestJson, 1);
    }

    @Implementation
    protected static String nativeBeginFlushIfNeeded(String requestJson) throws JSONException {
        return begin(requestJson, Math.max(1, config.optInt("flush_threshold", 20)));
    }

    /** A 2xx transport response drops the batch; anything else puts its events back in front. */
    @Implementation
    protected static synchronized String nativeFinishDelivery(String prepareJson, int status, int code, String stateJson)
            throws JSONException {
        String batchId = new JSONObject(prepareJson).getString("batch_id");
        JSONArray events = inFlight.remove(batchId);
        if (events == null) return "";
        boolean delivered = status == 0 && code >= 200 && code < 300;
        if (!delivered) {
            for (int i = events.length() - 1; i >= 0; i--) queue.addFirst(events.getJSONObject(i));
        }
        return new JSONObject().put("batch_id", batchId).put("delivered", delivered)
                .put("queued", queue.size()).toString();
    }

    /** Retries what the server did not take, after the delay it asks for (30 s when it names none). */
    @Implementation
    protected static String nativeDeliveryPolicy(String responseJson) throws JSONException {
        JSONObject response = new JSONObject(responseJson.isEmpty() ? "{}" : responseJson);
        return new JSONObject().put("retry", !response.optBoolean("success", false))
                .put("backoff_ms", response.optLong("retry_after_ms", 30_000L)).toString();
    }

    /** Keeps the scalar fields the configuration lists under "fields" (all scalars when it lists none). */
    @Implementation
    protected static synchronized String nativeProjectFields(String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        JSONArray allowed = config.optJSONArray("fields");
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = payload.get(key);
            boolean listed = allowed == null || allowed.toString().contains("\"" + key + "\"");
            if (listed && !(value instanceof JSONObject) && !(value instanceof JSONArray)) out.put(key, value);
        }
        return out.toString();
    }

    private static synchronized boolean add(JSONObject event, int queueMax) {
        queue.addLast(event);
        while (queue.size() > queueMax) queue.removeFirst();
        return true;
    }

    private static synchronized String begin(String requestJson, int threshold) throws JSONException {
        if (queue.size() < threshold) return "";
        int max = new JSONObject(requestJson.isEmpty() ? "{}" : requestJson).optInt("batch_max", 50);
        JSONArray events = new JSONArray();
        while (!queue.isEmpty() && events.length() < max) events.put(queue.removeFirst());
        String batchId = "b" + (++batches);
        inFlight.put(batchId, events);
        return new JSONObject().put("batch_id", batchId).put("events", events).toString();
    }
}
