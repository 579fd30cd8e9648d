// Stand-in for the GDT SDK's ad base class (com.qq.e.ads.LiteAbstractAD): price, extra info, validity
// and the bidding notices.
package com.qq.e.ads;

import java.util.HashMap;
import java.util.Map;

public abstract class LiteAbstractAD {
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

    /** The eCPM the stand-in bids: the last three digits of the position id, or 100. */
    public int getECPM() {
        try {
            return (int) (Long.parseLong(posId) % 1000);
        } catch (NumberFormatException e) {
            return 100;
        }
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
