// Stand-in for the Baidu SDK's splash ad (com.baidu.mobads.sdk.api.SplashAd): loads for a numeric ad
// place id ("<code>:<text>" reasons otherwise), shows a plain view with a skip child in the container.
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
        long id;
        try {
            id = Long.parseLong(adPlaceId);
        } catch (NumberFormatException e) {
            listener.onAdFailed("1040001:invalid ad place id " + adPlaceId);
            return;
        }
        if (id <= 0) {
            listener.onAdFailed("1040001:invalid ad place id " + adPlaceId);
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
        return String.valueOf(Long.parseLong(adPlaceId) % 1000);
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
