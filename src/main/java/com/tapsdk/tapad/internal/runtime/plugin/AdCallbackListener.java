package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * Receives the core's callbacks for one ad (show, click, close, errors, provider events).
 */
public interface AdCallbackListener {
    void onCallback(String event, String payloadJson);
}
