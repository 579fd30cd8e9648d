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

    /** The ad's bidding price, from its media extra info; 0 when it has none. */
    public static long getCSJPrice(b0_2 ad) {
        Map<String, Object> info = ad.getMediaExtraInfo();
        Object price = info == null ? null : info.get("price");
        if (price instanceof Number) {
            return ((Number) price).longValue();
        }
        try {
            return price == null ? 0L : (long) Double.parseDouble(price.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
