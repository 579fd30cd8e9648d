/*
 * Splash load request: the shared AdapterLoadRequest, a timeout in milliseconds and a doubleWindow
 * flag. All three are stored as given with no range check, so a zero or negative timeout goes
 * straight to the loader.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterSplashLoadRequest {
    private final AdapterLoadRequest common;
    private final long timeoutMillis;
    private final boolean doubleWindow;

    public AdapterSplashLoadRequest(AdapterLoadRequest common, long timeoutMillis, boolean doubleWindow) {
        this.common = common;
        this.timeoutMillis = timeoutMillis;
        this.doubleWindow = doubleWindow;
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean isDoubleWindow() {
        return doubleWindow;
    }
}
