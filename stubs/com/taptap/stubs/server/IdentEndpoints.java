// Stand-in for the Ionia identity service (resolve and enrich) on the local server: the eid is derived
// from the device ids of the resolve request, the device token from the eid and the enrich request.
package com.taptap.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IdentEndpoints {
    public static final String RESOLVE_PATH = "/ionia/v1/resolve";
    public static final String ENRICH_PATH = "/ionia/v1/enrich";

    /** eid to the enrich bodies received for it. */
    public static final Map<String, JSONObject> lastEnrich = new ConcurrentHashMap<>();

    private IdentEndpoints() {
    }

    /** The platform state the Core hands on: Ionia pointed at this server, or null while none runs. */
    public static JSONObject platformState() throws JSONException {
        String url = System.getProperty(LocalServer.URL_PROPERTY);
        return url == null ? null : new JSONObject().put("ionia", new JSONObject().put("enabled", true)
                .put("base_url", url).put("resolve_path", RESOLVE_PATH).put("enrich_path", ENRICH_PATH)
                .put("signal_mask", 0xC0000L).put("provider_sensor_window_enabled", true)
                .put("provider_click_marker_enabled", true).put("provider_touch_enabled", true));
    }

    public static void install(LocalServer server) {
        server.handle(RESOLVE_PATH, request -> json(() -> {
            JSONObject body = new JSONObject(request.body);
            String ids = body.optString("install_id") + "|" + body.optString("adn_id") + "|" + body.optString("oaid");
            if (ids.equals("||")) return new LocalServer.Response(400, "{\"error\":\"no device id\"}");
            String eid = "eid-" + hash(ids);
            lastEnrich.putIfAbsent(eid, new JSONObject());
            return new LocalServer.Response(200, new JSONObject().put("eid", eid).toString());
        }));
        server.handle(ENRICH_PATH, request -> json(() -> {
            JSONObject body = new JSONObject(request.body);
            String eid = body.optString("eid");
            if (!lastEnrich.containsKey(eid)) return new LocalServer.Response(403, "{\"error\":\"unknown eid\"}");
            lastEnrich.put(eid, body);
            String token = "dt-" + hash(eid + "|" + body.optString("correlation_id") + "|" + body.optInt("reason"));
            return new LocalServer.Response(200, new JSONObject().put("device_token", token).toString());
        }));
    }

    private interface JsonAnswer {
        LocalServer.Response answer() throws JSONException;
    }

    private static LocalServer.Response json(JsonAnswer answer) {
        try {
            return answer.answer();
        } catch (JSONException e) {
            return new LocalServer.Response(400, "{\"error\":\"bad json\"}");
        }
    }

    private static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest)).substring(0, 24);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
