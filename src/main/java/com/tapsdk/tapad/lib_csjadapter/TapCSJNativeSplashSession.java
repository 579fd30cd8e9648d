/*
 * Wraps one provider feed ad as a native splash session: it exposes the ad's text, images, price
 * and compliance data, and forwards the provider's click, show, download and video callbacks to
 * the current event sink. bind must run first, because it installs the containers, records the
 * host container, attaches the logo and registers the interaction views and listeners.
 * updateSplashInteractionViews can then re-register views on that same container. destroy flips
 * the shared released flag, which makes every listener drop later callbacks, and then clears the
 * ad so the getters fall back to empty values.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterAppComplianceInfo;
import com.tapsdk.tapad.group.adapter.AdapterNativeImage;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterViewSupport;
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

final class TapCSJNativeSplashSession implements AdapterNativeSplashSession {
    /**
     * Fixed lifetime of a session, counted from its creation.
     */
    private static final long DEFAULT_EXPIRATION_MILLIS = 30L * 60L * 1000L;

    private f0_2 feedAd;
    private View adLogoView;
    private FrameLayout boundContainer;
    private final boolean doubleWindow;
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final long expirationTimestamp = System.currentTimeMillis() + DEFAULT_EXPIRATION_MILLIS;
    /**
     * Volatile and never null: setEventSink swaps in NONE for null, so callbacks on provider
     * threads can call it without checks.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJNativeSplashSession(f0_2 feedAd, boolean doubleWindow) {
        this.feedAd = feedAd;
        this.doubleWindow = doubleWindow;
    }

    @Override
    public boolean isValid() {
        return feedAd != null;
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public void bind(Activity activity, AdapterNativeSplashBinding binding) {
        // Reads the field once into a local so a concurrent destroy cannot null it halfway through
        // binding.
        final f0_2 nativeFullScreenAd = feedAd;
        if (nativeFullScreenAd == null) {
            throw new IllegalStateException("csj native ad is null");
        }
        binding.installProviderContainer(new FrameLayout(activity));
        FrameLayout splashContainer = binding.getHostContainer();
        // Stored so updateSplashInteractionViews can re-register on the same container; until bind
        // runs, that method returns false.
        this.boundContainer = splashContainer;
        List<View> clickViews = binding.getClickViews();
        List<View> creativeViews = binding.getCreativeViews();
        final Bitmap bitmap = nativeFullScreenAd.getAdLogo();
        // The provider logo is drawn by this class only when the binding does not take the bitmap
        // itself.
        if (!binding.applyProviderAttributionBitmap(bitmap)) {
            addCsjAdLogo(activity, splashContainer, bitmap, binding.getAdLogoLayoutParams());
        }
        // The views and listeners are attached after the logo, so the logo view is already in the
        // container when it is registered.
        nativeFullScreenAd.setActivityForDownloadApp(activity);
        registerInteractionViews(nativeFullScreenAd, splashContainer, clickViews, creativeViews, Collections.<View>emptyList());
        nativeFullScreenAd.setDownloadListener(downloadListener);
        nativeFullScreenAd.setVideoAdListener(videoAdListener);
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public View getMediaView(Context context) {
        return feedAd == null ? null : feedAd.getAdView();
    }

    /**
     * Adds the provider logo at most once while it is attached, sized to 32 × 14 dp; a null bitmap
     * adds nothing.
     */
    private void addCsjAdLogo(Activity activity, FrameLayout container, Bitmap bitmap, FrameLayout.LayoutParams layoutParams) {
        if (adLogoView != null && adLogoView.getParent() != null) {
            // 已经添加logo
            return;
        }

        if (bitmap == null) {
            return;
        }

        FrameLayout logoContainerLayout = new FrameLayout(activity);

        ImageView logoImageView = new ImageView(activity);
        logoImageView.setImageBitmap(bitmap);
        logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoContainerLayout.addView(logoImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(
                    AdapterViewSupport.dpToPx(activity, 32),
                    AdapterViewSupport.dpToPx(activity, 14)
            );
        }
        // Width and height are forced to 32 × 14 dp even when the caller supplies params, and
        // those params are changed in place; any other settings they carry are kept.
        layoutParams.width = AdapterViewSupport.dpToPx(activity, 32);
        layoutParams.height = AdapterViewSupport.dpToPx(activity, 14);
        container.addView(logoContainerLayout, layoutParams);
        adLogoView = logoContainerLayout;
    }

    /**
     * Registers the views on the provider ad with a callback that forwards clicks, creative clicks
     * and shows to the sink, skipping them once released.
     */
    private void registerInteractionViews(
        f0_2 nativeFullScreenAd,
        FrameLayout container,
        List<View> clickViews,
        List<View> creativeViews,
        List<View> feedbackViews
    ) {
        List<View> safeCreativeViews;
        List<View> safeFeedbackViews;
        // With doubleWindow the creative and feedback lists go to their own slots; otherwise the
        // creative slot gets an empty list and the caller's creative views go into the slot that
        // double-window mode fills with feedback views.
        if (doubleWindow) {
            safeCreativeViews = safeViews(creativeViews);
            safeFeedbackViews = safeViews(feedbackViews);
        } else {
            safeCreativeViews = Collections.<View>emptyList();
            safeFeedbackViews = safeViews(creativeViews);
        }
        nativeFullScreenAd.registerViewForInteraction(
            container,
            null,
            safeViews(clickViews),
            safeCreativeViews,
            safeFeedbackViews,
            null,
            new k0_2.a_2() {
                @Override
                public void onAdClicked(View view, k0_2 ad) {
                    if (released.get()) return;
                    eventSink.onClick(view);
                }

                @Override
                public void onAdCreativeClick(View view, k0_2 ad) {
                    if (released.get()) return;
                    eventSink.onCreativeClick(view);
                }

                @Override
                public void onAdShow(k0_2 ad) {
                    if (released.get()) return;
                    // Reports the bound container as the shown view rather than any view from the
                    // provider.
                    eventSink.onShow(container);
                }
            }
        );
    }

    @Override
    public String getTitle() {
        return feedAd == null ? "" : feedAd.getTitle();
    }

    @Override
    public String getDescription() {
        return feedAd == null ? "" : feedAd.getDescription();
    }

    @Override
    public String getIconUrl() {
        final i0_2 icon = feedAd == null ? null : feedAd.getIcon();
        return icon == null ? "" : icon.getImageUrl();
    }

    @Override
    public int getImageMode() {
        // Maps the provider image mode to two values: 5 or 15 give 2, and every other mode,
        // including no ad, gives 1.
        if (feedAd == null) return 1;
        final int imageMode = feedAd.getImageMode();
        switch (imageMode) {
            case 5:
            case 15:
                return 2;
            default:
                return 1;
        }
    }

    @Override
    public List<AdapterNativeImage> getImages() {
        // A null image list, or no ad, yields an immutable empty list; null entries in the list
        // are skipped.
        if (feedAd == null || feedAd.getImageList() == null) {
            return Collections.emptyList();
        }
        ArrayList<AdapterNativeImage> images = new ArrayList<>();
        for (i0_2 image : feedAd.getImageList()) {
            if (image == null) {
                continue;
            }
            images.add(new AdapterNativeImage(image.getImageUrl(), image.getWidth(), image.getHeight()));
        }
        return images;
    }

    @Override
    public int getInteractionType() {
        // Only provider interaction type 4 maps to 1; any other type, or no ad, gives 0.
        return feedAd != null && feedAd.getInteractionType() == 4
            ? 1
            : 0;
    }

    @Override
    public AdapterAppComplianceInfo getComplianceInfo() {
        final f_2 complianceInfo = feedAd == null ? null : feedAd.getComplianceInfo();
        if (complianceInfo == null) {
            return AdapterAppComplianceInfo.EMPTY;
        }
        // The last field is always passed as an empty string, since the provider object offers no
        // value for it here.
        return new AdapterAppComplianceInfo(
            complianceInfo.getAppName(),
            complianceInfo.getAppVersion(),
            complianceInfo.getDeveloperName(),
            complianceInfo.getPrivacyUrl(),
            complianceInfo.getFunctionDescUrl(),
            complianceInfo.getPermissionUrl(),
            ""
        );
    }

    @Override
    public long getApkSizeBytes() {
        return feedAd == null ? 0L : feedAd.getAppSize();
    }

    @Override
    public long getPrice() {
        return feedAd == null ? 0L : Utils.getCSJPrice(feedAd);
    }

    @Override
    public Map<String, Object> getMetadata() {
        return feedAd == null ? Collections.<String, Object>emptyMap()
            : AdapterAdMetadata.fromProvider(feedAd.getMediaExtraInfo());
    }

    @Override
    public boolean updateSplashInteractionViews(
        List<View> clickViews,
        List<View> creativeViews,
        List<View> feedbackViews) {
        final f0_2 nativeFullScreenAd = feedAd;
        final FrameLayout container = this.boundContainer;
        // Returns false and registers nothing before bind, after destroy, or once the ad is gone.
        if (nativeFullScreenAd == null || container == null || released.get()) {
            return false;
        }
        registerInteractionViews(nativeFullScreenAd, container, clickViews, creativeViews, feedbackViews);
        return true;
    }

    /**
     * Null and empty lists become an immutable empty list; others are copied, so later changes to
     * the caller's list do not alter what was registered.
     */
    private static List<View> safeViews(List<View> views) {
        if (views == null || views.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(views);
    }

    @Override
    public void destroy() {
        // compareAndSet lets only the first call run the teardown; later or concurrent calls
        // return at once.
        if (!released.compareAndSet(false, true)) {
            return;
        }
        final f0_2 nativeFullScreenAd = feedAd;
        // The fields are cleared before the provider calls, so getters and
        // updateSplashInteractionViews see the released state right away.
        feedAd = null;
        boundContainer = null;
        adLogoView = null;
        if (nativeFullScreenAd != null) {
            // Each listener detach is caught on its own so that an exception from one cannot stop
            // the final destroy of the ad.
            try {
                nativeFullScreenAd.setDownloadListener(null);
            } catch (Exception ignored) {
            }
            try {
                nativeFullScreenAd.setVideoAdListener(null);
            } catch (Exception ignored) {
            }
            nativeFullScreenAd.destroy();
        }
    }

    @Override
    public void sendWin(long price, long secondPrice, String currency) {
        final f0_2 nativeFullScreenAd = feedAd;
        if (nativeFullScreenAd != null) {
            // Only the price is forwarded, converted to double; secondPrice and currency are not
            // used.
            nativeFullScreenAd.win((double) price);
        }
    }

    @Override
    public void sendLoss(long myPrice, String reason, String winnerPrice) {
        final f0_2 nativeFullScreenAd = feedAd;
        if (nativeFullScreenAd != null) {
            // The reason argument is not forwarded; a fixed code string is sent together with
            // myPrice as a double and the winner price.
            nativeFullScreenAd.loss((double) myPrice, "102", winnerPrice);
        }
    }

    /**
     * Reports the download start, completion and install to the sink with the ad's APK size;
     * events after release are dropped.
     */
    private final z_2 downloadListener = new z_2() {
        private final AtomicBoolean isDownloading = new AtomicBoolean(false);
        private final AtomicBoolean hasFinished = new AtomicBoolean(false);
        private final AtomicBoolean hasInstalled = new AtomicBoolean(false);

        @Override
        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            if (released.get()) return;
            // Start is reported once per download run; a pause or failure clears the flag, so the
            // next active callback reports a new start.
            if (isDownloading.compareAndSet(false, true)) {
                eventSink.onDownloadStart(getApkSizeBytes(), appName, fileName);
            }
        }

        @Override
        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            if (released.get()) return;
            isDownloading.set(false);
             eventSink.onDownloadFailure(
                    getApkSizeBytes(), totalBytes, currBytes, appName, fileName, -1, "");
        }

        @Override
        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            if (released.get()) return;
            // Completion and install are each reported at most once per session, however often the
            // provider repeats them.
            if (hasFinished.compareAndSet(false, true)) {
                eventSink.onDownloadComplete(getApkSizeBytes(), totalBytes, appName, fileName);
            }
        }

        @Override
        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            if (released.get()) return;
            isDownloading.set(false);
            eventSink.onDownloadPause(getApkSizeBytes(), totalBytes, currBytes, appName, fileName);
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onInstalled(String fileName, String appName) {
            if (released.get()) return;
            if (hasInstalled.compareAndSet(false, true)) {
                eventSink.onInstalled(getApkSizeBytes(), appName, fileName);
            }
        }
    };

    private final f0_2.b_2 videoAdListener = new f0_2.b_2() {
        // Holds the latest duration from progress updates so completion can report it; if no
        // update arrived, completion reports 0.
        private long duration;

        @Override
        public void onVideoLoad(f0_2 ad) {
            if (released.get()) return;
            eventSink.onVideoPrepared();
        }

        @Override
        public void onVideoError(int errorCode, int extraCode) {
            if (released.get()) return;
            eventSink.onVideoFailure(errorCode, String.valueOf(extraCode));
        }

        @Override
        public void onVideoAdStartPlay(f0_2 ad) {
            if (released.get()) return;
            eventSink.onVideoStart();
        }

        @Override
        public void onVideoAdContinuePlay(f0_2 ad) {
            if (released.get()) return;
            eventSink.onVideoResume();
        }

        @Override
        public void onProgressUpdate(long currentPosition, long duration) {
            if (released.get()) return;
            this.duration = duration;
        }

        @Override
        public void onVideoAdPaused(f0_2 ad) {
            if (released.get()) return;
            eventSink.onVideoPause();
        }

        @Override
        public void onVideoAdComplete(f0_2 ad) {
            if (released.get()) return;
            eventSink.onVideoComplete(duration);
        }
    };
}
