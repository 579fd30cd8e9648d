// Stand-in for the Baidu SDK's privacy switches (com.baidu.mobads.sdk.api.MobadsPermissionSettings).
package com.baidu.mobads.sdk.api;

public final class MobadsPermissionSettings {
    public static volatile boolean readDeviceId;
    public static volatile boolean location;
    public static volatile boolean storage;
    public static volatile boolean appList;

    private MobadsPermissionSettings() {
    }

    /**
     * These setters only store the flag in a public field, while the Baidu SDK uses such switches
     * to limit what it collects.
     */
    public static void setPermissionReadDeviceID(boolean allowed) {
        readDeviceId = allowed;
    }

    public static void setPermissionLocation(boolean allowed) {
        location = allowed;
    }

    public static void setPermissionStorage(boolean allowed) {
        storage = allowed;
    }

    public static void setPermissionAppList(boolean allowed) {
        appList = allowed;
    }
}
