// Stand-in for the ad server's telemetry endpoint: keeps each batch it takes in memory; it refuses as many
// batches as refuseNext holds (503, asking for a retry after a short delay), keeping those apart. Installing
// it points the ad SDK's server setting at the local server.
package com.taptap.stubs.server;

import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryHost;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class TelemetryEndpoints {
    /** Each batch taken, as sent. */
    public static final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    /** Each batch refused, as sent. */
    public static final List<JSONObject> refused = new CopyOnWriteArrayList<>();
    public static final AtomicInteger refuseNext = new AtomicInteger();

    private TelemetryEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle(AndroidTelemetryHost.ENDPOINT_PATH, request -> {
            try {
                JSONObject batch = new JSONObject(request.body);
                if (refuseNext.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                    refused.add(batch);
                    return new LocalServer.Response(503, "{\"success\":false,\"retry_after_ms\":200}");
                }
                batches.add(batch);
                return new LocalServer.Response(200, "{\"success\":true,\"accepted\":"
                        + batch.getJSONArray("events").length() + "}");
            } catch (JSONException e) {
                return new LocalServer.Response(400, "{\"success\":false}");
            }
        });
        System.setProperty(AndroidTelemetryHost.SERVER_URL_PROPERTY, server.baseUrl());
    }
}
