/*
 * Loads a Baidu splash ad for an Activity context and wraps it in a TapBDSplashSession. The
 * request carries timeout, dialog-frame and display options, plus a size taken from the request or
 * else from the screen. The listener shares two one-slot arrays with load: provider holds the
 * SplashAd, and impl holds the session created on the first successful load. An AtomicBoolean lets
 * the callback receive at most one onSuccess or onFailure. Later failures go to the session as
 * render failures.
 */
package com.tapsdk.tapad.lib_bdadapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.baidu.mobads.sdk.api.RequestParameters;
import com.baidu.mobads.sdk.api.SplashAd;
import com.baidu.mobads.sdk.api.SplashInteractionListener;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TapBDSplashAdLoader implements AdapterSplashLoader {

    @Override
    public void load(
            Context context,
            AdapterSplashLoadRequest request,
            AdapterLoadCallback<AdapterSplashSession> callback) {
        if (!TapBDManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }

        if (!(context instanceof Activity)) {
            callback.onFailure(9999, "context必须是Activity");
            return;
        }

        RequestParameters.Builder builder = new RequestParameters.Builder();
        // Options go to Baidu as strings: a 3000 ms timeout becomes "3000", and the double-window
        // flag becomes "true" or "false".
        builder.addExtra("timeout", String.valueOf(request.getTimeoutMillis()));
        builder.addExtra("use_dialog_frame", request.isDoubleWindow() ? "true" : "false");
        builder.addExtra("displayDownloadInfo", "true");
        builder.addExtra("loadAfterCacheEnd", "false");

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // A width or height of zero or less falls back to the screen. On a 1080x2340 display,
        // accepted 0 by 0 gives 1080 by 2340, while an accepted width of 720 keeps 720.
        int w = request.getCommon().getAcceptedWidthPx() > 0
                ? request.getCommon().getAcceptedWidthPx() : displayMetrics.widthPixels;
        int h = request.getCommon().getAcceptedHeightPx() > 0
                ? request.getCommon().getAcceptedHeightPx() : displayMetrics.heightPixels;

        builder.setWidth(w);
        builder.setHeight(h);

        // These one-slot arrays let the listener read values that are assigned after it is
        // created.
        final SplashAd[] provider = new SplashAd[1];
        final TapBDSplashSession[] impl = new TapBDSplashSession[1];
        // Whichever load outcome comes first wins, so success and failure are never both reported
        // and neither is reported twice.
        final AtomicBoolean loadCallbackSent = new AtomicBoolean(false);
        SplashInteractionListener splashAdlistener = new SplashInteractionListener() {

            @Override
            public void onLpClosed() {
            }

            @Override
            public void onADLoaded() {
                // impl[0] being null means no session exists yet, and the flag rejects a load that
                // has already been reported as failed.
                if (provider[0] != null && impl[0] == null) {
                    if (loadCallbackSent.compareAndSet(false, true)) {
                        impl[0] = new TapBDSplashSession(provider[0]);
                        callback.onSuccess(Collections.singletonList(impl[0]));
                    }
                }
            }

            @Override
            public void onAdPresent() {
            }

            // Dismiss, click, skip and exposure events that arrive before a session exists are
            // dropped.
            @Override
            public void onAdDismissed() {
                TapBDSplashSession session = impl[0];
                if (session != null) {
                    session.onClose();
                }
            }

            @Override
            public void onAdClick() {
                TapBDSplashSession session = impl[0];
                if (session != null) {
                    session.onClick();
                }
            }

            @Override
            public void onAdSkip() {
                TapBDSplashSession session = impl[0];
                if (session != null) {
                    session.onSkip();
                }
            }

            @Override
            public void onAdCacheSuccess() {

            }

            @Override
            public void onAdCacheFailed() {
                // A cache failure before the session exists counts as a load failure. After that,
                // it is reported to the session as a render failure with the same code.
                TapBDSplashSession session = impl[0];
                if (session == null) {
                    if (loadCallbackSent.compareAndSet(false, true)) {
                        callback.onFailure(3030002, "百度开屏广告素材缓存失败");
                    }
                    return;
                }
                session.onRenderFailure(3030002, "百度开屏广告素材缓存失败");
            }

            @Override
            public void onAdFailed(String reason) {
                // The reason is converted by TapBDError with a default message. It is then routed
                // like a cache failure: to the callback before a session exists, and otherwise to
                // the session.
                TapBDError e = TapBDError.fromReason(reason, "百度开屏广告加载失败");
                TapBDSplashSession session = impl[0];
                if (session == null) {
                    if (loadCallbackSent.compareAndSet(false, true)) {
                        callback.onFailure(e.code, e.message);
                    }
                    return;
                }
                session.onRenderFailure(e.code, e.message);
            }

            @Override
            public void onAdExposed() {
                TapBDSplashSession session = impl[0];
                if (session != null) {
                    session.onShow();
                }
            }
        };

        // provider[0] is assigned before load() runs, so onADLoaded can wrap it.
        provider[0] = new SplashAd(context, request.getCommon().getPlacementId(), builder.build(), splashAdlistener);
        provider[0].load();
    }
}
