/*
 * Wraps one provider rewarded-video ad as a hosted reward session that shows it on request and
 * forwards its show, click, close, skip, video, reward and download callbacks to the current event
 * sink. Both listeners are attached in the constructor, so callbacks that arrive before
 * setEventSink reach the NONE sink. destroy only marks the session and drops the reference; after
 * that isValid is false, show does nothing and the price, metadata and bidding calls fall back to
 * empty values.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.os.Bundle;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterHostedRewardSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import f3.b0_2;
import f3.n0_2;
import f3.z_2;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJRewardSession implements AdapterHostedRewardSession {
    private n0_2 ad;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    private volatile AdapterAdEventSink eventSink = AdapterAdEventSink.NONE;

    TapCSJRewardSession(n0_2 ad) {
        this.ad = ad;
        // Both reward callbacks below forward to onRewardVerify, so a sink may receive a reward
        // result from each of them.
        ad.setRewardAdInteractionListener(new n0_2.a_2() {
            @Override
            public void onVideoComplete() {
                eventSink.onVideoComplete(0L);
            }

            @Override
            public void onVideoError() {
                eventSink.onVideoFailure(-1, "");
            }

            @Override
            public void onAdShow() {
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
            public void onSkippedVideo() {
                eventSink.onSkip();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                eventSink.onRewardVerify(rewardVerify, rewardAmount, rewardName, errorCode, errorMsg);
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                // The error code starts as 0 for a valid reward and -1 otherwise, and the bundle
                // may override it; for example, a valid reward whose bundle lacks the error-code
                // key reports 0, while a null bundle also leaves amount 0 and name and message
                // empty.
                int errorCode = isRewardValid ? 0 : -1;
                int amount = 0;
                String name = "";
                String errorMessage = "";
                if (extraInfo != null) {
                    amount = extraInfo.getInt("reward_extra_key_reward_amount", 0);
                    name = extraInfo.getString("reward_extra_key_reward_name", "");
                    errorCode = extraInfo.getInt("reward_extra_key_error_code", errorCode);
                    errorMessage = extraInfo.getString("reward_extra_key_error_msg", "");
                }
                eventSink.onRewardVerify(isRewardValid, amount, name, errorCode, errorMessage);
            }
        });

        ad.setDownloadListener(new z_2() {
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Start is reported once per run; pause, failure and finish clear the flag, so a
                // resumed download reports a new start.
                if (downloading.compareAndSet(false, true)) {
                    eventSink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                // totalBytes is passed in both size slots, since this session has no separate APK
                // size.
                eventSink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                downloading.set(false);
                if (finished.compareAndSet(false, true)) {
                    eventSink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                eventSink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
            }

            @Override
            public void onIdle() {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (installed.compareAndSet(false, true)) {
                    // Install is reported once, with a size of 0 because the callback carries no
                    // byte count.
                    eventSink.onInstalled(0L, appName, fileName);
                }
            }
        });
    }

    @Override
    public boolean isValid() {
        final n0_2 value = ad;
        // Valid only while not destroyed, the ad is held, and the provider's own expiry time is
        // still in the future.
        return !destroyed.get() && value != null && value.getExpirationTimestamp() > System.currentTimeMillis();
    }

    @Override
    public void destroy() {
        // Runs once; this only drops the reference, so later calls that read the field see null.
        if (destroyed.compareAndSet(false, true)) {
            ad = null;
        }
    }

    @Override
    public void show(Activity activity) {
        final n0_2 value = ad;
        // Showing does nothing after destroy, because the field is read once and the flag is
        // checked.
        if (!destroyed.get() && value != null) {
            value.showRewardVideoAd(activity);
        }
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink == null ? AdapterAdEventSink.NONE : eventSink;
    }

    @Override
    public Map<String, Object> getMetadata() {
        final n0_2 value = ad;
        return value == null ? Collections.<String, Object>emptyMap()
                : AdapterAdMetadata.fromProvider(value.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        final n0_2 value = ad;
        return value == null ? 0L : Utils.getCSJPrice(value);
    }

    @Override
    public void sendWin(long price, long secondPrice, String currency) {
        // The ad is read through its b0_2 type for the bidding calls; only the price is forwarded,
        // as a double.
        final b0_2 value = ad;
        if (value != null) {
            value.win((double) price);
        }
    }

    @Override
    public void sendLoss(long myPrice, String reason, String winnerPrice) {
        final b0_2 value = ad;
        if (value != null) {
            // reason is not forwarded; a fixed code string is sent with myPrice and the winner
            // price.
            value.loss((double) myPrice, "102", winnerPrice);
        }
    }
}
