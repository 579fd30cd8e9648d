/*
 * Public reward video ad that delegates every call to one MediationRewardSession. isValid asks the
 * show admission bridge with code 1 and the session's own validity. Showing, listener setup,
 * destruction and bid results pass straight through.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.Map;

/** Public reward video wrapper. The constructor registers it as the session's outer ad. */
@KeepForSdk
public class DirichletRewardVideoAd {
    @KeepForSdk
    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg);
    }

    private final MediationRewardSession ad;

    DirichletRewardVideoAd(MediationRewardSession ad) {
        this.ad = ad;
        ad.setOuterAd(this);
    }

    public boolean isValid() {
        return MediationShowAdmissionBridge.isReady(ad, 1, ad.isValid());
    }

    /**
     * Delegates without an admission check of its own, unlike the splash and native feed wrappers.
     */
    public void showRewardVideoAd(Activity activity) {
        ad.showRewardVideoAd(activity);
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        ad.setRewardAdInteractionListener(listener);
    }

    public void destroy() {
        ad.destroy();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    /**
     * Bid results go to the session unchanged; expectedCpm is passed as given.
     */
    public void win(long expectedCpm) {
        ad.win(expectedCpm);
    }

    public void loss(long expectedCpm, String riskWinnerPlacementId, String ritId) {
        ad.loss(expectedCpm, riskWinnerPlacementId, ritId);
    }
}
