/*
 * Adapts one GDT unified native ad into a full-screen reward or interstitial session for the host
 * adapter layer. The host gets a root from createActivityRoot, then calls bind once with a binding
 * whose host root is that container. bind registers a listener that forwards clicks, exposure,
 * errors and download status to the event sink. It also binds the click and creative views,
 * attaches the attribution tag and, for video creatives, puts a MediaView in the media slot.
 * updateFullscreenInteractionViews later rebinds views using state that bind captured; destroy
 * releases everything once, after which the getters return empty defaults.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListenerWithClickInfo;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as both the reward and the interstitial session type, so one provider ad can back either
 * full-screen format.
 */
final class TapGDTNativeFullscreenSession implements AdapterNativeRewardSession, AdapterNativeInterstitialSession {

    /**
     * Size in dp of the provider attribution tag, handed to the binding to build its layout
     * params.
     */
    private static final int ATTRIBUTION_TAG_WIDTH_DP = 34;
    private static final int ATTRIBUTION_TAG_HEIGHT_DP = 16;

    /**
     * Nulled by destroy. Each method copies it into a local first, so a concurrent destroy cannot
     * null it between the check and the use.
     */
    private NativeUnifiedADData ad;
    /**
     * One-way flag set by the first destroy; later calls to destroy, bind, setVideoMuted and view
     * updates see it and back off.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    /**
     * Lets bind succeed only once per session.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Whether onDownloadStart was already sent for the current download run; pause, complete and
     * failure clear it, so a resumed download reports a start again.
     */
    private final AtomicBoolean downloadStarted = new AtomicBoolean(false);
    /**
     * Captured by bind so updateFullscreenInteractionViews can rebind later without the caller
     * passing them again; destroy clears them.
     */
    private Activity boundActivity;
    private NativeAdContainer boundContainer;
    private FrameLayout.LayoutParams boundAttributionParams;
    private AdapterNativeFullscreenBinding boundBinding;
    private MediaView mediaView;
    /**
     * Read when bind builds the VideoOption, so a setVideoMuted call before bind sets the initial
     * auto-play mute state; defaults to unmuted.
     */
    private boolean videoMuted;
    /**
     * Volatile and never null (null is replaced with NONE), so provider callbacks on any thread
     * can call it without checks and see a sink swapped in after bind.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapGDTNativeFullscreenSession(NativeUnifiedADData ad) {
        this.ad = ad;
    }

    @Override
    public FrameLayout createActivityRoot(Activity activity) {
        return new NativeAdContainer(activity);
    }

    @Override
    public void bind(Activity activity, AdapterNativeFullscreenBinding binding) {
        NativeUnifiedADData unifiedAd = ad;
        FrameLayout root = binding.getHostRoot();
        // The compareAndSet comes last, so it only runs, and only uses up the single bind, when
        // every earlier check has passed.
        if (unifiedAd == null || released.get() || !(root instanceof NativeAdContainer)
                || !bound.compareAndSet(false, true)) {
            throw new IllegalStateException("GDT native full-screen provider is unavailable");
        }
        NativeAdContainer container = (NativeAdContainer) root;
        boundActivity = activity;
        boundContainer = container;
        boundBinding = binding;
        ViewGroup mediaSlot = binding.getMediaSlot();
        NativeUnifiedADAppMiitInfo miitInfo = unifiedAd.getAppMiitInfo();
        // App name and package size are read once here and reused by every download callback; a
        // negative size is clamped to 0.
        String appName = value(miitInfo == null ? null : miitInfo.getAppName());
        long apkSizeBytes = miitInfo == null ? 0L : Math.max(0L, miitInfo.getPackageSizeBytes());
        unifiedAd.setNativeAdEventListener(new NativeADEventListenerWithClickInfo() {
            @Override
            public void onADClicked(View clickedView) {
                eventSink.onClick(clickedView);
            }

            @Override
            public void onADExposed() {
                // Exposure is reported against the container, not a single view.
                eventSink.onShow(container);
            }

            @Override
            public void onADError(AdError error) {
                // A null error is reported as code -1 with an empty message.
                eventSink.onRenderFailure(container,
                        error == null ? -1 : error.getErrorCode(),
                        error == null ? "" : error.getErrorMsg());
            }

            @Override
            public void onADStatusChanged() {
                int appStatus = unifiedAd.getAppStatus();
                // Progress is clamped to 0..100 and applied to the package size; for example,
                // 50,000,000 bytes at 37 gives 18,500,000 current bytes. Multiplying before
                // dividing keeps the result exact to the byte.
                int progress = Math.max(0, Math.min(100, unifiedAd.getProgress()));
                long currentBytes = apkSizeBytes * progress / 100L;
                // Status 4 is handled as an active download: the start event fires only on the
                // first report of a run, and a progress event follows on every report.
                if (appStatus == 4) {
                    if (downloadStarted.compareAndSet(false, true)) {
                        eventSink.onDownloadStart(apkSizeBytes, appName, "");
                    }
                    eventSink.onDownloadProgress(apkSizeBytes, apkSizeBytes, currentBytes, appName, "");
                } else if (appStatus == 32) {
                    // Clearing the flag here makes the next status 4 send onDownloadStart again.
                    downloadStarted.set(false);
                    eventSink.onDownloadPause(apkSizeBytes, apkSizeBytes, currentBytes, appName, "");
                } else if (appStatus == 8) {
                    downloadStarted.set(false);
                    eventSink.onDownloadComplete(apkSizeBytes, apkSizeBytes, appName, "");
                } else if (appStatus == 1) {
                    // Install does not touch the start flag.
                    eventSink.onInstalled(apkSizeBytes, appName, "");
                } else if (appStatus == 16) {
                    downloadStarted.set(false);
                    eventSink.onDownloadFailure(apkSizeBytes, apkSizeBytes, currentBytes, appName, "", -1, "");
                }
            }
        });
        // The attribution layout params must exist before bindCreativeViews, because the provider
        // places its tag with them; the host then attaches its own view with the same params.
        FrameLayout.LayoutParams attributionParams =
                binding.createProviderAttributionLayoutParams(ATTRIBUTION_TAG_WIDTH_DP, ATTRIBUTION_TAG_HEIGHT_DP);
        boundAttributionParams = attributionParams;
        bindCreativeViews(unifiedAd, activity, container, attributionParams,
                binding.getClickViews(), binding.getCreativeViews());
        binding.attachProviderAttributionView(attributionParams);
        // Only video creatives (mode 2) get a MediaView; image creatives leave the media slot as
        // the binding built it.
        if (getImageMode() == 2) {
            mediaView = new MediaView(activity);
            mediaView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            // Clears the slot so the MediaView is its only child.
            mediaSlot.removeAllViews();
            mediaSlot.addView(mediaView);
            eventSink.onViewAcquired(mediaView);
            // One-element array so the anonymous listener can store the duration. onVideoCompleted
            // reports the last loaded value, or 0 if onVideoLoaded never came.
            final int[] videoDurationMs = new int[]{0};
            // The mute option is taken from videoMuted at this moment; later changes go through
            // setVideoMuted.
            unifiedAd.bindMediaView(mediaView,
                    new VideoOption.Builder()
                            .setAutoPlayMuted(videoMuted)
                            .setAutoPlayPolicy(1)
                            .setNeedCoverImage(true)
                            .setNeedProgressBar(true)
                            .setEnableUserControl(false)
                            .build(),
                    new NativeADMediaListener() {
                        @Override
                        public void onVideoInit() {
                        }

                        @Override
                        public void onVideoLoading() {
                        }

                        @Override
                        public void onVideoReady() {
                            eventSink.onVideoPrepared();
                        }

                        @Override
                        public void onVideoLoaded(int videoDuration) {
                            // A negative duration is stored as 0.
                            videoDurationMs[0] = Math.max(0, videoDuration);
                        }

                        @Override
                        public void onVideoStart() {
                            eventSink.onVideoStart();
                        }

                        @Override
                        public void onVideoPause() {
                            eventSink.onVideoPause();
                        }

                        @Override
                        public void onVideoResume() {
                            eventSink.onVideoResume();
                        }

                        @Override
                        public void onVideoClicked() {
                        }

                        @Override
                        public void onVideoCompleted() {
                            eventSink.onVideoComplete(videoDurationMs[0]);
                        }

                        @Override
                        public void onVideoError(AdError error) {
                            eventSink.onVideoFailure(error == null ? -1 : error.getErrorCode(),
                                    error == null ? "" : error.getErrorMsg());
                        }

                        @Override
                        public void onVideoStop() {
                            // Stop has no event of its own and is reported to the sink as a pause.
                            eventSink.onVideoPause();
                        }
                    });
        }
    }

    @Override
    public void destroy() {
        // Only the first call does the teardown; repeat calls return at once.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        boundActivity = null;
        boundContainer = null;
        boundAttributionParams = null;
        boundBinding = null;
        // Removes the MediaView from its parent, normally the media slot, so the slot does not
        // keep a view of a destroyed ad.
        View view = mediaView;
        mediaView = null;
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
        NativeUnifiedADData unifiedAd = ad;
        ad = null;
        if (unifiedAd != null) {
            // Clearing the listener sits in its own try, so a throw there cannot skip destroying
            // the provider ad.
            try {
                unifiedAd.setNativeAdEventListener(null);
            } catch (Throwable ignored) {
            }
            unifiedAd.destroy();
        }
    }

    @Override
    public long getApkSizeBytes() {
        NativeUnifiedADData unifiedAd = ad;
        NativeUnifiedADAppMiitInfo miitInfo = unifiedAd == null ? null : unifiedAd.getAppMiitInfo();
        // Same clamping as bind: a missing record or a negative size gives 0.
        return miitInfo == null ? 0L : Math.max(0L, miitInfo.getPackageSizeBytes());
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        NativeUnifiedADData unifiedAd = ad;
        NativeUnifiedADAppMiitInfo miitInfo = unifiedAd == null ? null : unifiedAd.getAppMiitInfo();
        // With no compliance record the shared EMPTY instance is returned; otherwise the last
        // field is always empty.
        return miitInfo == null ? AdapterAppComplianceInfo.EMPTY : new AdapterAppComplianceInfo(
                miitInfo.getAppName(),
                miitInfo.getVersionName(),
                miitInfo.getAuthorName(),
                miitInfo.getPrivacyAgreement(),
                miitInfo.getDescriptionUrl(),
                miitInfo.getPermissionsUrl(),
                "");
    }

    @Override
    public String getDescription() {
        NativeUnifiedADData unifiedAd = ad;
        return unifiedAd == null ? "" : value(unifiedAd.getDesc());
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        NativeUnifiedADData unifiedAd = ad;
        // A null or empty image URL yields no images; otherwise there is one image, and negative
        // dimensions are clamped to 0.
        if (unifiedAd == null || value(unifiedAd.getImgUrl()).isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new AdapterNativeImage(
                unifiedAd.getImgUrl(),
                Math.max(0, unifiedAd.getPictureWidth()),
                Math.max(0, unifiedAd.getPictureHeight())));
    }

    @Override
    public String getTitle() {
        NativeUnifiedADData unifiedAd = ad;
        return unifiedAd == null ? "" : value(unifiedAd.getTitle());
    }

    @Override
    public String getIconUrl() {
        NativeUnifiedADData unifiedAd = ad;
        return unifiedAd == null ? "" : value(unifiedAd.getIconUrl());
    }

    @Override
    public long getPrice() {
        NativeUnifiedADData unifiedAd = ad;
        // The provider eCPM is returned as is, or 0 once destroyed.
        return unifiedAd == null ? 0L : unifiedAd.getECPM();
    }

    @Override
    public boolean isValid() {
        NativeUnifiedADData unifiedAd = ad;
        // Valid only while not released and the provider still reports the ad valid.
        return !released.get() && unifiedAd != null && unifiedAd.isValid();
    }

    @Override
    public int getImageMode() {
        NativeUnifiedADData unifiedAd = ad;
        // 2 = video creative, 1 = image creative
        return unifiedAd == null || unifiedAd.getAdPatternType() != 2 ? 1 : 2;
    }

    @Override
    public int getInteractionType() {
        NativeUnifiedADData unifiedAd = ad;
        // 1 = app download, 0 = other
        return unifiedAd != null && unifiedAd.isAppAd() ? 1 : 0;
    }

    @Override
    public boolean supportsVideoMuteControl() {
        return true;
    }

    @Override
    public boolean isVideoMutedByDefault() {
        return videoMuted;
    }

    @Override
    public void setVideoMuted(boolean muted) {
        NativeUnifiedADData unifiedAd = ad;
        // Ignored after destroy; before bind the value is still stored, so it becomes the
        // auto-play mute state.
        if (unifiedAd != null && !released.get()) {
            videoMuted = muted;
            unifiedAd.setVideoMute(muted);
        }
    }

    @Override
    public boolean updateFullscreenCreativeViews(List<View> creativeViews) {
        // Passes empty click and inferred lists, so a creative-only update rebinds with no click
        // views.
        return updateFullscreenInteractionViews(Collections.emptyList(), creativeViews, Collections.emptyList());
    }

    @Override
    public boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews, List<View> inferredViews) {
        NativeUnifiedADData unifiedAd = ad;
        Activity activity = boundActivity;
        NativeAdContainer container = boundContainer;
        FrameLayout.LayoutParams layoutParams = boundAttributionParams;
        // Returns false before a successful bind or after destroy, because the captured state is
        // missing or the flags say so.
        if (unifiedAd == null || activity == null || container == null || layoutParams == null
                || released.get() || !bound.get()) {
            return false;
        }
        bindCreativeViews(unifiedAd, activity, container, layoutParams, clickViews, creativeViews);
        AdapterNativeFullscreenBinding binding = boundBinding;
        // released is checked again because destroy may run while the views are being rebound.
        if (binding != null && !released.get()) {
            binding.attachProviderAttributionView(layoutParams);
        }
        return true;
    }

    @Override
    public void sendWin(long bidEcpm, long secondEcpm, String adnId) {
        NativeUnifiedADData unifiedAd = ad;
        if (unifiedAd != null) {
            // The win map is built from the bid and second price; the network id is not used.
            unifiedAd.sendWinNotification(Utils.getWinMap(bidEcpm, secondEcpm));
        }
    }

    @Override
    public void sendLoss(long secondEcpm, String winAdnId, String failureReason) {
        NativeUnifiedADData unifiedAd = ad;
        if (unifiedAd != null) {
            unifiedAd.sendLossNotification(Utils.getLossMap(secondEcpm, winAdnId, failureReason));
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // Null is replaced with NONE so listeners never need a null check.
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        NativeUnifiedADData unifiedAd = ad;
        // Gives an empty map once destroyed; otherwise the provider's extra info is converted by
        // AdapterAdMetadata.
        return unifiedAd == null ? Collections.emptyMap()
                : AdapterAdMetadata.fromProvider(unifiedAd.getExtraInfo());
    }

    private static void bindCreativeViews(NativeUnifiedADData unifiedAd,
                                          Activity activity,
                                          NativeAdContainer clickContainer,
                                          FrameLayout.LayoutParams layoutParams,
                                          List<View> clickViews,
                                          List<View> creativeViews) {
        // Null lists become empty ones and other lists are copied, so later edits to the caller's
        // lists do not reach the provider. Note that bindAdToView takes the creative list before
        // the click list.
        List<View> safeClickViews = clickViews == null ? Collections.<View>emptyList() : new ArrayList<>(clickViews);
        List<View> safeCreativeViews = creativeViews == null ? Collections.<View>emptyList() : new ArrayList<>(creativeViews);
        unifiedAd.bindAdToView(activity, clickContainer, layoutParams, safeCreativeViews, safeClickViews);
    }

    /**
     * Maps null to an empty string so getters and events never pass null text.
     */
    private static String value(String value) {
        return value == null ? "" : value;
    }
}
