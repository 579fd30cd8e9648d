/*
 * Wraps a loaded GDT SplashAD so the mediation layer can read its price and metadata, send bid
 * results, show it and release it through AdapterHostedSplashSession. Each ad-backed method reads
 * the ad field into a local once. After destroy() has nulled that field, these methods return
 * empty metadata, a price of 0 or false, or do nothing. The package-private onClick, onClose and
 * onShow forward to whichever sink setEventSink last installed.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.view.ViewGroup;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.splash.SplashAD;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_gdtadapter.utils.Utils;

import java.util.Collections;
import java.util.Map;

final class TapGDTSplashSession implements AdapterHostedSplashSession {
    /**
     * Starts as NONE, and setEventSink maps null back to NONE, so the on* forwarders can call the
     * sink without a null check.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;
    /**
     * This field is not final because destroy() clears it, and every method below treats a null
     * here as a session with no ad.
     */
    private SplashAD ad;
    private final long expirationTimestamp;

    TapGDTSplashSession(SplashAD ad, long expirationTimestamp) {
        this.ad = ad;
        this.expirationTimestamp = expirationTimestamp;
    }

    @Override
    public Map<String, Object> getMetadata() {
        // Reading the field once means the null check and the provider call use the same
        // reference.
        LiteAbstractAD ad = this.ad;
        return ad == null ? Collections.<String, Object>emptyMap() : AdapterAdMetadata.fromProvider(ad.getExtraInfo());
    }

    @Override
    public long getPrice() {
        LiteAbstractAD ad = this.ad;
        return ad == null ? 0L : ad.getECPM();
    }

    @Override
    public boolean isValid() {
        LiteAbstractAD ad = this.ad;
        return ad != null && ad.isValid();
    }

    @Override
    public void sendLoss(long price, String reason, String winnerAdnId) {
        LiteAbstractAD ad = this.ad;
        if (ad != null) {
            ad.sendLossNotification(Utils.getLossMap(price, reason, winnerAdnId));
        }
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String adnId) {
        LiteAbstractAD ad = this.ad;
        if (ad != null) {
            // adnId is not forwarded; only the win price and the second price go into the
            // notification map.
            ad.sendWinNotification(Utils.getWinMap(winPrice, secondPrice));
        }
    }

    @Override
    public void show(ViewGroup container) {
        SplashAD ad = this.ad;
        if (ad != null) {
            ad.showAd(container);
        }
    }

    @Override
    public void destroy() {
        // Only drops the reference; nothing is called on the SplashAD itself.
        ad = null;
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    void onClick() {
        eventSink.onClick(null);
    }

    void onClose() {
        eventSink.onClose();
    }

    void onShow() {
        eventSink.onShow(null);
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }
}
