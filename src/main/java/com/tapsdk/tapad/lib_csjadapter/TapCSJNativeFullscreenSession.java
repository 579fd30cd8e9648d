/*
 * Wraps one provider native ad as both a reward and an interstitial full-screen session. bind runs
 * at most once: it claims the bound flag and records the host root and media slot. It then applies
 * the attribution bitmap, registers interaction views, and moves the provider's video view into
 * the media slot when the ad is video. Finally it attaches the listener fields that forward
 * provider callbacks to the current event sink. The updateFullscreen methods re-register views
 * against the recorded root while bound and not released. destroy nulls the ad and recorded views,
 * detaches the listeners and destroys the provider, after which the getters return empty defaults
 * and isValid is false.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeRewardSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import f3.b0_2;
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

final class TapCSJNativeFullscreenSession
        implements
        AdapterNativeRewardSession,
        AdapterNativeInterstitialSession {

    /**
     * Set once by destroy; it blocks later binds and view updates and makes a second destroy
     * return early.
     */
    private final AtomicBoolean released =
            new AtomicBoolean(false);
    /**
     * Set by the first successful bind and never cleared, so a second bind throws.
     */
    private final AtomicBoolean bound =
            new AtomicBoolean(false);
    /**
     * True from the first active download callback until the next finish, failure or pause; it
     * gates onDownloadStart.
     */
    private final AtomicBoolean downloadStarted =
            new AtomicBoolean(false);
    /**
     * Not final because destroy nulls it; each reader copies it into a local first, so the null
     * check and the later calls use the same reference.
     */
    private f0_2 ad;
    /**
     * Volatile, so provider callbacks arriving on other threads see the sink most recently passed
     * to setEventSink.
     */
    private volatile AdapterAdEventSink eventSink =
            AdapterAdEventSink.NONE;
    /**
     * Recorded by bind: the root is reused for re-registration and show events, and the media slot
     * is always added as a click view.
     */
    private FrameLayout boundRoot;
    private ViewGroup boundMediaSlot;

    TapCSJNativeFullscreenSession(f0_2 ad) {
        this.ad = ad;
    }

    @Override
    public FrameLayout createActivityRoot(Activity activity) {
        return new FrameLayout(activity);
    }

    @Override
    public void setEventSink(
            AdapterAdEventSink eventSink
    ) {
        this.eventSink =
                eventSink == null ?
                        AdapterAdEventSink.NONE :
                        eventSink;
    }

    @Override
    public long getPrice() {
        f0_2 provider = ad;
        // After destroy the ad is null, so the price becomes 0.
        return provider == null ? 0
                : Utils.getCSJPrice(provider);
    }

    @Override
    public String getTitle() {
        k0_2 provider = ad;
        // A released ad and a null provider title both yield "".
        return provider == null ?
                "" : value(provider.getTitle());
    }

    @Override
    public String getDescription() {
        k0_2 provider = ad;
        return provider == null ? "" :
                value(provider.getDescription());
    }

    @Override
    public int getImageMode() {
        f0_2 provider = ad;
        // Returns 2 only for a live video ad; returns 1 for image ads and after destroy.
        return provider != null
                && isVideo(provider) ? 2 : 1;
    }

    @Override
    public int getInteractionType() {
        k0_2 provider = ad;
        return provider != null
                && provider.getInteractionType()
                == 4 ? 1 : 0;
    }

    @Override
    public String getIconUrl() {
        k0_2 provider = ad;
        // A released ad, a missing icon and a null URL all yield "".
        i0_2 icon = provider == null ?
                null : provider.getIcon();
        return icon == null ? ""
                : value(icon.getImageUrl());
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        f0_2 provider = ad;
        if (provider == null) {
            return Collections.emptyList();
        }
        List<AdapterNativeImage> images =
                new ArrayList<>();
        // A video ad contributes only its cover image; an image ad copies its image list. addImage
        // drops null entries and blank URLs, so the result can be empty.
        if (isVideo(provider)) {
            addImage(
                    images,
                    provider.getVideoCoverImage()
            );
        } else if (provider.getImageList()
                != null) {
            for (i0_2 image :
                    provider.getImageList()) {
                addImage(images, image);
            }
        }
        return images;
    }

    @Override
    public long getApkSizeBytes() {
        k0_2 provider = ad;
        // Negative sizes are clamped, for example -1 becomes 0.
        return provider == null ? 0L :
                Math.max(0L,
                        provider.getAppSize());
    }

    @Override
    public Map<String, Object> getMetadata() {
        k0_2 provider = ad;
        return provider == null ?
                Collections.emptyMap() :
                AdapterAdMetadata.fromProvider(
                        provider.getMediaExtraInfo()
                );
    }

    @Override
    public boolean isValid() {
        return !released.get() && ad != null;
    }

    @Override
    public AdapterAppComplianceInfo
    getComplianceInfo() {
        k0_2 provider = ad;
        f_2 info = provider == null ?
                null : provider.getComplianceInfo();
        return info == null ?
                AdapterAppComplianceInfo.EMPTY :
                new AdapterAppComplianceInfo(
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
    public boolean supportsVideoMuteControl() {
        return false;
    }

    @Override
    public void bind(
            Activity activity,
            AdapterNativeFullscreenBinding binding) {
        f0_2 provider = ad;
        // Throws when the ad is gone, the session is released or it is already bound. The
        // compareAndSet is evaluated last, so a released session is not marked bound.
        if (provider == null ||
                released.get() ||
                !bound.compareAndSet(false, true)) {
            throw new IllegalStateException(
                    "CSJ native full-screen " +
                            "provider is unavailable"
            );
        }

        FrameLayout root = binding.getHostRoot();
        ViewGroup mediaSlot = binding.getMediaSlot();
        // Recorded before registration because registerInteractionViews reads boundMediaSlot to
        // add it as a click view.
        boundRoot = root;
        boundMediaSlot = mediaSlot;
        List<View> clickViews =
                binding.getClickViews();
        List<View> creativeViews =
                binding.getCreativeViews();
        // Any failure while fetching or applying the attribution bitmap is swallowed so it cannot
        // abort bind.
        try {
            Bitmap adLogo =
                    provider.getAdLogo();
            if (adLogo != null) {
                binding.applyProviderAttributionBitmap(
                        adLogo
                );
            }
        } catch (Throwable ignored) {
        }

        provider.setActivityForDownloadApp(activity);
        registerInteractionViews(
                provider,
                root,
                clickViews,
                creativeViews,
                binding.getDirectDownloadViews()
        );

        if (isVideo(provider)) {
            View media = provider.getAdView();
            // The sink receives the view, which may be null, before the null check throws.
            eventSink.onViewAcquired(media);
            if (media == null) {
                throw new IllegalStateException(
                        "CSJ native full-screen " +
                                "video view is unavailable"
                );
            }
            // The view is detached from its current parent first, because Android refuses to add a
            // view that already has a parent.
            ViewParent parent = media.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent)
                        .removeView(media);
            }
            // The slot is emptied, then the media view is added filling it (-1 is MATCH_PARENT).
            mediaSlot.removeAllViews();
            mediaSlot.addView(
                    media,
                    new ViewGroup.LayoutParams(-1, -1)
            );
        }

        // Listeners are attached after the views are in place; the video listener is attached only
        // for video ads.
        provider.setDownloadListener(
                downloadListener
        );
        if (isVideo(provider)) {
            provider.setVideoAdListener(
                    videoListener
            );
        }
    }

    @Override
    public boolean
    updateFullscreenCreativeViews(
            List<View> nextCreativeViews) {
        // Click and direct-download lists are passed empty, but registerInteractionViews still
        // adds the media slot as a click view.
        return updateFullscreenInteractionViews(
                Collections.emptyList(),
                nextCreativeViews,
                Collections.emptyList()
        );
    }

    @Override
    public boolean
    updateFullscreenInteractionViews(
            List<View> nextClickViews,
            List<View> nextCreativeViews,
            List<View> nextDirectDownloadViews) {
        f0_2 provider = ad;
        FrameLayout root = boundRoot;
        // Returns false without registering when not bound, released, or missing the ad or root;
        // otherwise it re-registers and returns true.
        if (provider == null ||
                root == null ||
                released.get() ||
                !bound.get()) {
            return false;
        }
        registerInteractionViews(
                provider,
                root,
                nextClickViews,
                nextCreativeViews,
                nextDirectDownloadViews
        );
        return true;
    }

    @Override
    public void destroy() {
        // Only the first caller proceeds; later calls return immediately.
        if (!released.compareAndSet(
                false,
                true
        )) {
            return;
        }
        f0_2 provider = ad;
        // The fields are cleared before teardown, so getters, updates and show events see the
        // released state.
        ad = null;
        boundRoot = null;
        boundMediaSlot = null;
        if (provider != null) {
            // Failures while detaching listeners are ignored so provider.destroy still runs.
            try {
                provider.setDownloadListener(null);
            } catch (Exception ignored) {
            }
            try {
                provider.setVideoAdListener(null);
            } catch (Exception ignored) {
            }
            provider.destroy();
        }
    }

    @Override
    public void sendWin(
            long winPrice,
            long secondPrice,
            String secondRtbTag) {
        // The ad is read once; after destroy it is null and no win is reported.
        b0_2 provider = ad;
        if (provider != null) {
            provider.win((double) winPrice);
        }
    }

    @Override
    public void sendLoss(
            long lossPrice,
            String winnerRtbTag,
            String lossReason) {
        b0_2 provider = ad;
        if (provider != null) {
            // The loss is reported with the price as a double, the fixed code "102" and the
            // caller's loss reason.
            provider.loss(
                    (double) lossPrice,
                    "102",
                    lossReason
            );
        }
    }

    /**
     * One instance is passed on every registration, from bind and from each view update.
     */
    private final k0_2.a_2 interactionListener =
            new k0_2.a_2() {
                @Override
                public void onAdShow(
                        k0_2 provider) {
                    // boundRoot is read at callback time, so a show arriving after destroy reports
                    // null.
                    FrameLayout activeRoot =
                            boundRoot;
                    eventSink.onShow(activeRoot);
                }

                @Override
                public void onAdClicked(
                        View view,
                        k0_2 provider) {
                    eventSink.onClick(view);
                }

                @Override
                public void onAdCreativeClick(
                        View view,
                        k0_2 provider) {
                    eventSink
                            .onCreativeClick(view);
                }
            };

    private final z_2 downloadListener =
            new z_2() {
                @Override
                public void onIdle() {
                }

                @Override
                public void onDownloadActive(
                        long current,
                        long total,
                        String fileName,
                        String appName) {
                    // Start fires once per download run; progress below is sent on every active
                    // callback, including a current of 0.
                    if (downloadStarted
                            .compareAndSet(false, true)) {
                        eventSink.onDownloadStart(
                                getApkSizeBytes(),
                                appName,
                                fileName
                        );
                    }
                    eventSink.onDownloadProgress(
                            getApkSizeBytes(),
                            current,
                            total,
                            appName,
                            fileName
                    );
                }

                @Override
                public void onDownloadFinished(
                        long total,
                        String fileName,
                        String appName) {
                    // The reset means a later active callback, for example after a restart, emits
                    // a new start.
                    downloadStarted.set(false);
                    eventSink.onDownloadComplete(
                            getApkSizeBytes(),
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
                        String appName) {
                    downloadStarted.set(false);
                    eventSink.onDownloadFailure(
                            getApkSizeBytes(),
                            current,
                            total,
                            appName,
                            fileName,
                            -1,
                            ""
                    );
                }

                @Override
                public void onDownloadPaused(
                        long current,
                        long total,
                        String fileName,
                        String appName) {
                    downloadStarted.set(false);
                    eventSink.onDownloadPause(
                            getApkSizeBytes(),
                            current,
                            total,
                            appName,
                            fileName
                    );
                }

                @Override
                public void onInstalled(
                        String fileName,
                        String appName) {
                    // Installation is forwarded on every callback, with no one-shot guard.
                    eventSink.onInstalled(
                            getApkSizeBytes(),
                            appName,
                            fileName
                    );
                }
            };

    private final f0_2.b_2 videoListener =
            new f0_2.b_2() {
                private long durationMs;

                @Override
                public void onProgressUpdate(
                        long currentMs,
                        long totalMs) {
                    // Negative totals are clamped to 0 before being stored for the completion
                    // event.
                    durationMs = Math.max(
                            0L,
                            totalMs
                    );
                }

                @Override
                public void onVideoLoad(
                        f0_2 provider) {
                    eventSink.onVideoPrepared();
                }

                @Override
                public void onVideoError(
                        int errorCode,
                        int extraCode) {
                    eventSink.onVideoFailure(
                            errorCode,
                            String.valueOf(extraCode)
                    );
                }

                @Override
                public void onVideoAdStartPlay(
                        f0_2 provider) {
                    eventSink.onVideoStart();
                }

                @Override
                public void onVideoAdContinuePlay(
                        f0_2 provider) {
                    eventSink.onVideoResume();
                }

                @Override
                public void onVideoAdPaused(
                        f0_2 provider) {
                    eventSink.onVideoPause();
                }

                @Override
                public void onVideoAdComplete(
                        f0_2 provider) {
                    eventSink.onVideoComplete(
                            durationMs
                    );
                }
            };

    private void registerInteractionViews(
            f0_2 provider,
            FrameLayout root,
            List<View> rawClickViews,
            List<View> rawCreativeViews,
            List<View> rawDirectDownloadViews) {
        // The caller's list is copied so that adding the media slot never modifies it; a null list
        // becomes empty.
        List<View> clickViews =
                rawClickViews == null ?
                        new ArrayList<>() :
                        new ArrayList<>(rawClickViews);
        // The contains check keeps the media slot from appearing twice when the caller's list
        // already includes it.
        if (boundMediaSlot != null &&
                !clickViews.contains(
                        boundMediaSlot
                )) {
            clickViews.add(boundMediaSlot);
        }
        provider.registerViewForInteraction(
                root,
                null,
                clickViews,
                rawCreativeViews == null ?
                        Collections.emptyList() :
                        new ArrayList<>(
                                rawCreativeViews
                        ),
                rawDirectDownloadViews == null ?
                        Collections.emptyList() :
                        new ArrayList<>(
                                rawDirectDownloadViews
                        ),
                null,
                interactionListener
        );
    }

    private static boolean isVideo(
            f0_2 provider) {
        int mode = provider.getImageMode();
        // Modes 5 and 15 count as video, matching getImageMode's mapping to 2.
        return mode == 5 || mode == 15;
    }

    private static void addImage(
            List<AdapterNativeImage> target,
            i0_2 image) {
        // Null images and null or empty URLs are skipped; for example, an image with URL "" is not
        // added.
        if (image == null ||
                value(image.getImageUrl())
                        .isEmpty()) {
            return;
        }
        target.add(
                new AdapterNativeImage(
                        image.getImageUrl(),
                        image.getWidth(),
                        image.getHeight()
                )
        );
    }

    private static String value(
            String value) {
        return value == null ? "" : value;
    }
}
