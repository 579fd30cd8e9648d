/*
 * Parses the Ionia JSON node into immutable settings and serializes them for the module.
 * fromPlatformState builds a config with empty device ids, and withDeviceIds copies it from the
 * kept node with one request's ids filled in. Those copies feed toInitBytes, toEnrichInput and
 * toResolveJson. collectionMask separately trims a signal mask by runtime state and privacy
 * consent.
 */
package com.tapsdk.tapad.internal.ionia;

import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ionia settings from the platform state's Ionia node, plus the device ids of one request.
 * A missing or bad node gives a disabled config.
 */
public final class IoniaIdentityConfig {

    static final String DEFAULT_MODULE_NAME = "ionia";
    static final String DEFAULT_ASSET_PATH = "dirichlet/security/ionia_v1.wasm";

    /**
     * Bits of the signal mask that collectionMask may clear.
     */
    private static final long SIGNAL_INSTALLED_APPS = 0x200000L;
    private static final long SIGNAL_BEHAVIOR_TIMING = 0x40000L;
    private static final long SIGNAL_BEHAVIOR_MICRO_TIMING = 0x80000L;

    final boolean enabled;
    final boolean enrichEnabled;
    final boolean resolveEnabled;
    final boolean providerSensorWindowEnabled;
    final boolean providerClickMarkerEnabled;
    final boolean providerTouchEnabled;
    final long signalMask;
    final long timeSeconds;
    final String baseUrl;
    final String enrichPath;
    final String resolvePath;
    final String moduleName;
    final String assetPath;
    final String mediaId;
    final String oaid;
    final String oaidStatus;
    final String installId;
    final String adnId;
    private final JSONObject node;

    private IoniaIdentityConfig(JSONObject node, long timeSeconds, String oaid, String oaidStatus,
                                String installId, String adnId) {
        // A null node is read as an empty object, so every field takes its default while the
        // original null is kept in node.
        JSONObject n = node == null ? new JSONObject() : node;
        this.baseUrl = n.optString("base_url", "");
        // Enabled needs a real node, a true enabled flag and a non-empty base_url;
        // {"enabled":true} without base_url stays disabled.
        this.enabled = node != null && n.optBoolean("enabled", false) && !baseUrl.isEmpty();
        // Unlike the provider switches, enrich and resolve default to on when their keys are
        // missing.
        this.enrichEnabled = n.optBoolean("enrich_enabled", true);
        this.resolveEnabled = n.optBoolean("resolve_enabled", true);
        this.providerSensorWindowEnabled = n.optBoolean("provider_sensor_window_enabled", false);
        this.providerClickMarkerEnabled = n.optBoolean("provider_click_marker_enabled", false);
        this.providerTouchEnabled = n.optBoolean("provider_touch_enabled", false);
        this.signalMask = n.optLong("signal_mask", 0L);
        this.timeSeconds = timeSeconds;
        this.enrichPath = n.optString("enrich_path", "");
        this.resolvePath = n.optString("resolve_path", "");
        this.moduleName = n.optString("module_name", DEFAULT_MODULE_NAME);
        this.assetPath = n.optString("asset_path", DEFAULT_ASSET_PATH);
        this.mediaId = n.optString("media_id", "");
        this.oaid = oaid;
        this.oaidStatus = oaidStatus;
        this.installId = installId;
        this.adnId = adnId;
        this.node = node;
    }

    public static IoniaIdentityConfig fromPlatformState(long timeSeconds, JSONObject ioniaState) {
        // Device ids start empty; withDeviceIds fills them per request.
        return new IoniaIdentityConfig(ioniaState, timeSeconds, "", "", "", "");
    }

    /**
     * The mask the module may collect now: behaviour timing needs the runtime to be active, sensor
     * timing and the app list need the privacy policy's consent.
     */
    static long collectionMask(long signalMask, boolean runtimeActive) {
        long mask = signalMask;
        // Example: mask 0x2C0000 with the runtime inactive loses 0x40000 and 0x80000, leaving
        // 0x200000; the sensor check below clears only 0x40000, so micro timing survives a missing
        // sensor consent.
        if (!runtimeActive) mask &= ~(SIGNAL_BEHAVIOR_TIMING | SIGNAL_BEHAVIOR_MICRO_TIMING);
        if (!AndroidPrivacyPolicy.allowsSensor()) mask &= ~SIGNAL_BEHAVIOR_TIMING;
        if (!AndroidPrivacyPolicy.allowsInstalledApps()) mask &= ~SIGNAL_INSTALLED_APPS;
        return mask;
    }

    IoniaIdentityConfig withDeviceIds(String oaid, String oaidStatus, String installId, String adnId) {
        // Null ids become empty strings, so the writers and the JSON below always receive a value;
        // node is reused rather than reparsed.
        return new IoniaIdentityConfig(node, timeSeconds, nz(oaid), nz(oaidStatus), nz(installId), nz(adnId));
    }

    /** Session init (command 1). */
    byte[] toInitBytes() {
        // Field order is the wire format: command 1, mask, time, then the media, install and adn
        // ids as length-prefixed strings. It writes the configured signalMask, not a result of
        // collectionMask.
        return new Codec.Writer().writeU32(1).writeU64(signalMask).writeU64(timeSeconds)
                .writeStr(mediaId).writeStr(installId).writeStr(adnId).finish();
    }

    String toResolveJson() {
        try {
            return new JSONObject().put("oaid", oaid).put("oaid_status", oaidStatus)
                    .put("install_id", installId).put("adn_id", adnId).put("media_id", mediaId).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Enrich input (command 17); reason 1 is cold start, 2 get_ads; attempts count from 1. */
    byte[] toEnrichInput(int reason, int attempt, long elapsedRealtimeMs, byte[] extraData,
                         String correlationId, long wallTimeMs, String adId) {
        // A leading u32 1 comes first, then reason and attempt as u32 and the two times as u64.
        // Correlation id, ad id and the four device ids follow as strings, and extraData comes
        // last as a length-prefixed block that is empty when null.
        return new Codec.Writer().writeU32(1).writeU32(reason).writeU32(attempt)
                .writeU64(elapsedRealtimeMs).writeU64(wallTimeMs)
                .writeStr(correlationId).writeStr(adId)
                .writeStr(oaid).writeStr(oaidStatus).writeStr(installId).writeStr(adnId)
                .writeBytes(extraData).finish();
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
