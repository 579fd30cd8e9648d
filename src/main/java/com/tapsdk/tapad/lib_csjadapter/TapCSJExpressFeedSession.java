/*
 * Wraps one loaded express feed ad as an adapter session. The constructor registers interaction,
 * dislike and download listeners on the ad, and each listener forwards to whatever event sink is
 * current when it fires. Price, metadata, win and loss calls go straight to the ad. render()
 * starts rendering, and its result comes back through onRenderSuccess or onRenderFail. destroy()
 * ends validity. Events that fire before setEventSink is called, or while the sink is null, are
 * dropped.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.adapter.AdapterAdMetadata;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedRenderOptions;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.lib_csjadapter.utils.Utils;

import f3.l0_2;
import f3.t_2;
import f3.z_2;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

final class TapCSJExpressFeedSession implements AdapterExpressFeedSession {
    private final l0_2 ad;
    /**
     * Volatile because listener callbacks may run on another thread than setEventSink. Each
     * callback copies it into a local once, so a concurrent change to null between the check and
     * the call cannot cause a null dereference.
     */
    private volatile AdapterAdEventSink eventSink;
    /**
     * Set only by destroy() and read by isValid, so validity ends at destroy and does not depend
     * on ad expiry.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    TapCSJExpressFeedSession(l0_2 ad, Context context) {
        this.ad = ad;
        bindInteractionEvents();
        bindDislike(context);
        bindDownloadEvents();
    }

    @Override
    public Map<String, Object> getMetadata() {
        return AdapterAdMetadata.fromProvider(ad.getMediaExtraInfo());
    }

    @Override
    public long getPrice() {
        return Utils.getCSJPrice(ad);
    }

    @Override
    public boolean isValid() {
        return !destroyed.get();
    }

    @Override
    public void sendLoss(long winnerPrice, String lossReason, String winnerChannel) {
        ad.loss((double) winnerPrice, "102", winnerChannel);
    }

    @Override
    public void sendWin(long clearPrice, long secondaryPrice, String currency) {
        ad.win((double) clearPrice);
    }

    @Override
    public void setEventSink(AdapterAdEventSink sink) {
        eventSink = sink;
    }

    @Override
    public void render(AdapterExpressFeedRenderOptions options) {
        ad.render();
    }

    @Override
    public void destroy() {
        // compareAndSet makes destroy idempotent: only the first call flips the flag and destroys
        // the ad, and later or concurrent calls do nothing.
        if (destroyed.compareAndSet(false, true)) {
            ad.destroy();
        }
    }

    private void bindInteractionEvents() {
        ad.setExpressInteractionListener(new l0_2.b_2() {
            @Override
            public void onAdShow(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onShow(view);
                }
            }

            @Override
            public void onAdClicked(View view, int type) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onClick(view);
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onRenderSuccess(view, width, height);
                }
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    // The ad reports message then code, while the sink takes code then message, so
                    // the two are swapped here.
                    sink.onRenderFailure(view, code, msg);
                }
            }
        });
    }

    private void bindDislike(Context context) {
        // Registering the dislike callback needs an Activity. With any other Context no dislike
        // handling is bound, and a dislike choice never reaches the close path below.
        if (!(context instanceof Activity)) {
            return;
        }
        // A RuntimeException while registering is swallowed so session construction still
        // completes; the session then just has no dislike handling.
        try {
            ad.setDislikeCallback((Activity) context, new t_2.a_2() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    // Detaches the express view from its parent before reporting close, so the ad
                    // leaves the host layout even if no sink is set. A view with no parent, or a
                    // parent that is not a ViewGroup, is left alone.
                    View adView = ad.getExpressAdView();
                    if (adView != null && adView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    AdapterAdEventSink sink = eventSink;
                    if (sink != null) {
                        sink.onClose();
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        } catch (RuntimeException ignored) {
        }
    }

    private void bindDownloadEvents() {
        ad.setDownloadListener(new z_2() {
            // Per-listener flags. downloading marks an active run so onDownloadStart fires once
            // per run, while finished and installed each fire at most once for the session.
            private final AtomicBoolean downloading = new AtomicBoolean(false);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private final AtomicBoolean installed = new AtomicBoolean(false);

            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink == null) {
                    // Returning before touching the flag means a start is not used up while no
                    // sink is set, so the next active callback after a sink arrives still reports
                    // it.
                    return;
                }
                // Example: active, active, paused, active reports start twice, once at the first
                // active and again after the pause cleared the flag.
                if (downloading.compareAndSet(false, true)) {
                    sink.onDownloadStart(totalBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                // Clearing the flag lets a resumed download report a fresh start.
                downloading.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onDownloadPause(totalBytes, totalBytes, currBytes, appName, fileName);
                }
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                downloading.set(false);
                AdapterAdEventSink sink = eventSink;
                if (sink != null) {
                    sink.onDownloadFailure(totalBytes, totalBytes, currBytes, appName, fileName, -1, "");
                }
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                // The null check runs first, so with no sink the once-only flag stays unset and a
                // later finished callback can still be reported.
                if (sink != null && finished.compareAndSet(false, true)) {
                    sink.onDownloadComplete(totalBytes, totalBytes, appName, fileName);
                }
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                AdapterAdEventSink sink = eventSink;
                if (sink != null && installed.compareAndSet(false, true)) {
                    sink.onInstalled(0L, appName, fileName);
                }
            }
        });
    }
}
