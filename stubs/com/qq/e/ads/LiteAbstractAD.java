// Stand-in for the GDT SDK's ad base class (com.qq.e.ads.LiteAbstractAD): price, extra info, validity
// and the bidding notices.
package com.qq.e.ads;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LiteAbstractAD {
    /** Position ids this stand-in has no ad for; a test may fill it. */
    public static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    protected final String posId;
    protected boolean valid;
    public Map<String, Object> winNotice;
    public Map<String, Object> lossNotice;

    protected LiteAbstractAD(String posId) {
        this.posId = posId;
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("request_id", "gdt-" + posId);
        info.put("price", getECPM());
        return info;
    }

    /** The eCPM the stand-in bids, made from the position id. */
    public int getECPM() {
        return 100 + Math.abs(posId.hashCode()) % 900;
    }

    public boolean isValid() {
        return valid;
    }

    public void sendWinNotification(Map<String, Object> notice) {
        winNotice = notice;
    }

    public void sendLossNotification(Map<String, Object> notice) {
        lossNotice = notice;
    }
}
