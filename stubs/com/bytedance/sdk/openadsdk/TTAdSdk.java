// Stand-in for the CSJ SDK entry point (com.bytedance.sdk.openadsdk.TTAdSdk, obfuscated names as the
// adapter calls them): c() applies a config, g() starts and answers from that config, h() updates it.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import f3.r_2;
import f3.w_2;

public final class TTAdSdk {
    /** The CSJ SDK version this stand-in reports. */
    public static volatile String sdkVersion = "7.8.1.5";
    public static volatile r_2 config;
    /** Placements (code ids) this stand-in network has no ad for; a test may fill it. */
    public static final java.util.Set<String> unfilled = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** Placements whose video ads come without a media view; a test may fill it. */
    public static final java.util.Set<String> withoutMediaView = java.util.concurrent.ConcurrentHashMap.newKeySet();
    public static volatile Context context;
    private static final w_2 MANAGER = new w_2();

    private TTAdSdk() {
    }

    public interface a_2 {
        void fail(int code, String msg);

        void success();
    }

    public static w_2 a() {
        return MANAGER;
    }

    public static void c(Context ctx, r_2 adConfig) {
        context = ctx.getApplicationContext();
        config = adConfig;
        ctx.getSharedPreferences("tt_sdk_settings", Context.MODE_PRIVATE).edit()
                .putString("app_id", adConfig.appId).apply();
    }

    public static void g(a_2 callback) {
        r_2 current = config;
        if (current == null || current.appId == null || current.appId.isEmpty()) {
            callback.fail(4000, "csj: appId missing");
            return;
        }
        callback.success();
    }

    public static void h(r_2 update) {
        r_2 current = config;
        if (current != null) {
            current.data = update.data;
        }
    }
}
