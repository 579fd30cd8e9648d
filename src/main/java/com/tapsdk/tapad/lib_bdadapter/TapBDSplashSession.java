package com.tapsdk.tapad.lib_bdadapter;

import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Baidu splash the SDK shows into the host's container; the loader forwards its events here. */
final class TapBDSplashSession implements AdapterHostedSplashSession {
    private static final long EXPIRATION_MILLIS = 30L * 60L * 1000L;
    private final SplashAd ad;
    private final long expirationTimestamp = System.currentTimeMillis() + EXPIRATION_MILLIS;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapBDSplashSession(SplashAd ad) {
        this.ad = ad;
    }

    @Override
    public void show(ViewGroup container) {
        if (!destroyed.get()) {
            ad.show(container);
        }
    }

    @Override
    public long getExpirationTimestamp() {
        return expirationTimestamp;
    }

    @Override
    public Map<String, Object> getMetadata() {
        if (destroyed.get()) {
            return Collections.emptyMap();
        }
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("request_id", ad.getAdDataForKey("request_id"));
        return AdapterAdMetadata.fromProvider(metadata);
    }

    @Override
    public long getPrice() {
        try {
            return destroyed.get() ? 0L : Long.parseLong(ad.getECPMLevel());
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String winner) {
        if (!destroyed.get()) {
            ad.biddingSuccess(Utils.getSecondInfo(winPrice, secondPrice), null);
        }
    }

    @Override
    public void sendLoss(long price, String reason, String winner) {
        if (!destroyed.get()) {
            ad.biddingFail(Utils.getWinInfo(price, reason, winner), null);
        }
    }

    @Override
    public boolean isValid() {
        return !destroyed.get() && ad.isReady() && System.currentTimeMillis() < expirationTimestamp;
    }

    @Override
    public void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            ad.destroy();
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    private AdapterAdEventSink sink() {
        return destroyed.get() ? AdapterAdEventSink.NONE : eventSink;
    }

    void onShow() {
        sink().onShow(null);
    }

    void onClick() {
        sink().onClick(null);
    }

    void onSkip() {
        sink().onSkip();
    }

    void onClose() {
        sink().onClose();
    }

    void onRenderFailure(int code, String message) {
        sink().onRenderFailure(null, code, message);
    }
}
