/*
 * Holds the request and track ids for a reward load, with null turned into an empty string. It
 * writes them to JSON together with a fixed candidate_context_required flag.
 */
package com.tapsdk.tapad.internal.selfrender;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProviderRewardLoadFacts {
    private final String requestId;
    private final String trackId;

    public ProviderRewardLoadFacts(String requestId, String trackId) {
        this.requestId = safe(requestId);
        this.trackId = safe(trackId);
    }

    public JSONObject toJson() throws JSONException {
        // The timestamp is taken on each call, so serializing twice gives different wall_time_ms
        // values.
        return new JSONObject()
                .put("request_id", requestId)
                .put("track_id", trackId)
                .put("candidate_context_required", true)
                .put("wall_time_ms", System.currentTimeMillis());
    }

    private static String safe(String v) {
        return v == null ? "" : v;
    }

    public String requestId() {
        return requestId;
    }

    public String trackId() {
        return trackId;
    }
}
