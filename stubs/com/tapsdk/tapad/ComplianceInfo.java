// Stand-in for the direct ADN SDK's app compliance info (com.tapsdk.tapad.ComplianceInfo).
package com.tapsdk.tapad;

public class ComplianceInfo {
    private final String appName;

    public ComplianceInfo(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Fixed in this stub; the SDK reports the advertised app's version.
     */
    public String getAppVersion() {
        return "1.0";
    }

    public String getDeveloperName() {
        return appName + " developer";
    }

    public String getPrivacyUrl() {
        return "";
    }

    public String getFunctionDescUrl() {
        return "";
    }

    public String getPermissionUrl() {
        return "";
    }

    public String getAdLogIconUrl() {
        return "";
    }
}
