/*
 * Immutable bundle of the five values a loader receives. The interstitial, reward and splash
 * requests each wrap one of these as their common part, and the feed loaders take it directly.
 */
package com.tapsdk.tapad.group.adapter;

/** What every load asks of a network: its placement, how many ads, and the size they must fit. */
public class AdapterLoadRequest {
    private final String placementId;
    /**
     * No check keeps adCount or the accepted sizes positive, so zero or negative values reach the
     * loader unchanged.
     */
    private final int adCount;
    private final boolean preload;
    private final int acceptedWidthPx;
    private final int acceptedHeightPx;

    public AdapterLoadRequest(String placementId, int adCount, boolean preload, int acceptedWidthPx,
            int acceptedHeightPx) {
        this.placementId = placementId;
        this.adCount = adCount;
        this.preload = preload;
        this.acceptedWidthPx = acceptedWidthPx;
        this.acceptedHeightPx = acceptedHeightPx;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdCount() {
        return adCount;
    }

    public boolean isPreload() {
        return preload;
    }

    public int getAcceptedWidthPx() {
        return acceptedWidthPx;
    }

    public int getAcceptedHeightPx() {
        return acceptedHeightPx;
    }
}
