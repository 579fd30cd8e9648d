/*
 * Banner candidate lifecycle. show claims the fullscreen admission, remembers the Activity and
 * asks the network to render at the requested dp size converted to pixels. The render callback
 * keeps the view and attaches it to that Activity, and onClose detaches it. Show, click and close
 * events run the base candidate handling first and then reach the host listener through
 * dispatchCallback.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;

/**
 * Banner candidate: a template ad rendered at the requested size and attached to the bottom of
 * the Activity's content.
 */
final class MediationBannerSession extends AdapterAdCandidate<AdapterExpressFeedSession> {
    private volatile DirichletBannerAd.BannerInteractionListener listener;
    private volatile View bannerView;
    /**
     * Set by show before render is requested, so that onRenderSuccess can find the Activity that
     * asked for this banner.
     */
    private Activity activity;

    MediationBannerSession(AdapterExpressFeedSession session) {
        super(session);
    }

    View getBannerView() {
        return bannerView;
    }

    void setBannerInteractionListener(DirichletBannerAd.BannerInteractionListener l) {
        listener = l;
    }

    void show(Activity activity, int expectedWidth, int expectedHeight) {
        if (!MediationShowAdmissionBridge.claimFullscreen(this, 4, activity, isValid())) {
            return;
        }
        this.activity = activity;
        getSession().render(activity, new AdapterExpressFeedRenderOptions(
                AdapterViewSupport.dpToPx(activity, expectedWidth),
                AdapterViewSupport.dpToPx(activity, expectedHeight), true));
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        super.onRenderSuccess(view, width, height);
        bannerView = view;
        // Copied into a local so the deferred attach uses the Activity known at this moment, even
        // if show runs again before the task executes.
        Activity host = activity;
        dispatchCallback(() -> AdapterViewSupport.attachBanner(host, view, 1, 0));
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        DirichletBannerAd.BannerInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletBannerAd.BannerInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdClick);
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        // The view is taken and the field cleared first. Removal from the parent then runs as a
        // dispatched task. It is skipped when no view was ever rendered or the view has no
        // ViewGroup parent.
        View view = bannerView;
        bannerView = null;
        dispatchCallback(() -> {
            if (view != null && view.getParent() instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) view.getParent()).removeView(view);
            }
        });
        DirichletBannerAd.BannerInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdClose);
        }
    }
}
