// Stand-in for the Baidu SDK's splash ad (com.baidu.mobads.sdk.api.SplashAd): load answers with an ad
// made from the placement and size; show puts it into the container, reports it presented and
// exposed, a tap on it clicks, and it dismisses itself after the request's timeout; destroy takes it
// out early.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.UUID;

public class SplashAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private final RequestParameters params;
    private final SplashInteractionListener listener;
    private final String requestId = UUID.randomUUID().toString();
    public Map<String, Object> biddingResult;
    private View shown;
    private Runnable dismiss;

    public SplashAd(Context context, String placementId, RequestParameters params, SplashInteractionListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.params = params;
        this.listener = listener;
    }

    public void load() {
        MAIN.post(() -> {
            if (placementId == null || placementId.isEmpty() || RewardVideoAd.unfilled.contains(placementId)) {
                listener.onAdFailed("无广告返回，错误码：3030001");
                return;
            }
            listener.onADLoaded();
            listener.onAdCacheSuccess();
        });
    }

    public void show(ViewGroup container) {
        View view = new View(context);
        shown = view;
        view.setBackgroundColor(Color.rgb(40, 90, 200));
        view.setOnClickListener(v -> listener.onAdClick());
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdPresent();
        listener.onAdExposed();
        long duration = 5000L;
        try {
            duration = Long.parseLong(params.extras.getOrDefault("timeout", "5000"));
        } catch (NumberFormatException ignored) {
            // the default stays
        }
        dismiss = () -> {
            container.removeView(view);
            listener.onAdDismissed();
        };
        MAIN.postDelayed(dismiss, duration);
    }

    /** Takes a shown ad out of its container without a dismissal. */
    public void destroy() {
        if (dismiss != null) {
            MAIN.removeCallbacks(dismiss);
        }
        if (shown != null && shown.getParent() instanceof ViewGroup) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
    }

    public Object getAdDataForKey(String key) {
        return "request_id".equals(key) ? requestId : null;
    }

    public String getECPMLevel() {
        return String.valueOf(100 + Math.abs(placementId.hashCode()) % 900);
    }

    public void biddingSuccess(Map<String, Object> secondInfo, Object l) {
        biddingResult = secondInfo;
    }

    public void biddingFail(Map<String, Object> winInfo, Object l) {
        biddingResult = winInfo;
    }
}
