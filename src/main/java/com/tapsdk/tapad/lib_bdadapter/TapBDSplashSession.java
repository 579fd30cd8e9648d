/*
 * Wraps one loaded Baidu SplashAd for the host. show hands a container to Baidu, and the
 * package-level on methods forward Baidu's callbacks to whichever event sink is set. sendWin and
 * sendLoss report bidding results in maps built by Utils. A destroyed flag stops show and both
 * bidding reports after destroy. The session counts as valid only until 30 minutes after
 * construction.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.SplashAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** A Baidu splash ad, which Baidu renders into the host's container itself. */
final class TapBDSplashSession implements AdapterHostedSplashSession {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, so a session built at time t is valid until t + 1,800,000.
     */
    private static final long EXPIRATION_MILLIS = 30 * 60 * 1000L;
    private final SplashAd ad;
    private final long expirationTimestamp = System.currentTimeMillis() + EXPIRATION_MILLIS;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Never null, because setEventSink and destroy substitute NONE; the forwarding methods can
     * therefore call it without checks.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapBDSplashSession(SplashAd ad) {
        this.ad = ad;
    }

    void onClose() {
        eventSink.onClose();
    }

    void onClick() {
        eventSink.onClick(null);
    }

    void onSkip() {
        eventSink.onSkip();
    }

    void onShow() {
        eventSink.onShow(null);
    }

    void onRenderFailure(int code, String message) {
        eventSink.onRenderFailure(null, code, message);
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
    public void setEventSink(AdapterAdEventSink sink) {
        eventSink = sink == null ? AdapterAdEventSink.NONE : sink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        Map<String, Object> custom = new HashMap<>();
        custom.put("request_id", ad.getAdDataForKey("request_id"));
        // Goes through getPrice, so the metadata carries the same 0 fallback.
        custom.put("price", getPrice());
        return AdapterAdMetadata.fromProvider(custom);
    }

    @Override
    public long getPrice() {
        try {
            // A level of "1200" gives 1200, while null, "" or a decimal such as "12.5" throws
            // NumberFormatException and gives 0.
            return Long.parseLong(ad.getECPMLevel());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    @Override
    public void sendWin(long price, long secondPrice, String winner) {
        if (!destroyed.get()) {
            // Sends this ad's price and the second price, as ecpm and second_ecpm.
            ad.biddingSuccess(Utils.getSecondInfo(price, secondPrice), null);
        }
    }

    @Override
    public void sendLoss(long price, String reason, String winner) {
        if (!destroyed.get()) {
            // Here price is the winning price; it is sent with the loss reason and the winner's
            // name.
            ad.biddingFail(Utils.getWinInfo(price, reason, winner), null);
        }
    }

    @Override
    public boolean isValid() {
        // False once the session is destroyed, or when the clock reaches the expiration time.
        return !destroyed.get() && System.currentTimeMillis() < expirationTimestamp;
    }

    @Override
    public void destroy() {
        // compareAndSet lets only the first destroy call release the Baidu ad, while the sink is
        // reset on every call.
        if (destroyed.compareAndSet(false, true)) {
            ad.destroy();
        }
        eventSink = AdapterAdEventSink.NONE;
    }
}
