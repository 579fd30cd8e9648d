/*
 * Adapts a TapFeedAd rendered in express mode to AdapterExpressFeedSession. The constructor
 * installs an express render listener that forwards clicks, closes, valid shows and render results
 * to the current event sink, and drops them while no sink is set. Both render overloads build a
 * FeedOption from the width and height fixed at construction plus the caller's auto-play choice.
 * destroy disposes the ad at most once, and isValid reports false after that.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.lib_tapadadapter.utils.Utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapTapADNExpressFeedSession implements AdapterExpressFeedSession {
    private final int acceptedHeight;
    private final int acceptedWidth;
    private final TapFeedAd ad;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * This has no default value, so it stays null until setEventSink is called. Each listener
     * callback copies it into a local once, so the null check and the call see the same sink even
     * if it is replaced in between.
     */
    private volatile AdapterAdEventSink eventSink;

    public TapTapADNExpressFeedSession(TapFeedAd ad, int acceptedWidth, int acceptedHeight) {
        this.ad = ad;
        this.acceptedWidth = acceptedWidth;
        this.acceptedHeight = acceptedHeight;

        ad.setExpressRenderListener(new TapFeedAd.ExpressRenderListener() {
            @Override
            public void onAdClicked(View view) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClick(view);
                }
            }

            @Override
            public void onAdClosed(View view) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClose();
                }
            }

            @Override
            public void onAdShow(View view) {
            }

            @Override
            public void onAdValidShow(View view) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onShow(view);
                }
            }

            @Override
            public void onRenderFail(View view, TapFeedAd renderAd, int code, String msg) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderFailure(view, code, msg);
                }
            }

            @Override
            public void onRenderSuccess(View view) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // The provider callback carries no size, so 0f is passed for both width and
                    // height.
                    sink.onRenderSuccess(view, 0f, 0f);
                }
            }
        });
    }

    /**
     * The express size always comes from the accepted dimensions, never from options. Only
     * isAutoPlayAlways is read from options: true gives ALWAYS, and false gives WIFI-only
     * auto-play.
     */
    private FeedOption toDirectOptions(AdapterExpressFeedRenderOptions options) {
        return new FeedOption.Builder()
            .expressWidth(acceptedWidth)
            .expressHeight(acceptedHeight)
            .videoOption(new VideoOption.Builder()
                .autoPlayPolicy(options.isAutoPlayAlways() ? VideoOption.AutoPlayPolicy.ALWAYS : VideoOption.AutoPlayPolicy.WIFI)
                .build())
            .build();
    }

    @Override
    public void destroy() {
        // compareAndSet lets only the first of repeated or racing destroy calls reach dispose. The
        // same flag makes isValid return false from then on.
        if (destroyed.compareAndSet(false, true)) {
            ad.dispose();
        }
    }

    @Override
    public void render(AdapterExpressFeedRenderOptions options) {
        ad.render(toDirectOptions(options));
    }

    @Override
    public void render(Activity activity, AdapterExpressFeedRenderOptions options) {
        ad.render(activity, toDirectOptions(options));
    }

    @Override
    public Map<String, Object> getMetadata() {
        return ad.getMediaExtraInfo();
    }

    @Override
    public long getPrice() {
        return ad.getPrice();
    }

    @Override
    public boolean isValid() {
        // The destroyed flag is checked first, so a disposed ad is never asked whether it is
        // valid.
        return !destroyed.get() && ad.isValid();
    }

    @Override
    public void sendLoss(long price, String reason, String winnerAdnId) {
        ad.sendLossNotification(Utils.getLossMap(price, reason, winnerAdnId));
    }

    @Override
    public void sendWin(long winPrice, long secondPrice, String adnId) {
        ad.sendWinNotification(Utils.getWinMap(winPrice, secondPrice));
    }

    @Override
    public void setEventSink(AdapterAdEventSink eventSink) {
        this.eventSink = eventSink;
    }
}
