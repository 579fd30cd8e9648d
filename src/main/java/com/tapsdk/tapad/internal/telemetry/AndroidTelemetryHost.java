package com.tapsdk.tapad.internal.telemetry;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapsdk.tapad.internal.network.utils.SecureConnectionUtil;
import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Android side of the ad telemetry: the mediation facts and envelopes and the core's ADN events go
 * into the native telemetry queue with the current network type; its batches are posted to the ad
 * server's telemetry endpoint, and a snapshot of the queue keeps undelivered events across restarts.
 */
public final class AndroidTelemetryHost {

    /** System property holding the ad server's address; while it is unset, events stay queued. */
    public static final String SERVER_URL_PROPERTY = "tapad.server.url";
    public static final String ENDPOINT_PATH = "/ad/v1/telemetry";
    public static final String ENV = "prod";

    private static final int QUEUE_MAX = 500;
    private static final String CONFIG = "{\"flush_threshold\":20}";
    private static final String FLUSH_REQUEST = "{\"batch_max\":50}";
    private static final long FLUSH_DELAY_MS = 1000L;
    private static final int TIMEOUT_MS = 10_000;
    private static final String PREFS = "tapad_telemetry";
    private static final String KEY_SNAPSHOT = "snapshot";
    private static final String KEY_STATE = "state";

    /** Delivery runs here, one batch at a time; the fields below are used on this thread only. */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tapad-telemetry");
        thread.setDaemon(true);
        return thread;
    });
    private static ScheduledFuture<?> scheduledFlush;
    private static boolean backingOff;
    private static String state = "";
    private static volatile SharedPreferences prefs;

    private AndroidTelemetryHost() {
    }

    /**
     * Configures the bridge and installs the mediation sinks on each init; the last snapshot is
     * restored once per process.
     */
    public static synchronized void start(Context context) {
        AndroidTelemetryNetworkType.getInstance().start(context);
        RustTelemetryBridge.configure(CONFIG);
        if (prefs == null) {
            SharedPreferences stored = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String restoredState = stored.getString(KEY_STATE, "");
            RustTelemetryBridge.restore(stored.getString(KEY_SNAPSHOT, "[]"), restoredState);
            EXECUTOR.execute(() -> state = restoredState);
            prefs = stored;
        }
        CoreMediationTelemetryBridge.installFactSink((factId, fields) ->
                queued(RustTelemetryBridge.trackFact(ENV, factId, props(fields), QUEUE_MAX)));
        CoreMediationTelemetryBridge.installEnvelopeSink(envelope ->
                queued(RustTelemetryBridge.trackRaw(ENV, envelope.toString(), props(new JSONObject()), QUEUE_MAX)));
        CoreMediationTelemetryBridge.install((eventHash, fields) ->
                queued(RustTelemetryBridge.track(ENV, eventHash, props(fields), QUEUE_MAX)));
        EXECUTOR.execute(() -> {
            if (!backingOff) {
                pump(true);
            }
        });
    }

    /** Queues one ADN event ({"event": name, ...fields}) of the core or the Java side. */
    public static boolean trackAdnEvent(JSONObject event) {
        return queued(RustTelemetryBridge.track(ENV, event.optString("event"), props(event), QUEUE_MAX));
    }

    private static String props(Map<String, Object> fields) {
        return props(fields == null ? new JSONObject() : new JSONObject(fields));
    }

    /** A copy of the fields with the current network type. */
    private static String props(JSONObject fields) {
        try {
            return new JSONObject(fields.toString())
                    .put("network_type", AndroidTelemetryNetworkType.getInstance().current()).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static boolean queued(boolean accepted) {
        if (accepted) {
            EXECUTOR.execute(() -> pump(false));
        }
        return accepted;
    }

    /**
     * Delivers what the bridge hands out (all of the queue when forced, else what its threshold
     * calls for), keeps a forced flush scheduled behind new events, and saves the snapshot.
     */
    private static void pump(boolean force) {
        if (force) {
            scheduledFlush = null;
            backingOff = false;
        }
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base != null && !backingOff) {
            String prepare;
            do {
                prepare = force ? RustTelemetryBridge.beginFlush(FLUSH_REQUEST)
                        : RustTelemetryBridge.beginFlushIfNeeded(FLUSH_REQUEST);
            } while (!prepare.isEmpty() && deliver(base + ENDPOINT_PATH, prepare));
        }
        if (!force && scheduledFlush == null) {
            scheduledFlush = EXECUTOR.schedule(() -> pump(true), FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        SharedPreferences stored = prefs;
        if (stored != null) {
            stored.edit().putString(KEY_SNAPSHOT, RustTelemetryBridge.snapshot("{}")).putString(KEY_STATE, state).apply();
        }
    }

    /**
     * Posts one batch and hands the outcome back to the bridge. True when the server took it; a
     * retry that the delivery policy asks for is scheduled after its backoff.
     */
    private static boolean deliver(String url, String prepare) {
        int status;
        int code = 0;
        String body = "";
        HttpURLConnection connection = null;
        try {
            connection = SecureConnectionUtil.openConnection(new URL(url));
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(prepare.getBytes(StandardCharsets.UTF_8));
            }
            code = connection.getResponseCode();
            body = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            status = RustTelemetryBridge.TRANSPORT_RESPONSE;
        } catch (SocketTimeoutException e) {
            status = RustTelemetryBridge.TRANSPORT_TIMEOUT;
        } catch (MalformedURLException | IllegalArgumentException e) {
            status = RustTelemetryBridge.TRANSPORT_MALFORMED_REQUEST;
        } catch (IOException e) {
            status = RustTelemetryBridge.TRANSPORT_NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        state = RustTelemetryBridge.finishDelivery(prepare, status, code, state);
        JSONObject policy;
        try {
            policy = new JSONObject(RustTelemetryBridge.deliveryPolicy(body));
        } catch (Exception e) {
            policy = new JSONObject();
        }
        if (policy.optBoolean("retry", false)) {
            backingOff = true;
            if (scheduledFlush != null) {
                scheduledFlush.cancel(false);
            }
            scheduledFlush = EXECUTOR.schedule(() -> pump(true), policy.optLong("backoff_ms", 0L), TimeUnit.MILLISECONDS);
            return false;
        }
        return status == RustTelemetryBridge.TRANSPORT_RESPONSE && code / 100 == 2;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
