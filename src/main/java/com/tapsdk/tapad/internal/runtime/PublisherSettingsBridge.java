package com.tapsdk.tapad.internal.runtime;

/** Publisher settings kept by the shared native Core, which validates each one. */
public final class PublisherSettingsBridge {
    private PublisherSettingsBridge() {
    }

    /** False when the Core rejects the setting or is unavailable. */
    public static boolean put(String key, String value) {
        if (key == null || value == null) {
            return false;
        }
        return MediationRuntimeCoreBridge.call("put_publisher_setting",
                MediationRuntimeCoreBridge.json("key", key, "value", value)).isSuccess();
    }
}
