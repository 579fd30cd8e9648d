/*
 * Immutable holder for seven disclosure strings that a download ad carries. Callers read the
 * values through plain getters. Nothing here checks or normalizes the values, so a null passed to
 * the constructor comes back as null from its getter.
 */
package com.tapsdk.tapad.group.adapter;

/** The app facts a download ad must disclose. */
public final class AdapterAppComplianceInfo {
    /**
     * Shared instance with every field set to the empty string, for a session that has no
     * disclosure facts to report. All its fields are final, so one instance can be returned
     * everywhere.
     */
    public static final AdapterAppComplianceInfo EMPTY =
            new AdapterAppComplianceInfo("", "", "", "", "", "", "");

    private final String appName;
    private final String appVersion;
    private final String developerName;
    private final String privacyUrl;
    private final String functionDescUrl;
    private final String permissionUrl;
    private final String adLogoUrl;

    public AdapterAppComplianceInfo(String appName, String appVersion, String developerName,
            String privacyUrl, String functionDescUrl, String permissionUrl, String adLogoUrl) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.developerName = developerName;
        this.privacyUrl = privacyUrl;
        this.functionDescUrl = functionDescUrl;
        this.permissionUrl = permissionUrl;
        this.adLogoUrl = adLogoUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getFunctionDescUrl() {
        return functionDescUrl;
    }

    public String getPermissionUrl() {
        return permissionUrl;
    }

    public String getAdLogoUrl() {
        return adLogoUrl;
    }
}
