/*
 * Holds events in pending until onOriginReady, then flushes them in arrival order and sends later
 * events straight through. initialize resets the ready flag, so events after a reinitialize are
 * held again until the next onOriginReady.
 */
package com.tapsdk.tapad.internal.observability;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.CoreMediationTelemetryBridge;
import com.tapsdk.tapad.internal.telemetry.AndroidTelemetryHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mediation telemetry: events carry the media id and go to the Core's fact sink; those reported
 * before the origin is ready are held and sent once it is.
 */
public final class MediationTelemetryHost {
    private static volatile long mediaId;
    /**
     * Guarded by the class lock, as are the contents of pending.
     */
    private static boolean ready;
    private static final List<Object[]> pending = new ArrayList<>();

    private MediationTelemetryHost() {
    }

    public static synchronized void initialize(Context context, long id) {
        mediaId = id;
        ready = false;
        AndroidTelemetryHost.start(context);
    }

    public static void onOriginReady() {
        List<Object[]> held;
        synchronized (MediationTelemetryHost.class) {
            ready = true;
            held = new ArrayList<>(pending);
            pending.clear();
        }
        for (Object[] event : held) {
            send((Integer) event[0], castMap(event[1]));
        }
    }

    public static void report(int eventId, Map<String, Object> properties) {
        Map<String, Object> fields = new LinkedHashMap<>(properties);
        // The media id is stamped at report time, so held events carry the id that was current
        // when they were reported, not when they are flushed.
        fields.put("media_id", mediaId);
        synchronized (MediationTelemetryHost.class) {
            if (!ready) {
                pending.add(new Object[]{eventId, fields});
                return;
            }
        }
        send(eventId, fields);
    }

    private static void send(int eventId, Map<String, Object> fields) {
        CoreMediationTelemetryBridge.reportFact(eventId, fields);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }
}
