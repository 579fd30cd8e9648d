// Stand-in for the direct ADN SDK's feed ad (com.tapsdk.tapad.TapFeedAd); StandInFeedAd answers it.
package com.tapsdk.tapad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

public interface TapFeedAd {
    interface ExpressRenderListener {
        void onAdClicked(View view);

        void onAdClosed(View view);

        void onAdShow(View view);

        void onAdValidShow(View view);

        void onRenderFail(View view, TapFeedAd ad, int code, String msg);

        void onRenderSuccess(View view);
    }

    interface AdInteractionListener {
        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);

        void onAdShow(TapFeedAd ad);

        void onDistinctAdShow(TapFeedAd ad);

        void onAdValidView(TapFeedAd ad);

        void onDownloadWindowConfirm(TapFeedAd ad);
    }

    interface VideoAdListener {
        void onVideoStart(TapFeedAd ad);

        void onVideoPause(TapFeedAd ad);

        void onVideoError(TapFeedAd ad, int code, String msg);

        void onVideoVolumeOpen(TapFeedAd ad);

        void onVideoVolumeClose(TapFeedAd ad);

        void onVideoPrepared(TapFeedAd ad);
    }

    void setExpressRenderListener(ExpressRenderListener listener);

    void render(FeedOption option);

    void render(Activity activity, FeedOption option);

    void registerViewForInteraction(Activity activity, ViewGroup container, List<View> clickViews,
            List<View> creativeViews, View dislike, View close, Object extra, AdInteractionListener listener);

    View getAdView();

    void setDownloadListener(TapAppDownloadListener listener);

    void setVideoAdListener(VideoAdListener listener);

    void setIsSelfDoubleWindow(boolean self);

    void cancelDownload();

    void confirmDownload();

    void dispose();

    boolean isValid();

    long getPrice();

    Map<String, Object> getMediaExtraInfo();

    void sendWinNotification(Map<String, Object> info);

    void sendLossNotification(Map<String, Object> info);

    ComplianceInfo getComplianceInfo();

    List<ImageInfo> getImageInfoList();

    long getApkSizeBytes();

    String getApkSize();

    String getTitle();

    String getDescription();

    String getIconUrl();

    int getImageMode();

    int getInteractionType();

    float getScore();
}
