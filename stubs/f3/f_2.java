// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): app compliance info of a download ad.
package f3;

public class f_2 {
    private final String appName;

    public f_2(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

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
}
