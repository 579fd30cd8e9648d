package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.network.utils.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Core → Java mediation telemetry channel. 事件经已安装的 {@link Sink}、
 * {@link FactSink} 或 {@link EnvelopeSink} 转发;未安装对应 sink 时返回 {@code false}。
 */
public final class CoreMediationTelemetryBridge {

    private CoreMediationTelemetryBridge() {
    }

    public interface Sink {
        void report(String eventHash, Map<String, Object> cipherFields);
    }

    public interface FactSink {
        void report(int factId, Map<String, Object> fields);
    }

    public interface EnvelopeSink {
        boolean report(JSONObject envelope);
    }

    /**
     * Volatile, so a sink installed on one thread is seen by reporting threads; installing null
     * disables that path.
     */
    private static volatile Sink sink;
    private static volatile EnvelopeSink envelopeSink;
    private static volatile FactSink factSink;
    private static final int MAX_ENVELOPE_BYTES = 16 * 1024;

    public static void install(Sink s) {
        sink = s;
    }

    public static void installEnvelopeSink(EnvelopeSink s) {
        envelopeSink = s;
    }

    public static void installFactSink(FactSink s) {
        factSink = s;
    }

    public static boolean hasEnvelopeSink() {
        return envelopeSink != null;
    }

    /**
     * 把事件交给 {@link Sink}。未安装 sink 或 {@code eventHash} 为空时返回 {@code false}。
     * <p>sink 抛出的运行时异常和链接错误均被吞掉并返回 {@code false}。</p>
     */
    public static boolean report(String eventHash, Map<String, Object> cipherFields) {
        // The volatile field is read once, so the null check and the call use the same sink even
        // if install runs concurrently.
        Sink s = sink;
        if (s == null || eventHash == null || eventHash.isEmpty()) return false;
        try {
            s.report(eventHash, cipherFields);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            // 遥测失败只返回 false
            return false;
        }
    }

    public static boolean reportFact(int factId, Map<String, Object> fields) {
        FactSink s = factSink;
        // Only positive fact ids are forwarded; zero or negative ids return false without calling
        // the sink.
        if (s == null || factId <= 0) return false;
        try {
            s.report(factId, fields);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean report(JSONObject envelope) {
        if (envelope == null) return false;
        // An installed envelope sink takes precedence: its boolean result is returned as is, and
        // the Sink path is never tried.
        EnvelopeSink s = envelopeSink;
        if (s != null) {
            try {
                return s.report(envelope);
            } catch (RuntimeException | LinkageError ignored) {
                return false;
            }
        }
        // 无 envelope sink 时退回到按 event_hash + fields 的 Sink 路径
        JSONObject fields = envelope.optJSONObject("fields");
        if (fields == null) return false;
        try {
            // A missing event_hash becomes an empty string, which report(String, Map) rejects with
            // false.
            return report(envelope.optString("event_hash", ""), JsonUtil.toMap(fields));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Parses a UTF-8 JSON event envelope and forwards it to
     * {@link #report(JSONObject)}. Null, empty or oversized input is rejected.
     */
    public static boolean report(byte[] eventJson) {
        // The limit applies to the raw bytes before decoding: 16 * 1024 = 16384 bytes, whatever
        // the character count.
        if (eventJson == null || eventJson.length == 0 || eventJson.length > MAX_ENVELOPE_BYTES) {
            return false;
        }
        try {
            return report(new JSONObject(new String(eventJson, StandardCharsets.UTF_8)));
        } catch (Exception ignored) {
            return false;
        }
    }
}
