/*
 * Public express feed wrapper over a MediationExpressFeedSession, and it registers itself with
 * that session as the outer ad. Both render paths first claim the show admission bridge and render
 * only if the claim succeeds. A refused claim returns without rendering.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.Map;

@KeepForSdk
public class DirichletExpressFeedAd {
    @KeepForSdk
    public interface ExpressRenderListener {
        void onRenderSuccess(View view);

        void onRenderFail(View view, DirichletExpressFeedAd dirichletAd, int errorCode, String errorMessage);

        void onAdClicked(View view);

        void onAdShow(View view);

        void onAdClosed(View view);
    }

    private final MediationExpressFeedSession ad;

    public DirichletExpressFeedAd(MediationExpressFeedSession ad) {
        this.ad = ad;
        ad.setOuterAd(this);
    }

    public boolean isValid() {
        boolean valid = ad.isValid();
        // All three admission calls in this class pass the same value 6, so they stay consistent
        // with each other.
        return MediationShowAdmissionBridge.isReady(ad, 6, valid);
    }

    public void render(FeedOption feedOption) {
        // Held as an AdapterAdCandidate to hand to the bridge; the session's own render is still
        // called through the typed field.
        AdapterAdCandidate ad = this.ad;
        if (!MediationShowAdmissionBridge.claimProviderRender(
                ad, 6, ad.isValid())) {
            return;
        }
        this.ad.render(feedOption);
    }

    public void render(Activity activity, FeedOption feedOption) {
        AdapterAdCandidate ad = this.ad;
        // The activity variant makes a fullscreen claim instead of a provider render claim.
        if (!MediationShowAdmissionBridge.claimFullscreen(
                ad, 6, activity, ad.isValid())) {
            return;
        }
        this.ad.render(activity, feedOption);
    }

    public void destroy() {
        ad.destroy();
    }

    public Map<String, Object> getDirichletExtraInfo() {
        return ad.getDirichletExtraInfo();
    }

    /**
     * Because the session is an AdapterAdCandidate, this reaches DirichletAd.loss, which swallows
     * exceptions thrown by the effect.
     */
    public void loss(long expectedCpm, String riskWinnerPlacementId, String ritId) {
        ad.loss(expectedCpm, riskWinnerPlacementId, ritId);
    }

    public void setExpressRenderListener(ExpressRenderListener expressRenderListener) {
        ad.setExpressRenderListener(expressRenderListener);
    }

    public void win(long expectedCpm) {
        ad.win(expectedCpm);
    }
}
