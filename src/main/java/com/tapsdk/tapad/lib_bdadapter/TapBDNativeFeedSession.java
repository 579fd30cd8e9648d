/*
 * Wraps one Baidu NativeResponse as a feed session: it exposes the ad's text, image, compliance
 * and bidding data, binds interaction views, and builds a video view on demand. Callbacks
 * registered in bind and getMediaView forward to whatever eventSink holds when they fire, so a
 * sink set later is still used. destroy only clears the ad reference, and every accessor checks
 * it, so afterwards getters return defaults and bidding calls do nothing.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.INativeVideoListener;
import com.baidu.mobads.sdk.api.NativeResponse;
import com.baidu.mobads.sdk.api.XNativeView;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapBDNativeFeedSession implements AdapterNativeFeedSession {
    /**
     * Null after destroy; each method reads it and checks for null before calling Baidu.
     */
    private NativeResponse ad;
    private final WeakReference<Context> conRef;

    /**
     * Never null, because setEventSink maps null to NONE, so callbacks call it without checks.
     */
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapBDNativeFeedSession(NativeResponse ad, Context context) {
        this.ad = ad;
        this.conRef = new WeakReference<>(context);
    }

    @Override
    public synchronized void bind(Activity activity, AdapterNativeFeedBinding binding) {
        FrameLayout container = binding.getContainer();
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();

        // When the session was destroyed or the binding has no container, binding returns silently
        // and no listener is registered.
        if (null == ad || null == container) {
            return;
        }
        // The binding gets a fresh FrameLayout from the activity, but Baidu's views are registered
        // on the existing container.
        binding.installProviderContainer(new FrameLayout(activity));

        // 注册交互事件
        ad.registerViewForInteraction(container, clickViews, creativeViews, new NativeResponse.AdInteractionListener() {

            /** 下载进度状态 */
            long curBytes;
            // Makes onDownloadStart fire once per download run. It is reset whenever the status
            // leaves 0–100, so a restart after a pause or failure reports a new start. curBytes
            // keeps the last estimate for the pause and failure events.
            final AtomicBoolean downloadStart = new AtomicBoolean(false);

            @Override
            public void onAdUnionClick() {

            }

            @Override
            public void onADExposureFailed(int reason) {
                // 广告曝光失败

            }

            @Override
            public void onADStatusChanged() {
                NativeResponse ad = TapBDNativeFeedSession.this.ad;
                if (ad == null) {
                    return;
                }
                // Status 0 to 100 is treated as percent done. Values 101 to 104 map to complete,
                // pause, installed and failure, and any other value only resets downloadStart.
                int status = ad.getDownloadStatus();
                if (status >= 0 && status <= 100) {
                    if (downloadStart.compareAndSet(false, true)) {
                        eventSink.onDownloadStart(ad.getAppSize(), ad.getBrandName(), "");
                    }
                    // Integer division happens first: appSize 1050 at status 50 gives 1050/100 =
                    // 10, times 50 = 500. At status 100 this gives 1000, so the estimate can fall
                    // short of appSize.
                    curBytes = (ad.getAppSize() / 100) * status;
                    eventSink.onDownloadProgress(ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "");
                } else {
                    downloadStart.set(false);
                    if (status == 101) {
                        eventSink.onDownloadComplete(ad.getAppSize(), ad.getAppSize(), ad.getBrandName(), "");
                    }
                    if (status == 102) {
                        eventSink.onDownloadPause(ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "");
                    }
                    if (status == 103) {
                        eventSink.onInstalled(ad.getAppSize(), ad.getBrandName(), "");
                    }
                    if (status == 104) {
                        // Failure is reported with code 0 and an empty message, plus the last
                        // progress held in curBytes.
                        eventSink.onDownloadFailure(ad.getAppSize(), ad.getAppSize(), curBytes, ad.getBrandName(), "", 0, "");
                    }
                }
            }

            @Override
            public void adActReward(int count) {

            }

            @Override
            public void adActRewardSuccess() {

            }

            // Exposure reports the bound container as the shown view, while the click below passes
            // null.
            @Override
            public void onADExposed() {
                // 广告曝光
                eventSink.onShow(container);
            }

            @Override
            public void onAdClick() {
                // 广告点击
                eventSink.onClick(null);
            }
        });
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        if (ad == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(
                ad.getBrandName(),
                ad.getAppVersion(),
                ad.getPublisher(),
                ad.getAppPrivacyLink(),
                ad.getAppFunctionLink(),
                ad.getAppPermissionLink(),
                ad.getAdLogoUrl()
        );
    }

    @Override
    public int getImageMode() {
        if (ad != null) {
            // Only the VIDEO material type yields mode 2; every other type, and a destroyed
            // session, yield 1.
            if (ad.getMaterialType() == NativeResponse.MaterialType.VIDEO) {
                // 视频
                return 2;
            }
        }
        // 大图
        return 1;
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        List<AdapterNativeImage> list = new ArrayList<>();
        if (ad != null) {
            // The list holds at most the main picture with its size, and it is empty after
            // destroy.
            list.add(new AdapterNativeImage(ad.getImageUrl(), ad.getMainPicWidth(), ad.getMainPicHeight()));
        }
        return list;
    }

    @Override
    public int getInteractionType() {
        if (ad != null) {
            // Baidu action type 2 is reported as interaction type 1; every other value, and a
            // destroyed session, give 0.
            if (ad.getAdActionType() == 2) {
                // 下载类
                return 1;
            }
        }
        return 0;
    }

    @Override
    public View getMediaView() {
        // Each call builds a new XNativeView. Once the weakly held context has been collected,
        // null is returned instead.
        Context context = conRef.get();
        if (context == null) {
            return null;
        }
        XNativeView mXView = new XNativeView(context);
        mXView.setShowProgress(true);   // 显示播放进度条
        mXView.setProgressBarColor(Color.GRAY);
        mXView.setProgressBackgroundColor(Color.BLACK);
        mXView.setProgressHeightInDp(1);
        mXView.setNativeItem(ad);
        mXView.setUseDownloadFrame(true);

        // Playback starts muted, and the listener is attached before render is called at the end.
        mXView.setVideoMute(true);

        mXView.setNativeVideoListener(new INativeVideoListener() {

            @Override
            public void onRenderingStart() {
                eventSink.onVideoStart();

            }

            @Override
            public void onCompletion() {
                // ad is re-read when playback ends, so after destroy the completion event is
                // dropped.
                NativeResponse current = ad;
                if (current == null) {
                    return;
                }
                eventSink.onVideoComplete(current.getDuration());
            }

            @Override
            public void onError() {
                eventSink.onVideoFailure(0, "native video error");

            }

            @Override
            public void onPause() {
                eventSink.onVideoPause();

            }

            @Override
            public void onResume() {
                eventSink.onVideoResume();

            }
        });
        mXView.render();
        return mXView;
    }

    @Override
    public Map<String, Object> getMetadata() {
        Map<String, Object> metadata = new HashMap<>();
        if (ad == null) {
            return AdapterAdMetadata.fromProvider(metadata);
        }
        // request_id is stored even when Baidu returns null for it. A destroyed session gets the
        // provider map built from an empty map.
        Object reqId = ad.getAdDataForKey("request_id");
        metadata.put("request_id", reqId);
        return AdapterAdMetadata.fromProvider(metadata);
    }

    @Override
    public long getPrice() {
        if (ad == null) {
            return 0L;
        }
        long price;
        try {
            // ECPM arrives as text. "120" gives 120, while non-numeric or null text makes
            // parseLong throw NumberFormatException, which yields 0.
            price = Long.parseLong(ad.getECPMLevel());
        } catch (RuntimeException e) {
            price = 0L;
        }
        return price;
    }

    @Override
    public void sendLoss(long winPrice, String currency, String lossAdNetwork) {
        if (ad == null) {
            return;
        }
        // Win and loss reports go to Baidu with info built by Utils, and both do nothing after
        // destroy.
        ad.biddingFail(Utils.getWinInfo(winPrice, currency, lossAdNetwork), null);
    }

    @Override
    public void sendWin(long winPrice, long lossPrice, String currency) {
        if (ad == null) {
            return;
        }
        ad.biddingSuccess(Utils.getSecondInfo(winPrice, lossPrice), null);
    }

    @Override
    public void destroy() {
        // Only drops the reference: no Baidu method is called, and every later call sees a null
        // ad.
        ad = null;
    }

    @Override
    public String getApkSize() {
        // Size is offered only in bytes through getApkSizeBytes; the text form is always empty.
        return "";
    }

    @Override
    public long getApkSizeBytes() {
        return ad != null ? ad.getAppSize() : 0L;
    }

    @Override
    public String getDescription() {
        return ad != null ? ad.getDesc() : "";
    }

    @Override
    public String getIconUrl() {
        return ad != null ? ad.getIconUrl() : "";
    }

    @Override
    public float getScore() {
        return 0f;
    }

    @Override
    public String getTitle() {
        return ad != null ? ad.getTitle() : "";
    }

    @Override
    public boolean isValid() {
        // Validity reflects only whether destroy has run.
        return ad != null;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }
}
