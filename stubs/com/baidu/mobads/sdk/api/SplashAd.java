// Stand-in for the Baidu SDK's splash ad (com.baidu.mobads.sdk.api.SplashAd): loads unless the network
// has no ad for the place ("<code>:<text>" reason), shows a plain view with a skip child in the container.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

public class SplashAd {
    private final Context context;
    private final String adPlaceId;
    private final SplashInteractionListener listener;
    private boolean ready;
    public Map<String, Object> biddingNotice;

    public SplashAd(Context context, String adPlaceId, RequestParameters params, SplashInteractionListener listener) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    public void load() {
        if (adPlaceId == null || adPlaceId.isEmpty() || RewardVideoAd.unfilled.contains(adPlaceId)) {
            listener.onAdFailed("1040002:no ad for " + adPlaceId);
            return;
        }
        ready = true;
        listener.onADLoaded();
        listener.onAdCacheSuccess();
    }

    public boolean isReady() {
        return ready;
    }

    public void show(ViewGroup container) {
        if (!ready) {
            return;
        }
        ready = false;
        FrameLayout view = new FrameLayout(context);
        view.setOnClickListener(v -> listener.onAdClick());
        View skip = new View(context);
        skip.setTag("skip");
        skip.setOnClickListener(v -> {
            listener.onAdSkip();
            container.removeView(view);
            listener.onAdDismissed();
        });
        view.addView(skip, new FrameLayout.LayoutParams(80, 40));
        container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        listener.onAdPresent();
        listener.onAdExposed();
    }

    public String getECPMLevel() {
        return String.valueOf(100 + Math.abs(adPlaceId.hashCode()) % 900);
    }

    public Object getAdDataForKey(String key) {
        return "request_id".equals(key) ? "bd-" + adPlaceId : null;
    }

    public void biddingSuccess(Map<String, Object> secondInfo, Object listener) {
        biddingNotice = secondInfo;
    }

    public void biddingFail(Map<String, Object> winInfo, Object listener) {
        biddingNotice = winInfo;
    }

    public void destroy() {
        ready = false;
    }
}
