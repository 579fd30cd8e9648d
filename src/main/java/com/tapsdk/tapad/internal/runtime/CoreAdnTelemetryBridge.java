package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.observability.AdnTelemetryHost;

import org.json.JSONArray;

/**
 * Core 侧 ADN 遥测入口。
 *
 * <p>把传入的 JSON 数组字符串解析后交给
 * {@link AdnTelemetryHost#deliverCoreEvents(org.json.JSONArray)}；{@code null} 视为空数组。
 * 任何解析或投递异常都直接吞掉并返回 {@code false}。</p>
 */
public final class CoreAdnTelemetryBridge {

    private CoreAdnTelemetryBridge() {
    }

    /**
     * 解析并投递事件，成功时返回投递结果，失败时返回 {@code false}。
     */
    public static boolean reportEvents(String json) {
        try {
            // A null argument is parsed as an empty array, so the host is still called;
            // unparseable text throws and yields false.
            return AdnTelemetryHost.deliverCoreEvents(new JSONArray(json == null ? "[]" : json));
        } catch (Throwable ignore) {
            // 解析或投递失败只返回 false，不向调用方抛出
            return false;
        }
    }
}
