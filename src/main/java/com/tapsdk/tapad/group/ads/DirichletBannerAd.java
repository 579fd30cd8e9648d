/*
 * Public banner wrapper that forwards each call to its MediationBannerSession and registers itself
 * as that session's outer ad. Validity is decided by the show admission bridge, which receives the
 * session's own result.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.Map;

@KeepForSdk
public class DirichletBannerAd {
    @KeepForSdk
    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdClose();
    }

    private final MediationBannerSession ad;

    public DirichletBannerAd(MediationBannerSession ad) {
        this.ad = ad;
        ad.setOuterAd(this);
    }

    public boolean isValid() {
        // The bridge call gets the fixed value 4 together with the session's validity.
        boolean valid = ad.isValid();
        return MediationShowAdmissionBridge.isReady(ad, 4, valid);
    }

    public void destroy() {
        ad.destroy();
    }

    public View getBannerView() {
        return ad.getBannerView();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    public void loss(long expectedCpm, String riskWinnerPlacementId, String ritId) {
        ad.loss(expectedCpm, riskWinnerPlacementId, ritId);
    }

    public void setBannerInteractionListener(BannerInteractionListener interactionListener) {
        ad.setBannerInteractionListener(interactionListener);
    }

    /**
     * The show request goes straight to the session, with no admission claim made in this class.
     */
    public void show(Activity activity, int expectedGdtWidth, int expectedGdtHeight) {
        ad.show(activity, expectedGdtWidth, expectedGdtHeight);
    }

    public void win(long expectedCpm) {
        ad.win(expectedCpm);
    }
}
