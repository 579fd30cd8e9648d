// Stand-in for the Baidu SDK's native feed ad (com.baidu.mobads.sdk.api.NativeResponse).
package com.baidu.mobads.sdk.api;

import android.view.View;

import java.util.List;
import java.util.Map;

public interface NativeResponse {
    enum MaterialType { NORMAL, VIDEO, HTML }

    interface AdInteractionListener {
        void onAdUnionClick();

        void onADExposureFailed(int reason);

        void onADStatusChanged();

        void adActReward(int count);

        void adActRewardSuccess();

        void onADExposed();

        void onAdClick();
    }

    void registerViewForInteraction(View container, List<View> clickViews, List<View> creativeViews,
            AdInteractionListener listener);

    int getDownloadStatus();

    long getAppSize();

    String getBrandName();

    String getAppVersion();

    String getPublisher();

    String getAppPrivacyLink();

    String getAppFunctionLink();

    String getAppPermissionLink();

    String getAdLogoUrl();

    MaterialType getMaterialType();

    String getImageUrl();

    int getMainPicWidth();

    int getMainPicHeight();

    int getAdActionType();

    Object getAdDataForKey(String key);

    String getECPMLevel();

    void biddingFail(Map<String, Object> winInfo, Object listener);

    void biddingSuccess(Map<String, Object> secondInfo, Object listener);

    int getDuration();

    String getDesc();

    String getIconUrl();

    String getTitle();
}
