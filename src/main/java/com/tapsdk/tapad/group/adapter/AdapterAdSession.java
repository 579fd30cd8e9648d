package com.tapsdk.tapad.group.adapter;

import java.util.Map;

/** One loaded ad of a network, as the mediation sees it. */
public interface AdapterAdSession {
    void setEventSink(AdapterAdEventSink sink);

    Map<String, Object> getMetadata();

    long getPrice();

    void sendWin(long price, long secondPrice, String winner);

    void sendLoss(long price, String reason, String winner);

    boolean isValid();

    void destroy();
}
