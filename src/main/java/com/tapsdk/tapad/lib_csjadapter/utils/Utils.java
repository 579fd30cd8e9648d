package com.tapsdk.tapad.lib_csjadapter.utils;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;

import java.util.Map;

import f3.b0_2;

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

    /** The ad's price from its media extra info ("price"), 0 when missing or not a number. */
    public static long getCSJPrice(b0_2 ad) {
        Map<String, Object> info = ad.getMediaExtraInfo();
        Object price = info == null ? null : info.get("price");
        try {
            return price instanceof Number ? ((Number) price).longValue() : Long.parseLong(String.valueOf(price));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
