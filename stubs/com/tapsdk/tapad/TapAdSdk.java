// Stand-in for the direct ADN SDK's entry point (com.tapsdk.tapad.TapAdSdk): init is accepted once
// through the SDK's admission gate when the media id and key are usable; global settings are kept.
package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.AdnInitializationBridge;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TapAdSdk {
    public static volatile TapAdConfig config;
    public static final Map<String, String> globalSettings = new ConcurrentHashMap<>();

    private TapAdSdk() {
    }

    public static void init(Context context, TapAdConfig adConfig) {
        AdnInitializationBridge.runOnce(() -> {
            if (context == null || adConfig == null || adConfig.mediaId <= 0
                    || adConfig.mediaKey == null || adConfig.mediaKey.isEmpty()) {
                return false;
            }
            config = adConfig;
            return true;
        });
    }

    public static void putMediaGlobalSettings(String key, String value) {
        globalSettings.put(key, value);
    }
}
