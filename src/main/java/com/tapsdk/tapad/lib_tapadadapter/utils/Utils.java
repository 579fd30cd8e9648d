package com.tapsdk.tapad.lib_tapadadapter.utils;

import java.util.HashMap;
import java.util.Map;

/** Bidding results in the shape the ADN SDK takes them. */
public final class Utils {
    private Utils() {
    }

    public static Map<String, Object> getWinMap(long winPrice, long secondPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("win_price", winPrice);
        map.put("second_price", secondPrice);
        return map;
    }

    public static Map<String, Object> getLossMap(long price, String reason, String winner) {
        Map<String, Object> map = new HashMap<>();
        map.put("win_price", price);
        map.put("loss_reason", reason == null ? "" : reason);
        map.put("win_bidder", winner == null ? "" : winner);
        return map;
    }
}
