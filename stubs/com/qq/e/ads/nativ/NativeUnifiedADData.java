// Stand-in for the GDT SDK's native ad (com.qq.e.ads.nativ.NativeUnifiedADData).
package com.qq.e.ads.nativ;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;
import java.util.Map;

public interface NativeUnifiedADData {
    NativeUnifiedADAppMiitInfo getAppMiitInfo();

    void setNativeAdEventListener(NativeADEventListenerWithClickInfo listener);

    int getAppStatus();

    int getProgress();

    void bindMediaView(MediaView view, VideoOption option, NativeADMediaListener listener);

    void bindAdToView(Activity activity, NativeAdContainer container, FrameLayout.LayoutParams logoParams,
            List<View> creativeViews, List<View> clickViews);

    void destroy();

    String getDesc();

    String getImgUrl();

    int getPictureWidth();

    int getPictureHeight();

    String getTitle();

    String getIconUrl();

    int getECPM();

    boolean isValid();

    int getAdPatternType();

    boolean isAppAd();

    void setVideoMute(boolean mute);

    void sendWinNotification(Map<String, Object> info);

    void sendLossNotification(Map<String, Object> info);

    Map<String, Object> getExtraInfo();
}
