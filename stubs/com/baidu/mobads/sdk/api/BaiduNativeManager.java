// Stand-in for the Baidu SDK's native ad manager (com.baidu.mobads.sdk.api.BaiduNativeManager):
// answers a feed load with ads made from the ad place id (none for an unfilled place).
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaiduNativeManager {
    public interface FeedAdListener {
        void onNativeLoad(List<NativeResponse> ads);

        void onLpClosed();

        void onNativeFail(int reasonCode, String message, NativeResponse response);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();

        void onNoAd(int reasonCode, String message, NativeResponse response);
    }

    private final String adPlaceId;

    public BaiduNativeManager(Context context, String adPlaceId) {
        this.adPlaceId = adPlaceId;
    }

    /**
     * Answers at once, on the calling thread, with two fixed ads and makes no network request, and
     * the request parameters are ignored; the Baidu SDK instead fetches ads from its server and
     * calls back later.
     */
    public void loadFeedAd(RequestParameters params, FeedAdListener listener) {
        if (adPlaceId == null || adPlaceId.isEmpty()) {
            listener.onNativeFail(1040001, "invalid ad place id " + adPlaceId, null);
            return;
        }
        if (RewardVideoAd.unfilled.contains(adPlaceId)) {
            listener.onNoAd(1040002, null, null);
            return;
        }
        List<NativeResponse> ads = new ArrayList<>();
        ads.add(new Response(0));
        ads.add(new Response(1));
        listener.onNativeLoad(ads);
    }

    private final class Response implements NativeResponse {
        private final int index;
        private int downloadStatus = -1;
        private AdInteractionListener listener;

        Response(int index) {
            this.index = index;
        }

        @Override
        public void registerViewForInteraction(View container, List<View> clickViews, List<View> creativeViews,
                AdInteractionListener l) {
            listener = l;
            for (View v : clickViews) {
                v.setOnClickListener(c -> click());
            }
            for (View v : creativeViews) {
                v.setOnClickListener(c -> click());
            }
            l.onADExposed();
        }

        /**
         * Reports every download state in one burst right after the click, where the Baidu SDK
         * reports them as a real download goes on.
         */
        private void click() {
            listener.onAdClick();
            if (getAdActionType() == 2) {
                for (int status : new int[] {0, 50, 100, 101}) {
                    downloadStatus = status;
                    listener.onADStatusChanged();
                }
            }
        }

        @Override
        public int getDownloadStatus() {
            return downloadStatus;
        }

        @Override
        public long getAppSize() {
            return getAdActionType() == 2 ? 10_000_000L : 0L;
        }

        @Override
        public String getBrandName() {
            return "Brand " + adPlaceId;
        }

        @Override
        public String getAppVersion() {
            return "1.0";
        }

        @Override
        public String getPublisher() {
            return "Publisher " + adPlaceId;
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
            return index == 0 ? MaterialType.NORMAL : MaterialType.VIDEO;
        }

        @Override
        public String getImageUrl() {
            return "http://127.0.0.1/bd/" + adPlaceId + "/" + index + ".png";
        }

        @Override
        public int getMainPicWidth() {
            return 1280;
        }

        @Override
        public int getMainPicHeight() {
            return 720;
        }

        /** The first ad of a load is an app download ad (2), the others open a page (1). */
        @Override
        public int getAdActionType() {
            return index == 0 ? 2 : 1;
        }

        @Override
        public Object getAdDataForKey(String key) {
            return "request_id".equals(key) ? "bd-" + adPlaceId + "-" + index : null;
        }

        @Override
        public String getECPMLevel() {
            return String.valueOf(600 - 100 * index);
        }

        /**
         * Both bidding notices are dropped in this stub, while the Baidu SDK passes them on to its
         * server.
         */
        @Override
        public void biddingFail(Map<String, Object> winInfo, Object l) {
        }

        @Override
        public void biddingSuccess(Map<String, Object> secondInfo, Object l) {
        }

        @Override
        public int getDuration() {
            return 15;
        }

        @Override
        public String getDesc() {
            return "Baidu feed ad " + index;
        }

        @Override
        public String getIconUrl() {
            return "http://127.0.0.1/bd/" + adPlaceId + "/icon.png";
        }

        @Override
        public String getTitle() {
            return "Baidu ad " + adPlaceId + " #" + index;
        }
    }
}
