/*
 * Adapts a self-rendered TapFeedAd to AdapterNativeFeedSession. Getters expose the title, images,
 * compliance info, price and download details, while bind connects the caller's views to the
 * provider. bind installs a provider container and adds an ad-label overlay, then registers the
 * click and creative views with the ad. It also moves the provider's ad view into the media frame
 * when getMediaView has already created one, and subscribes download and video listeners that
 * forward to the event sink. The media frame therefore only receives the video view if
 * getMediaView is called before bind.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.lib_tapadadapter.utils.Utils;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TapTapADNNativeFeedSession implements AdapterNativeFeedSession {
    private final TapFeedAd ad;
    /**
     * Listeners read this field when each event arrives, so calling setEventSink after bind
     * redirects later events. A null argument is stored as NONE, so the listeners need no null
     * check.
     */
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    /**
     * A weak reference lets the host Context be collected; once it is cleared, getMediaView
     * returns the bare ad view instead of a frame.
     */
    private final WeakReference<Context> contextWeakReference;
    /**
     * getMediaView creates this lazily, and bind reads it to re-home the provider's ad view.
     */
    volatile FrameLayout mediaView;

    public TapTapADNNativeFeedSession(Context context, TapFeedAd ad) {
        this.ad = ad;
        this.contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void bind(Activity activity, AdapterNativeFeedBinding binding) {
        FrameLayout container = binding.getContainer();
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();

        binding.installProviderContainer(new FrameLayout(activity));

        FrameLayout logoContainer = new FrameLayout(activity);
        ImageView logoImageView = new ImageView(activity);
        TextView logoTextView = new TextView(activity);
        logoTextView.setText("广告");
        logoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        logoTextView.setTextColor(Color.parseColor("#B2ffffff"));
        LinearLayout logoLayout = new LinearLayout(activity);
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(AdapterViewSupport.dpToPx(activity, 10.0F), AdapterViewSupport.dpToPx(activity, 10.0F));
        imageLayoutParams.rightMargin = AdapterViewSupport.dpToPx(activity, 2.0F);
        imageLayoutParams.gravity = Gravity.CENTER;
        // The icon slot is added only when the compliance info yields a non-empty logo URL;
        // otherwise the overlay shows the text label alone.
        String logoIconUrl = getComplianceInfo().getAdLogoUrl();
        if (!TextUtils.isEmpty(logoIconUrl)) {
            logoLayout.addView(logoImageView, imageLayoutParams);
            // The image is requested at the same 10dp size as its layout params, so the loaded
            // bitmap matches the slot.
            int logoSize = AdapterViewSupport.dpToPx(activity, 10.0F);
            MechanicalImageLoader.load(
                logoImageView,
                logoIconUrl,
                MechanicalImageLoader.Options.builder().targetSize(logoSize, logoSize).build()
            );
        }
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER;
        logoLayout.addView(logoTextView, textLayoutParams);
        logoContainer.setBackgroundColor(Color.parseColor("#4D000000"));
        int containerPadding = AdapterViewSupport.dpToPx(activity, 2.0F);
        logoContainer.setPadding(containerPadding, containerPadding, containerPadding, containerPadding);
        logoContainer.addView(logoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        binding.addOverlay(logoContainer);

        container.requestLayout();

        // Both onAdShow and onAdValidView report onShow with the container, while onDistinctAdShow
        // forwards nothing.
        ad.registerViewForInteraction(activity, container, clickViews, creativeViews, null, null, null, new TapFeedAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TapFeedAd feedAd) {
                eventSink.onClick(view);
            }

            @Override
            public void onAdCreativeClick(View view, TapFeedAd feedAd) {
                eventSink.onCreativeClick(view);
            }

            @Override
            public void onAdShow(TapFeedAd feedAd) {
                eventSink.onShow(container);
            }

            @Override
            public void onDistinctAdShow(TapFeedAd feedAd) {
            }

            @Override
            public void onAdValidView(TapFeedAd direct) {
                eventSink.onShow(container);
            }

            @Override
            public void onDownloadWindowConfirm(TapFeedAd directDownloadAd) {
                eventSink.onDownloadWindowConfirm();
            }
        });
        // 添加视频播放View
        if (mediaView != null) {
            View adView = ad.getAdView();
            if (adView != null) {
                mediaView.removeAllViews();
                // The ad view may still belong to another parent, such as the frame built in
                // getMediaView or an earlier bind. Android throws IllegalStateException when
                // adding a view that already has a parent, so it must be detached first.
                ViewParent adViewParent = adView.getParent();
                if (adViewParent instanceof ViewGroup) {
                    ((ViewGroup) adViewParent).removeView(adView);
                }
                mediaView.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mediaView.requestLayout();
            }
        }

        // subscribe
        ad.setDownloadListener(new TapAppDownloadListener() {
            // apkSize and appName are captured once, when bind installs the listener. curBytes
            // keeps the last progress-derived byte count, so the pause and error events can report
            // it.
            final long apkSize = ad.getApkSizeBytes();
            final String appName = getComplianceInfo().getAppName();
            final String fileName = "";
            long curBytes = 0L;

            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadStart() {
                eventSink.onDownloadStart(apkSize, appName, fileName);
            }

            @Override
            public void onDownloadPause() {
                // apkSize is passed for both size arguments here, and also in the progress,
                // failure and complete events.
                eventSink.onDownloadPause(apkSize, apkSize, curBytes, appName, fileName);
            }

            @Override
            public void onUpdateDownloadProgress(int progress) {
                // Progress is treated as a percentage of the APK size and computed in long
                // arithmetic. For example, apkSize 2,000,000 with progress 40 gives 800,000 bytes.
                curBytes = apkSize * progress / 100;
                eventSink.onDownloadProgress(apkSize, apkSize, curBytes, appName, fileName);
            }

            @Override
            public void onDownloadError() {
                // The failure carries -1 and an empty message because the provider callback
                // supplies no error detail.
                eventSink.onDownloadFailure(apkSize, apkSize, curBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadComplete() {
                eventSink.onDownloadComplete(apkSize, apkSize, appName, fileName);
            }

            @Override
            public void onInstalled() {
                eventSink.onInstalled(apkSize, appName, fileName);
            }
        });

        ad.setVideoAdListener(new TapFeedAd.VideoAdListener() {
            @Override
            public void onVideoStart(TapFeedAd feedAd) {
                eventSink.onVideoStart();
            }

            @Override
            public void onVideoPause(TapFeedAd feedAd) {
                eventSink.onVideoPause();
            }

            @Override
            public void onVideoError(TapFeedAd feedAd, int errorCode, String errorMsg) {
                eventSink.onVideoFailure(errorCode, errorMsg);
            }

            @Override
            public void onVideoVolumeOpen(TapFeedAd feedAd) {
            }

            @Override
            public void onVideoVolumeClose(TapFeedAd feedAd) {
            }

            @Override
            public void onVideoPrepared(TapFeedAd feedAd) {
                eventSink.onVideoPrepared();
            }
        });
        // The flag is only ever set to true here and is never reset to false.
        if (binding.isSelfDoubleWindow()) {
            ad.setIsSelfDoubleWindow(true);
        }
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        ComplianceInfo complianceInfo = ad.getComplianceInfo();
        // Returning EMPTY rather than null lets bind and the download listener call getters on the
        // result directly.
        if (complianceInfo == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        return new AdapterAppComplianceInfo(
            complianceInfo.getAppName(),
            complianceInfo.getAppVersion(),
            complianceInfo.getDeveloperName(),
            complianceInfo.getPrivacyUrl(),
            complianceInfo.getFunctionDescUrl(),
            complianceInfo.getPermissionUrl(),
            complianceInfo.getAdLogIconUrl()
        );
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        List<AdapterNativeImage> adapterImages = new ArrayList<>();
        for (ImageInfo imageInfo : ad.getImageInfoList()) {
            // Null entries are skipped; each call builds a new list from the provider's current
            // image list.
            if (imageInfo != null) {
                adapterImages.add(new AdapterNativeImage(imageInfo.imageUrl, imageInfo.width, imageInfo.height));
            }
        }
        return adapterImages;
    }

    @Override
    public View getMediaView() {
        // After the first successful creation, the cached frame is returned, so the host and bind
        // share one frame per session.
        if (mediaView != null) {
            return mediaView;
        }
        Context context = contextWeakReference.get();
        View view = ad.getAdView();
        // While the Context is alive, the ad view (which may be null) is wrapped in a WRAP_CONTENT
        // frame and cached. Otherwise the raw ad view, possibly null, is returned and nothing is
        // cached, so a later call tries again.
        if (context != null) {
            mediaView = new FrameLayout(contextWeakReference.get());
            if (view != null) {
                mediaView.addView(view);
            }
            mediaView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return mediaView;
        } else {
            return view;
        }
    }

    @Override
    public void cancelDownload() {
        ad.cancelDownload();
    }

    @Override
    public void confirmDownload() {
        ad.confirmDownload();
    }


    @Override
    public void destroy() {
        ad.dispose();
    }

    @Override
    public String getApkSize() {
        return ad.getApkSize();
    }

    @Override
    public long getApkSizeBytes() {
        return ad.getApkSizeBytes();
    }

    @Override
    public String getDescription() {
        return ad.getDescription();
    }

    @Override
    public String getIconUrl() {
        return ad.getIconUrl();
    }

    @Override
    public int getImageMode() {
        return ad.getImageMode();
    }

    @Override
    public int getInteractionType() {
        // This normalizes the provider's value: 1 stays 1, and any other value becomes 0.
        return ad.getInteractionType() == 1 ? 1 : 0;
    }

    @Override
    public Map<String, Object> getMetadata() {
        return ad.getMediaExtraInfo();
    }

    @Override
    public long getPrice() {
        return ad.getPrice();
    }

    @Override
    public float getScore() {
        return ad.getScore();
    }

    @Override
    public String getTitle() {
        return ad.getTitle();
    }

    @Override
    public boolean isValid() {
        return ad.isValid();
    }

    @Override
    public void sendLoss(long price, String reason, String winnerAdnId) {
        ad.sendLossNotification(Utils.getLossMap(price, reason, winnerAdnId));
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String adnId) {
        // adnId is not forwarded; only the win price and the second price go into the map.
        ad.sendWinNotification(Utils.getWinMap(winPrice, secondPrice));
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }
}
