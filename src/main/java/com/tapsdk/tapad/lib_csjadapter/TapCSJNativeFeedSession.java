/*
 * Wraps one provider feed ad so the adapter layer can price it, read its text, images, compliance
 * data and mode codes, and display it. The getters translate provider values into adapter values.
 * bind wires the caller's views and forwards provider click, show, video and download callbacks to
 * the event sink. Each callback reads the eventSink field when it fires, so a sink set after bind
 * still receives later events; until one is set, events go to AdapterAdEventSink.NONE. The
 * destroyed flag is shared state: after destroy, getPrice returns 0, isValid turns false and win
 * and loss reports are dropped.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import f3.f0_2;
import f3.f_2;
import f3.i0_2;
import f3.k0_2;
import f3.z_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapCSJNativeFeedSession implements AdapterNativeFeedSession {

    private final f0_2 feedAd;
    /**
     * Starts as NONE so callbacks always have a non-null sink to call, even before setEventSink
     * runs.
     */
    private AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    /**
     * The AtomicBoolean's compareAndSet in destroy lets only the first caller reach
     * feedAd.destroy.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    public TapCSJNativeFeedSession(f0_2 feedAd) {
        this.feedAd = feedAd;
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        // A null argument is replaced by NONE, keeping the non-null sink that every callback
        // relies on.
        this.eventSink =
                eventSink == null
                        ? AdapterAdEventSink.NONE
                        : eventSink;
    }

    @Override
    public long getPrice() {
        // Once destroyed, the price is reported as 0 instead of querying the released ad.
        return destroyed.get() ? 0 : Utils.getCSJPrice(feedAd);
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(
                feedAd.getMediaExtraInfo()
        );
    }

    @Override
    public boolean isValid() {
        return !destroyed.get();
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        final f_2 info =
                feedAd.getComplianceInfo();
        // Without provider compliance data, the shared EMPTY instance is returned instead of null.
        if (info == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        // Six provider fields are copied in constructor order; the seventh argument is always
        // passed as an empty string.
        return new AdapterAppComplianceInfo(
                info.getAppName(),
                info.getAppVersion(),
                info.getDeveloperName(),
                info.getPrivacyUrl(),
                info.getFunctionDescUrl(),
                info.getPermissionUrl(),
                ""
        );
    }

    @Override
    public int getInteractionType() {
        // Only a provider interaction type of 4 maps to 1; every other value, for example 3, maps
        // to 0.
        return feedAd.getInteractionType() == 4 ? 1 : 0;
    }

    @Override
    public void bind(
            Activity activity,
            AdapterNativeFeedBinding binding
    ) {
        // The container is also captured by the show callback below, so show events report this
        // view.
        FrameLayout container = binding.getContainer();
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();

        // A fresh FrameLayout is installed as the provider container before the ad registers its
        // views.
        binding.installProviderContainer(
                new FrameLayout(activity)
        );

        feedAd.setActivityForDownloadApp(
                activity
        );

        // The provider's ad logo bitmap is wrapped in a bar whose child fills it (-1 is
        // MATCH_PARENT) and added to the binding as an overlay.
        FrameLayout sidecarBar = new FrameLayout(activity);
        ImageView logo = new ImageView(activity);
        logo.setImageBitmap(
                feedAd.getAdLogo()
        );
        logo.setScaleType(
                ImageView.ScaleType.FIT_XY
        );
        sidecarBar.addView(
                logo,
                new FrameLayout.LayoutParams(
                        -1,
                        -1
                )
        );
        binding.addOverlay(sidecarBar);

        // When binding.isDoubleWindow() is true, creativeViews goes in the fourth argument and the
        // fifth is empty; otherwise the fourth is empty and creativeViews goes in the fifth.
        feedAd.registerViewForInteraction(
                container,
                null,
                clickViews,
                binding.isDoubleWindow()
                        ? creativeViews
                        : Collections.emptyList(),
                binding.isDoubleWindow()
                        ? Collections.emptyList()
                        : creativeViews,
                null,
                new k0_2.a_2() {
                    @Override
                    public void onAdClicked(
                            View view,
                            k0_2 provider
                    ) {
                        eventSink.onClick(view);
                    }

                    @Override
                    public void onAdCreativeClick(
                            View view,
                            k0_2 provider
                    ) {
                        eventSink.onCreativeClick(view);
                    }

                    @Override
                    public void onAdShow(k0_2 provider) {
                        // The show event reports the bound container, not the provider object
                        // passed in.
                        eventSink.onShow(container);
                    }
                }
        );

        // Download callbacks go through the downloadListener field, so its one-shot flags persist
        // across repeated binds of this session.
        feedAd.setDownloadListener(downloadListener);

        feedAd.setVideoAdListener(
                new f0_2.b_2() {
                    // Holds the last total duration seen in progress updates and is reported on
                    // completion; it stays 0 if no progress update arrives first.
                    long durationMs;

                    @Override
                    public void onProgressUpdate(
                            long current,
                            long duration
                    ) {
                        durationMs = duration;
                    }

                    @Override
                    public void onVideoLoad(
                            f0_2 provider
                    ) {
                        eventSink.onVideoPrepared();
                    }

                    @Override
                    public void onVideoError(
                            int code,
                            int extra
                    ) {
                        // The integer extra code is passed as text in the message argument, for
                        // example extra 7 becomes "7".
                        eventSink.onVideoFailure(
                                code,
                                String.valueOf(extra)
                        );
                    }

                    @Override
                    public void onVideoAdStartPlay(
                            f0_2 provider
                    ) {
                        eventSink.onVideoStart();
                    }

                    @Override
                    public void onVideoAdContinuePlay(
                            f0_2 provider
                    ) {
                    }

                    @Override
                    public void onVideoAdPaused(
                            f0_2 provider
                    ) {
                        eventSink.onVideoPause();
                    }

                    @Override
                    public void onVideoAdComplete(
                            f0_2 provider
                    ) {
                        eventSink.onVideoComplete(
                                durationMs
                        );
                    }
                }
        );
    }

    @Override
    public void destroy() {
        // compareAndSet makes destroy idempotent: a second call finds the flag already true and
        // does nothing.
        if (destroyed.compareAndSet(false, true)) {
            feedAd.destroy();
        }
    }

    @Override
    public void sendWin(
            long winPrice,
            long secondPrice,
            String secondRtbTag
    ) {
        if (!destroyed.get()) {
            // Only winPrice is forwarded, converted to double, and only while the session is not
            // destroyed.
            feedAd.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(
            long price,
            String lossBidder,
            String reason
    ) {
        if (!destroyed.get()) {
            // The loss is reported with the price as a double, the fixed code "102" and the
            // caller's reason.
            feedAd.loss(
                    (double) price,
                    "102",
                    reason
            );
        }
    }

    @Override
    public View getMediaView() {
        return feedAd.getAdView();
    }

    @Override
    public int getImageMode() {
        int mode = feedAd.getImageMode();
        // Provider image modes 5 and 15 are reported as video (2); any other mode, for example 3,
        // is reported as 1.
        return mode == 5 || mode == 15
                ? 2 // Video
                : 1;
    }

    @Override
    public String getTitle() {
        return feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd.getDescription();
    }

    @Override
    public String getIconUrl() {
        return feedAd.getIcon()
                .getImageUrl();
    }

    @Override
    public String getApkSize() {
        // The text is the plain decimal byte count from getAppSize, for example 1048576 becomes
        // "1048576", with no unit formatting.
        return String.valueOf(
                feedAd.getAppSize()
        );
    }

    @Override
    public long getApkSizeBytes() {
        return feedAd.getAppSize();
    }

    @Override
    public float getScore() {
        return feedAd.getAppScore();
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        // Builds a new list on each call, copying the URL, width and height of each provider image
        // in provider order.
        List<AdapterNativeImage> images =
                new ArrayList<>();
        for (
                i0_2 image
                        : feedAd.getImageList()
        ) {
            images.add(
                    new AdapterNativeImage(
                            image.getImageUrl(),
                            image.getWidth(),
                            image.getHeight()
                    )
            );
        }
        return images;
    }

    /**
     * One listener instance serves every bind of this session; its flags collapse repeated
     * provider callbacks into single start, completion and install events.
     */
    final z_2 downloadListener =
            new z_2() {
                // True while a download is running; pause and failure reset it so the next active
                // callback emits a fresh start.
                final AtomicBoolean isDownloading =
                        new AtomicBoolean(false);
                // Never reset, so completion is reported at most once per session.
                final AtomicBoolean hasFinished =
                        new AtomicBoolean(false);
                // Never reset, so installation is reported at most once per session.
                final AtomicBoolean hasInstalled =
                        new AtomicBoolean(false);

                @Override
                public void onIdle() {
                }

                @Override
                public void onDownloadActive(
                        long current,
                        long total,
                        String fileName,
                        String appName
                ) {
                    // Progress is skipped while current is 0; for example, an initial (0, 5000)
                    // callback sends no progress but still sends the start event below.
                    if (current > 0) {
                        eventSink.onDownloadProgress(
                                feedAd.getAppSize(),
                                current,
                                total,
                                appName,
                                fileName
                        );
                    }

                    // The compareAndSet flips false to true only once, so onDownloadStart fires on
                    // the first active callback after the start, a pause or a failure.
                    if (
                            isDownloading.compareAndSet(
                                    false,
                                    true
                            )
                    ) {
                        eventSink.onDownloadStart(
                                feedAd.getAppSize(),
                                appName,
                                fileName
                        );
                    }
                }

                @Override
                public void onDownloadPaused(
                        long current,
                        long total,
                        String fileName,
                        String appName
                ) {
                    isDownloading.set(false);

                    eventSink.onDownloadPause(
                            feedAd.getAppSize(),
                            current,
                            total,
                            appName,
                            fileName
                    );
                }

                @Override
                public void onDownloadFailed(
                        long current,
                        long total,
                        String fileName,
                        String appName
                ) {
                    isDownloading.set(false);

                    // Failure is reported with a fixed code of -1 and an empty message, alongside
                    // the byte counts.
                    eventSink.onDownloadFailure(
                            feedAd.getAppSize(),
                            current,
                            total,
                            appName,
                            fileName,
                            -1,
                            ""
                    );
                }

                @Override
                public void onDownloadFinished(
                        long total,
                        String fileName,
                        String appName
                ) {
                    if (
                            hasFinished.compareAndSet(
                                    false,
                                    true
                            )
                    ) {
                        eventSink.onDownloadComplete(
                                feedAd.getAppSize(),
                                total,
                                appName,
                                fileName
                        );
                    }
                }

                @Override
                public void onInstalled(
                        String fileName,
                        String appName
                ) {
                    if (
                            hasInstalled.compareAndSet(
                                    false,
                                    true
                            )
                    ) {
                        eventSink.onInstalled(
                                feedAd.getAppSize(),
                                appName,
                                fileName
                        );
                    }
                }
            };
}
