/*
 * Wraps an adapter express feed session as a mediation candidate. Both render overloads convert a
 * FeedOption into adapter render options and delegate to the session. Each provider callback first
 * runs the base candidate handling and then, if a render listener is set, forwards to it through
 * AdapterAdCandidate.dispatchCallback. On render success, a view with a context is detached from
 * any parent and wrapped in a DirichletAdView before it reaches the listener.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.ads.feed.VideoOption;
import com.tapsdk.tapad.group.views.DirichletAdView;

/**
 * Express feed candidate that converts FeedOption into adapter render options and forwards render callbacks.
 */
final class MediationExpressFeedSession extends AdapterAdCandidate<AdapterExpressFeedSession> {

    /**
     * A null option falls back to match-parent width, wrap-content height and autoplay on. With an
     * option, autoplay is on only when it has no video option or its policy is ALWAYS; any other
     * policy turns it off.
     */
    private static AdapterExpressFeedRenderOptions toAdapterOptions(FeedOption op) {
        int width = op == null ? ViewGroup.LayoutParams.MATCH_PARENT : op.expressWidth;
        int height = op == null ? ViewGroup.LayoutParams.WRAP_CONTENT : op.expressHeight;
        VideoOption videoOption = op == null ? null : op.videoOption;

        return new AdapterExpressFeedRenderOptions(
                width,
                height,
                videoOption == null || videoOption.autoPlayPolicy == VideoOption.AutoPlayPolicy.ALWAYS
        );
    }

    /**
     * Optional. While it is null, the callbacks below only run the base candidate handling.
     */
    private DirichletExpressFeedAd.ExpressRenderListener renderListener;

    public MediationExpressFeedSession(AdapterExpressFeedSession ad) {
        super(ad);
    }

    public void setExpressRenderListener(DirichletExpressFeedAd.ExpressRenderListener listener) {
        this.renderListener = listener;
    }

    public void render(FeedOption op) {
        AdapterExpressFeedSession session = getSession();
        session.render(toAdapterOptions(op));
    }

    /**
     * Same conversion as render(FeedOption), with the activity passed through to the adapter
     * session.
     */
    public void render(Activity ac, FeedOption op) {
        AdapterExpressFeedSession session = getSession();
        session.render(ac, toAdapterOptions(op));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() ->
                    renderListener.onAdClicked(view)
            );
        }
    }

    @Override
    public void onClose() {
        // The listener's onAdClosed always receives null rather than a view.
        super.onClose();
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() ->
                    renderListener.onAdClosed(null)
            );
        }
    }

    @Override
    public void onRenderFailure(View view, int code, String errMsg) {
        // getOuterAd must return a DirichletExpressFeedAd, or the cast in the callback throws. The
        // listener gets the fixed code 200010 and a message that joins getAdnTrackId, the provider
        // code and the provider message with commas. For example, "t1", 3 and "timeout" give
        // "t1,3,timeout".
        super.onRenderFailure(view, code, errMsg);
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() ->
                    renderListener.onRenderFail(
                            view,
                            (DirichletExpressFeedAd) getOuterAd(),
                            200010,
                            getAdnTrackId() + "," + code + "," + errMsg
                    )
            );
        }
    }

    @Override
    public void onRenderSuccess(View view, float width, float height) {
        super.onRenderSuccess(view, width, height);
        if (renderListener != null) {
            // Wrap the provider view in a DirichletAdView when it has a context
            AdapterAdCandidate.dispatchCallback(() -> {
                        // A null view, or one without a context, is passed through unwrapped.
                        if (view == null || view.getContext() == null) {
                            renderListener.onRenderSuccess(view);
                        } else {
                            // A view can have only one parent, so it is removed from its current
                            // parent before being handed to the wrapper.
                            if (view.getParent() instanceof ViewGroup) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }

                            DirichletAdView dirichletAdView = new DirichletAdView(view.getContext());
                            dirichletAdView.setAdContent(
                                    view, "express_feed",
                                    androidNetworkType()
                            );
                            renderListener.onRenderSuccess(dirichletAdView);
                        }
                    }
            );
        }
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        if (renderListener != null) {
            AdapterAdCandidate.dispatchCallback(() -> renderListener.onAdShow(view));
        }
    }
}
