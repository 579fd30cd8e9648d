/*
 * Public native feed ad that wraps one MediationNativeFeedSession. The asset getters read straight
 * from the underlying network session. Validity, binding, download decisions, destruction and bid
 * results go through the wrapper. Binding depends on a successful claimProviderRender, so the
 * listener and views are set up only when the claim succeeds. isValid asks the same bridge with
 * the same code 5 through isReady.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.List;
import java.util.Map;

/** Public native feed wrapper: the host lays out its assets and registers its views. */
@KeepForSdk
public class DirichletNativeFeedAd {
    @KeepForSdk
    public interface NativeFeedAdInteractionListener {
        void onAdShow();

        void onAdClick(View view);
    }

    private final MediationNativeFeedSession ad;

    /**
     * Package-private; MediationAdFactory.nativeFeed builds it. setOuterAd links the session back
     * to this wrapper.
     */
    DirichletNativeFeedAd(MediationNativeFeedSession ad) {
        this.ad = ad;
        ad.setOuterAd(this);
    }

    /**
     * Not cached: each getter calls getSession again, so getters always follow whatever session
     * the candidate holds at that moment.
     */
    private AdapterNativeFeedSession session() {
        return ad.getSession();
    }

    public String getTitle() {
        return session().getTitle();
    }

    public String getDescription() {
        return session().getDescription();
    }

    public String getIconUrl() {
        return session().getIconUrl();
    }

    public List<AdapterNativeImage> getImages() {
        return session().getImages();
    }

    public View getMediaView() {
        return session().getMediaView();
    }

    public boolean isValid() {
        return MediationShowAdmissionBridge.isReady(ad, 5, ad.isValid());
    }

    /** Binds the host's container and views; shows only when the show admission grants it. */
    public void registerViewForInteraction(Activity activity, DirichletAdNativeContainer container,
            List<View> clickViews, List<View> creativeViews, NativeFeedAdInteractionListener listener) {
        // When the claim is refused the call returns silently. No listener is stored and the
        // network never binds, so the host gets no show or click callbacks.
        if (!MediationShowAdmissionBridge.claimProviderRender(ad, 5, ad.isValid())) {
            return;
        }
        ad.setInteractionListener(listener);
        ad.bind(activity, container, clickViews, creativeViews);
    }

    public void cancelDownload() {
        ad.cancelDownload();
    }

    public void confirmDownload() {
        ad.confirmDownload();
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
