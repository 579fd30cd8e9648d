/*
 * Parses the security_update node of a platform state JSON into an immutable description of a
 * downloadable bundle and decides whether this client may fetch it. A missing node or any invalid
 * field yields a disabled instance with empty strings and zero numbers. Callers therefore only
 * need skipReason.
 */
package com.tapsdk.tapad.internal.ionia;

import android.text.TextUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

final class IoniaSecurityUpdate {

    /**
     * Same 16 MiB cap as the byte limit the store's read method accepts.
     */
    private static final long MAX_BYTES = 16L * 1024 * 1024;

    final boolean enabled;
    final String url;
    final String sha256;
    final long sizeBytes;
    final long bundleVersionCode;
    final int minSdkVersionCode;
    final int maxSdkVersionCode;

    private IoniaSecurityUpdate(boolean enabled, String url, String sha256, long sizeBytes,
                                long bundleVersionCode, int minSdkVersionCode, int maxSdkVersionCode) {
        this.enabled = enabled;
        this.url = url;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.bundleVersionCode = bundleVersionCode;
        this.minSdkVersionCode = minSdkVersionCode;
        this.maxSdkVersionCode = maxSdkVersionCode;
    }

    /** Parses the {@code security_update} node of a platform state payload. */
    public static IoniaSecurityUpdate fromPlatformState(JSONObject payload) {
        if (payload == null) return disabled();
        JSONObject node = payload.optJSONObject("security_update");
        if (node == null) return disabled();

        boolean enabled = node.optBoolean("enabled", false);
        String url = node.optString("url", "").trim();
        // Lowercased so that upper-case hex in the payload still matches HEX64.
        String sha256 = node.optString("sha256", "").trim().toLowerCase();
        long sizeBytes = node.optLong("size_bytes", 0);
        long bundleVersionCode = node.optLong("bundle_version_code", 0);
        int minSdk = node.optInt("min_sdk_version_code", 0);
        int maxSdk = node.optInt("max_sdk_version_code", 0);

        // Every check must pass. For example, min 5 with max 3, or a size of 0, disables the whole
        // update rather than just one field.
        if (!enabled
                || !isHttpsUrl(url)
                || !HEX64.matcher(sha256).matches()
                || sizeBytes <= 0 || sizeBytes > MAX_BYTES
                || bundleVersionCode <= 0
                || minSdk <= 0 || maxSdk <= 0 || minSdk > maxSdk) {
            return disabled();
        }
        return new IoniaSecurityUpdate(true, url, sha256, sizeBytes,
                bundleVersionCode, minSdk, maxSdk);
    }

    private static boolean isHttpsUrl(String value) {
        return !TextUtils.isEmpty(value)
                && value.length() <= 2048
                // Requires a dot somewhere after the scheme.
                && value.startsWith("https://")
                && value.indexOf('.') > "https://".length();
    }

    /** Returns a skip reason, or {@code null} when this client may download. */
    public String skipReason() {
        // Delegates using a fixed SDK version code built into this client.
        return skipReason(50300004);
    }

    public String skipReason(int sdkVersionCode) {
        if (!enabled) return "disabled";
        // Both bounds are inclusive: min 100 and max 200 accept 100 and 200 but reject 201.
        if (sdkVersionCode < minSdkVersionCode || sdkVersionCode > maxSdkVersionCode) {
            return "sdk_out_of_range";
        }
        return null;
    }

    public static IoniaSecurityUpdate disabled() {
        return new IoniaSecurityUpdate(false, "", "", 0, 0, 0, 0);
    }

    /**
     * matches() requires the whole string, so exactly 64 lower-case hex characters and nothing
     * else.
     */
    private static final Pattern HEX64 = Pattern.compile("[0-9a-f]{64}");
}
