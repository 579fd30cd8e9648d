package com.tapsdk.tapad.lib_bdadapter.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/** Bidding results in the shape the Baidu SDK takes them. */
public final class Utils {
    private Utils() {
    }

    /** For a lost bid: the winning price, why this ad lost, and who won. */
    public static Map<String, Object> getWinInfo(long winPrice, String reason, String winner) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("ecpm", winPrice);
        info.put("reason", reason == null ? "" : reason);
        info.put("adn", winner == null ? "" : winner);
        return info;
    }

    /** For a won bid: this ad's price and the second price. */
    public static Map<String, Object> getSecondInfo(long winPrice, long secondPrice) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("ecpm", winPrice);
        info.put("second_ecpm", secondPrice);
        return info;
    }
}
