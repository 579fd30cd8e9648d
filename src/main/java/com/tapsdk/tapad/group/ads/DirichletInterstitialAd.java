/*
 * Public interstitial wrapper that forwards each call to its MediationInterstitialSession and
 * registers itself as that session's outer ad.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.Map;

@KeepForSdk
public class DirichletInterstitialAd {
    @KeepForSdk
    public interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    private final MediationInterstitialSession ad;

    public DirichletInterstitialAd(MediationInterstitialSession ad) {
        this.ad = ad;
        ad.setOuterAd(this);
    }

    public boolean isValid() {
        // Readiness comes from the show admission bridge, given the fixed value 2 and the
        // session's validity.
        boolean valid = ad.isValid();
        return MediationShowAdmissionBridge.isReady(ad, 2, valid);
    }

    public void destroy() {
        ad.destroy();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void loss(long expectedCpm, String riskWinnerPlacementId, String ritId) {
        ad.loss(expectedCpm, riskWinnerPlacementId, ritId);
    }

    public void setInteractionListener(InterstitialAdInteractionListener interactionListener) {
        ad.setInteractionListener(interactionListener);
    }

    /**
     * Show goes straight to the session, with no admission claim made in this class.
     */
    public void show(Activity activity) {
        ad.show(activity);
    }

    public void win(long expectedCpm) {
        ad.win(expectedCpm);
    }
}
