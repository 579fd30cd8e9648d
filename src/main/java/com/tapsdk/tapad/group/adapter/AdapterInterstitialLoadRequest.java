/*
 * Interstitial load request that pairs the shared AdapterLoadRequest with one selfRendered flag.
 * Both are stored exactly as given, so a null common request is kept.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterInterstitialLoadRequest {
    private final AdapterLoadRequest common;
    private final boolean selfRendered;

    public AdapterInterstitialLoadRequest(AdapterLoadRequest common, boolean selfRendered) {
        this.common = common;
        this.selfRendered = selfRendered;
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public boolean isSelfRendered() {
        return selfRendered;
    }
}
