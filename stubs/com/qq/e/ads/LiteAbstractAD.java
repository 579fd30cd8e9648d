// Stand-in for the GDT SDK's ad base (com.qq.e.ads.LiteAbstractAD): price, validity and bidding results.
package com.qq.e.ads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class LiteAbstractAD {
    protected final String posId;
    private final String requestId = UUID.randomUUID().toString();
    protected boolean valid = true;
    public Map<String, Object> biddingResult;

    protected LiteAbstractAD(String posId) {
        this.posId = posId;
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("request_id", requestId);
        info.put("price", getECPM());
        return info;
    }

    public int getECPM() {
        return 100 + Math.abs(posId.hashCode()) % 900;
    }

    public boolean isValid() {
        return valid;
    }

    public void sendWinNotification(Map<String, Object> info) {
        biddingResult = info;
    }

    public void sendLossNotification(Map<String, Object> info) {
        biddingResult = info;
    }
}
