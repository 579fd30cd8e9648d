// Stand-in for the open-log (business log) and event-tracking servers: keeps what they receive in memory
// and applies the device/user property operations the way the tracking server does.
package com.taptap.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CoreEndpoints {
    /** Each business log received, as sent. */
    public static final List<JSONObject> openLogs = new CopyOnWriteArrayList<>();
    /** Each tracked event received, as sent. */
    public static final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** Device properties by device id, and user properties by user id, after the operations applied. */
    private static final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> users = new ConcurrentHashMap<>();

    private CoreEndpoints() {
    }

    public static void install(LocalServer server) {
        server.handle("/openlog/v1/business", json(request -> {
            JSONObject log = new JSONObject(request.body);
            if (log.optString("action").isEmpty() || log.optString("project").isEmpty()) {
                return error(400, "invalid_log", "project and action are required");
            }
            openLogs.add(log);
            return ok(new JSONObject().put("count", openLogs.size()));
        }));
        server.handle("/event/v1/track", json(request -> {
            JSONObject event = new JSONObject(request.body);
            String type = event.optString("type");
            if (event.optString("client_id").isEmpty() || event.optString("device_id").isEmpty()) {
                return error(400, "invalid_event", "client_id and device_id are required");
            }
            JSONObject props = event.optJSONObject("properties");
            if (type.equals("track")) {
                if (event.optString("name").isEmpty()) return error(400, "invalid_event", "name is required");
            } else if (type.startsWith("device_")) {
                apply(devices, event.getString("device_id"), type.substring(7), props);
            } else if (type.startsWith("user_")) {
                if (event.optString("user_id").isEmpty()) return error(400, "no_user", "user properties need a user id");
                apply(users, event.getString("user_id"), type.substring(5), props);
            } else {
                return error(400, "invalid_event", "unknown type " + type);
            }
            events.add(event);
            return ok(new JSONObject().put("id", events.size()));
        }));
    }

    private static synchronized void apply(Map<String, JSONObject> store, String id, String op, JSONObject props)
            throws JSONException {
        JSONObject target = store.computeIfAbsent(id, k -> new JSONObject());
        if (props == null) return;
        for (Iterator<String> it = props.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = props.get(key);
            switch (op) {
                case "initialize": if (!target.has(key)) target.put(key, value); break;
                case "update": target.put(key, value); break;
                case "add": target.put(key, target.optDouble(key, 0) + props.getDouble(key)); break;
                default: throw new IllegalArgumentException("unknown operation " + op);
            }
        }
    }

    /** A handler that may throw; malformed JSON is answered with 400. */
    interface JsonHandler {
        LocalServer.Response handle(LocalServer.Request request) throws Exception;
    }

    static LocalServer.Handler json(JsonHandler handler) {
        return request -> {
            try {
                return handler.handle(request);
            } catch (JSONException | IllegalArgumentException e) {
                return error(400, "bad_request", String.valueOf(e.getMessage()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
    }

    static LocalServer.Response ok(JSONObject data) {
        return new LocalServer.Response(200, "{\"success\":true,\"data\":" + data + "}");
    }

    static LocalServer.Response error(int status, String error, String msg) {
        try {
            JSONObject data = new JSONObject().put("code", status).put("error", error).put("msg", msg);
            return new LocalServer.Response(status, new JSONObject().put("success", false).put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
