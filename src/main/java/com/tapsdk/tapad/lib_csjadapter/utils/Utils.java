package com.tapsdk.tapad.lib_csjadapter.utils;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;

public final class Utils {
    private Utils() {
    }

    /** The CSJ app id the CSJ SDK last started with in this app, or "" when it never started. */
    public static String getAppId() {
        Context context = AppContextHolder.get();
        if (context == null) {
            return "";
        }
        return context.getSharedPreferences("tt_sdk_settings", Context.MODE_PRIVATE).getString("app_id", "");
    }
}
