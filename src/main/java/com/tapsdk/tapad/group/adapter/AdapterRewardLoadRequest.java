/*
 * Reward load request: the shared AdapterLoadRequest plus reward details and an accepted image
 * size. The constructor turns a null rewardName, rewardExtra or userId into an empty string, so
 * those three getters never return null. The common request itself may still be null.
 */
package com.tapsdk.tapad.group.adapter;

public class AdapterRewardLoadRequest {
    private final AdapterLoadRequest common;
    private final boolean selfRendered;
    private final int rewardAmount;
    private final String rewardName;
    private final String rewardExtra;
    private final String userId;
    /**
     * This image size is separate from the accepted size in the common request, which a reward
     * load also carries.
     */
    private final int acceptedImageWidthPx;
    private final int acceptedImageHeightPx;

    public AdapterRewardLoadRequest(AdapterLoadRequest common, boolean selfRendered, int rewardAmount,
            String rewardName, String rewardExtra, String userId, int acceptedImageWidthPx,
            int acceptedImageHeightPx) {
        this.common = common;
        this.selfRendered = selfRendered;
        // rewardAmount and the image sizes are not checked, so zero or negative values pass
        // through to the loader.
        this.rewardAmount = rewardAmount;
        // Normalizing here means loaders can forward these strings without null checks; for
        // example, a null userId is stored and later returned as an empty string.
        this.rewardName = rewardName == null ? "" : rewardName;
        this.rewardExtra = rewardExtra == null ? "" : rewardExtra;
        this.userId = userId == null ? "" : userId;
        this.acceptedImageWidthPx = acceptedImageWidthPx;
        this.acceptedImageHeightPx = acceptedImageHeightPx;
    }

    public AdapterLoadRequest getCommon() {
        return common;
    }

    public boolean isSelfRendered() {
        return selfRendered;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public String getRewardExtra() {
        return rewardExtra;
    }

    public String getUserId() {
        return userId;
    }

    public int getAcceptedImageWidthPx() {
        return acceptedImageWidthPx;
    }

    public int getAcceptedImageHeightPx() {
        return acceptedImageHeightPx;
    }
}
