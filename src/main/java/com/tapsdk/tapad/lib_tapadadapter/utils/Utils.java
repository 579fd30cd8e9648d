/*
 * Builds the two maps passed to the network for bidding results; each call returns a new mutable
 * HashMap with the prices boxed as Long.
 */
package com.tapsdk.tapad.lib_tapadadapter.utils;

import java.util.HashMap;
import java.util.Map;

/** Bidding notices in the form the network's win and loss notifications take. */
public final class Utils {
    private Utils() {
    }

    public static Map<String, Object> getWinMap(long winPrice, long secondPrice) {
        Map<String, Object> map = new HashMap<>();
        map.put("expectCostPrice", winPrice);
        map.put("highestLossPrice", secondPrice);
        return map;
    }

    public static Map<String, Object> getLossMap(long price, String reason, String winnerAdnId) {
        Map<String, Object> map = new HashMap<>();
        // In the loss map the single price goes under the key winPrice, next to the reason and the
        // winner's id.
        map.put("winPrice", price);
        map.put("lossReason", reason);
        map.put("adnId", winnerAdnId);
        return map;
    }
}
