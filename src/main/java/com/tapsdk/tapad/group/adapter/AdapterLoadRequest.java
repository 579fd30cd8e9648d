package com.tapsdk.tapad.group.adapter;

/** What every loader is asked: the network's placement, how many ads, the accepted size. */
public final class AdapterLoadRequest {
    private final String placementId;
    private final int adCount;
    private final int acceptedWidthPx;
    private final int acceptedHeightPx;
    private final boolean preload;

    public AdapterLoadRequest(String placementId, int adCount, int acceptedWidthPx, int acceptedHeightPx,
            boolean preload) {
        this.placementId = placementId;
        this.adCount = adCount;
        this.acceptedWidthPx = acceptedWidthPx;
        this.acceptedHeightPx = acceptedHeightPx;
        this.preload = preload;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getAdCount() {
        return adCount;
    }

    public int getAcceptedWidthPx() {
        return acceptedWidthPx;
    }

    public int getAcceptedHeightPx() {
        return acceptedHeightPx;
    }

    public boolean isPreload() {
        return preload;
    }
}
