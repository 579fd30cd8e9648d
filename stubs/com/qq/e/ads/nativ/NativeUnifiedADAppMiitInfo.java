// Stand-in for the GDT SDK's app compliance info (com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo).
package com.qq.e.ads.nativ;

/**
 * Every value but the app name is fixed in this stub, where the GDT SDK returns the advertised
 * app's real details.
 */
public class NativeUnifiedADAppMiitInfo {
    private final String appName;

    public NativeUnifiedADAppMiitInfo(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return "1.0";
    }

    public String getAuthorName() {
        return appName + " developer";
    }

    public String getPrivacyAgreement() {
        return "";
    }

    public String getDescriptionUrl() {
        return "";
    }

    public String getPermissionsUrl() {
        return "";
    }

    public long getPackageSizeBytes() {
        return 12L << 20;
    }
}
