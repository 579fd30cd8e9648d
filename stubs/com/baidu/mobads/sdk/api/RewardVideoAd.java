// Stand-in for the Baidu SDK's rewarded video (com.baidu.mobads.sdk.api.RewardVideoAd): load answers
// with an ad made from the placement; show drives show, click, completion, reward and close in order.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RewardVideoAd {
    /** Placements this stand-in network has no ad for; a test may fill it. */
    public static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface RewardVideoAdListener {
        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void playCompletion();

        void onAdShow();

        void onAdClick();

        void onRewardVerify(boolean rewardVerify, Map<String, Object> params);

        void onAdSkip(float playScale);

        void onAdClose(float playScale);

        void onAdFailed(String reason);

        void onAdLoaded();
    }

    private final String placementId;
    private final RewardVideoAdListener listener;
    private final String requestId = UUID.randomUUID().toString();
    private boolean loaded;
    private boolean shown;
    public String userId = "";
    public String extraInfo = "";
    public Map<String, Object> biddingResult;

    public RewardVideoAd(Context context, String placementId, RewardVideoAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    /**
     * Ignored in this stub; in the Baidu SDK this decides whether a dialog appears when the user
     * skips.
     */
    public void setShowDialogOnSkip(boolean show) {
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setExtraInfo(String extra) {
        extraInfo = extra;
    }

    /**
     * Makes no network request: the answer is posted to the main thread and depends only on the
     * placement id and the unfilled set.
     */
    public void load() {
        MAIN.post(() -> {
            if (placementId == null || placementId.isEmpty() || unfilled.contains(placementId)) {
                listener.onAdFailed("baidu: no ad for " + placementId);
                return;
            }
            loaded = true;
            listener.onVideoDownloadSuccess();
            listener.onAdLoaded();
        });
    }

    public boolean isReady() {
        return loaded && !shown;
    }

    /**
     * Nothing is played and the user does nothing here: all callbacks come back to back in one
     * main-thread task, where the Baidu SDK opens a player and calls them as the user watches.
     */
    public void show() {
        if (!isReady()) {
            return;
        }
        shown = true;
        MAIN.post(() -> {
            listener.onAdShow();
            listener.onAdClick();
            listener.playCompletion();
            Map<String, Object> params = new HashMap<>();
            params.put("user_id", userId);
            params.put("extra", extraInfo);
            listener.onRewardVerify(true, params);
            listener.onAdClose(1f);
        });
    }

    public Object getAdDataForKey(String key) {
        return "request_id".equals(key) ? requestId : null;
    }

    /**
     * A fixed price made from the placement id's hash, so the same placement bids the same each
     * time, not a value from an auction.
     */
    public String getECPMLevel() {
        return String.valueOf(100 + Math.abs(placementId.hashCode()) % 900);
    }

    public void biddingSuccess(Map<String, Object> secondInfo, Object listener) {
        biddingResult = secondInfo;
    }

    public void biddingFail(Map<String, Object> winInfo, Object listener) {
        biddingResult = winInfo;
    }
}
