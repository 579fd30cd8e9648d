/*
 * Adapts one CSJ full-screen video ad into a hosted interstitial session. The constructor attaches
 * interaction and download listeners that forward to the current event sink. Show, price, metadata
 * and win/loss calls go to the ad while it is still held. destroy() only drops the reference;
 * after that every method sees a null ad and either does nothing or returns an empty map, 0 or
 * false.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import f3.b0_2;
import f3.g0_2;
import f3.z_2;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJInterstitialSession implements AdapterHostedInterstitialSession {
    /**
     * Not final because destroy() clears it. Each method copies it into a local once, so the value
     * cannot become null between the check and its use within that method.
     */
    private g0_2 ad;
    /**
     * Starts as NONE and never holds null, so the listeners call it without checks. Events that
     * arrive before a real sink is set are delivered to NONE instead.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJInterstitialSession(g0_2 ad) {
        this.ad = ad;
        bindInteractionEvents(ad);
        bindDownloadEvents(ad);
    }

    @Override
    public void show(Activity activity) {
        g0_2 ad = this.ad;
        if (ad != null) ad.showFullScreenVideoAd(activity);
    }


    @Override
    public Map<String, Object> getMetadata() {
        g0_2 ad = this.ad;
        return ad == null ? Collections.emptyMap() : AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        g0_2 ad = this.ad;
        return ad == null ? 0L : Utils.getCSJPrice(ad);
    }

    @Override
    public boolean isValid() {
        g0_2 ad = this.ad;
        // Valid only while the ad is still held and its expiration timestamp is later than the
        // current millisecond. A timestamp equal to now counts as expired.
        return ad != null && ad.getExpirationTimestamp() > System.currentTimeMillis();
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String winnerChannel) {
        b0_2 ad = this.ad;
        if (ad != null) ad.loss((double) winnerPrice, "102", winnerChannel);
    }

    @Override
    public void sendWin(long clearPrice, long secondaryPrice, String currency) {
        b0_2 ad = this.ad;
        if (ad != null) ad.win((double) clearPrice);
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        // Null is mapped back to NONE to keep the never-null rule the listeners depend on.
        eventSink = sink == null ? AdapterAdEventSink.NONE : sink;
    }

    @Override
    public void destroy() {
        // Only clears the reference. Afterwards isValid returns false, and show, win and loss do
        // nothing.
        ad = null;
    }


    private void bindInteractionEvents(g0_2 ad) {
        ad.setFullScreenVideoAdInteractionListener(new g0_2.a_2() {
            @Override
            public void onAdShow() {
                // The full-screen callbacks carry no view, so show and click are reported with
                // null.
                eventSink.onShow(null);
            }

            @Override
            public void onAdVideoBarClick() {
                eventSink.onClick(null);
            }

            @Override
            public void onAdClose() {
                eventSink.onClose();
            }

            @Override
            public void onVideoComplete() {
                eventSink.onVideoComplete(0L);
            }

            @Override
            public void onSkippedVideo() {
                eventSink.onSkip();
            }
        });
    }

    private void bindDownloadEvents(g0_2 ad) {
        ad.setDownloadListener(new z_2() {
            // Same once-only scheme as the express session: start fires once per active run and is
            // re-armed by a pause or failure, while finished and installed fire at most once.
            // There is no sink check, so events before a sink is set use up these flags on NONE.
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (downloading.compareAndSet(false, true)) {
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (finished.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    eventSink.onInstalled(0L, appName, fileName);
                }
            }
        });
    }
}
