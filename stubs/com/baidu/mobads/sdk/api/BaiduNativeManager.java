// Stand-in for the Baidu SDK's native feed loader (com.baidu.mobads.sdk.api.BaiduNativeManager):
// loads answer with feed ads made from the placement; an ad reports exposure when bound and a click
// when one of its views is tapped.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BaiduNativeManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final String placementId;

    public interface FeedAdListener {
        void onNativeLoad(List<NativeResponse> ads);

        void onLpClosed();

        void onNativeFail(int reasonCode, String message, NativeResponse response);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onNoAd(int reasonCode, String message, NativeResponse response);
    }

    public BaiduNativeManager(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void loadFeedAd(RequestParameters params, FeedAdListener listener) {
        MAIN.post(() -> {
            if (placementId == null || placementId.isEmpty() || RewardVideoAd.unfilled.contains(placementId)) {
                listener.onNoAd(3040001, "baidu: no ad for " + placementId, null);
                return;
            }
            listener.onNativeLoad(Collections.singletonList(new FeedAd(placementId)));
        });
    }

    static final class FeedAd implements NativeResponse {
        private final String placementId;
        private final String requestId = UUID.randomUUID().toString();
        public Map<String, Object> biddingResult;

        FeedAd(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void registerViewForInteraction(View container, List<View> clickViews, List<View> creativeViews,
                AdInteractionListener listener) {
            for (View v : clickViews == null ? Collections.<View>emptyList() : clickViews) {
                v.setOnClickListener(clicked -> listener.onAdClick());
            }
            for (View v : creativeViews == null ? Collections.<View>emptyList() : creativeViews) {
                v.setOnClickListener(clicked -> listener.onAdClick());
            }
            MAIN.post(listener::onADExposed);
        }

        @Override
        public int getDownloadStatus() {
            return 0;
        }

        @Override
        public long getAppSize() {
            return 8L << 20;
        }

        @Override
        public String getBrandName() {
            return "Baidu app " + placementId;
        }

        @Override
        public String getAppVersion() {
            return "1.0";
        }

        @Override
        public String getPublisher() {
            return "Baidu publisher";
        }

        @Override
        public String getAppPrivacyLink() {
            return "";
        }

        @Override
        public String getAppFunctionLink() {
            return "";
        }

        @Override
        public String getAppPermissionLink() {
            return "";
        }

        @Override
        public String getAdLogoUrl() {
            return "";
        }

        @Override
        public MaterialType getMaterialType() {
            return MaterialType.NORMAL;
        }

        @Override
        public String getImageUrl() {
            return System.getProperty("taptap.server.url", "") + "/bd/" + placementId + "/image.png";
        }

        @Override
        public int getMainPicWidth() {
            return 1280;
        }

        @Override
        public int getMainPicHeight() {
            return 720;
        }

        @Override
        public int getAdActionType() {
            return 2;
        }

        @Override
        public Object getAdDataForKey(String key) {
            return "request_id".equals(key) ? requestId : null;
        }

        @Override
        public String getECPMLevel() {
            return String.valueOf(100 + Math.abs(placementId.hashCode()) % 900);
        }

        @Override
        public void biddingFail(Map<String, Object> winInfo, Object l) {
            biddingResult = winInfo;
        }

        @Override
        public void biddingSuccess(Map<String, Object> secondInfo, Object l) {
            biddingResult = secondInfo;
        }

        @Override
        public int getDuration() {
            return 15;
        }

        @Override
        public String getDesc() {
            return "An ad of placement " + placementId;
        }

        @Override
        public String getIconUrl() {
            return "";
        }

        @Override
        public String getTitle() {
            return "Baidu ad " + placementId;
        }
    }
}
