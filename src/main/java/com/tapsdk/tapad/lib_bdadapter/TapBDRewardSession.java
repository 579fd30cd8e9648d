/*
 * Holds a loaded Baidu RewardVideoAd and gates every use of it behind a destroyed flag. Until
 * destroy, the session shows the ad, reports price and metadata, and forwards bidding results.
 * After destroy these return empty values or do nothing, and eventSink() hands out NONE, so the
 * loader's listener stops delivering events. destroy does not call into the Baidu ad.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.lib_bdadapter.utils.Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapBDRewardSession implements AdapterHostedRewardSession {

    private final RewardVideoAd ad;

    /**
     * Set by destroy and never cleared.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Never null, because setEventSink maps null to NONE.
     */
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapBDRewardSession(RewardVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public Map<String, Object> getMetadata() {
        if (destroyed.get()) {
            return Collections.emptyMap();
        }
        Map<String, Object> metadata = new HashMap<>();
        Object reqId = ad.getAdDataForKey("request_id");
        metadata.put("request_id", reqId);
        return AdapterAdMetadata.fromProvider(metadata);
    }

    @Override
    public long getPrice() {
        if (destroyed.get()) {
            return 0L;
        }
        long price = 0L;
        try {
            // Non-numeric or null ECPM text is caught and leaves the price at 0, while "300" gives
            // 300.
            price = Long.parseLong(ad.getECPMLevel());
        } catch (Exception e) {
            // 价格无法解析时按 0 处理
        }
        return price;
    }

    @Override
    public void sendLoss(long winPrice, String currency, String lossAdNetwork) {
        if (destroyed.get()) {
            return;
        }
        ad.biddingFail(Utils.getWinInfo(winPrice, currency, lossAdNetwork), null);
    }

    @Override
    public void sendWin(long winPrice, long lossPrice, String currency) {
        if (destroyed.get()) {
            return;
        }
        ad.biddingSuccess(Utils.getSecondInfo(winPrice, lossPrice), null);
    }

    @Override
    public void show(Activity activity) {
        if (destroyed.get()) {
            return;
        }
        ad.show();
    }

    @Override
    public void destroy() {
        destroyed.set(true);
    }

    /**
     * The loader's listener reads the sink through this method, and after destroy it returns NONE
     * even if a sink was set.
     */
    AdapterAdEventSink eventSink() {
        return destroyed.get() ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public boolean isValid() {
        // Both the local flag and Baidu's own readiness must hold.
        return !destroyed.get() && ad.isReady();
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }
}
