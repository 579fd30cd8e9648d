package com.tapsdk.tapad.lib_bdadapter.utils;

import java.util.LinkedHashMap;

/** The bidding notices Baidu's biddingSuccess and biddingFail take. */
public final class Utils {
    private Utils() {
    }

    public static LinkedHashMap<String, Object> getWinInfo(long price, String reason, String winner) {
        LinkedHashMap<String, Object> info = new LinkedHashMap<>();
        info.put("ecpm", price);
        info.put("reason", reason);
        info.put("adn", winner);
        return info;
    }

    public static LinkedHashMap<String, Object> getSecondInfo(long winPrice, long secondPrice) {
        LinkedHashMap<String, Object> info = new LinkedHashMap<>();
        info.put("ecpm", winPrice);
        info.put("second_ecpm", secondPrice);
        return info;
    }
}
