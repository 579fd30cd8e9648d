/*
 * Public splash ad that wraps one MediationSplashSession. It checks readiness through the show
 * admission bridge with code 3. It shows only after a successful claimProviderRender. Listener,
 * destruction and bidding calls are left to the session.
 */
package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.Map;

/** Public splash wrapper. The constructor registers it as the session's outer ad. */
@KeepForSdk
public class DirichletSplashAd {
    @KeepForSdk
    public interface SplashInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdSkip();

        void onAdTimeOver();
    }

    private final MediationSplashSession ad;

    DirichletSplashAd(MediationSplashSession ad) {
        this.ad = ad;
        ad.setOuterAd(this);
    }

    public boolean isValid() {
        return MediationShowAdmissionBridge.isReady(ad, 3, ad.isValid());
    }

    /** Shows only when the show admission grants it. */
    public void show(ViewGroup container) {
        // The null check comes first, so claimProviderRender is never called for a missing
        // container. innerShow then takes the hosted or native path according to the session's
        // subclass.
        if (container != null && MediationShowAdmissionBridge.claimProviderRender(ad, 3, ad.isValid())) {
            ad.innerShow(container);
        }
    }

    public void setSplashInteractionListener(SplashInteractionListener listener) {
        ad.setSplashInteractionListener(listener);
    }

    public void destroy() {
        ad.destroy();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void win(long expectedCpm) {
        ad.win(expectedCpm);
    }

    public void loss(long expectedCpm, String riskWinnerPlacementId, String ritId) {
        ad.loss(expectedCpm, riskWinnerPlacementId, ritId);
    }
}
