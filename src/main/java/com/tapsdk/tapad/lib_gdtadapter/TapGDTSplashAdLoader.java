/*
 * Requests a GDT splash and answers the host callback once. onADLoaded wraps the ad and GDT's
 * expiry time in a TapGDTSplashSession, and onNoAD reports the error code and message. Later
 * exposure, click and dismiss callbacks are forwarded to that session.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.splash.SplashAD;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

/** GDT splash, fetched first and shown later into the host's container by the SDK itself. */
public final class TapGDTSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // One-element arrays give the anonymous listener mutable holders. provider lets the
        // listener reach the SplashAD that is being constructed, and impl holds the session once
        // it exists.
        final SplashAD[] provider = new SplashAD[1];
        final TapGDTSplashSession[] impl = new TapGDTSplashSession[1];
        // Only the first of onADLoaded and onNoAD reaches the callback, and it does so only once.
        final AtomicBoolean answered = new AtomicBoolean(false);
        provider[0] = new SplashAD(context, request.getCommon().getPlacementId(), new SplashAD.SplashADListener() {
            @Override
            public void onADLoaded(long expireTimestamp) {
                if (answered.compareAndSet(false, true)) {
                    impl[0] = new TapGDTSplashSession(provider[0], expireTimestamp);
                    callback.onSuccess(Collections.singletonList(impl[0]));
                }
            }

            @Override
            public void onNoAD(int code, String message) {
                if (answered.compareAndSet(false, true)) {
                    callback.onFailure(code, message);
                }
            }

            @Override
            public void onADPresent() {
            }

            @Override
            public void onADExposure() {
                // Events that arrive before a successful load find no session and are dropped.
                if (impl[0] != null) {
                    impl[0].onShow();
                }
            }

            @Override
            public void onADClicked() {
                if (impl[0] != null) {
                    impl[0].onClick();
                }
            }

            @Override
            public void onADDismissed() {
                if (impl[0] != null) {
                    impl[0].onClose();
                }
            }
        });
        // Runs after provider[0] is assigned, so the listener's callbacks can read it.
        provider[0].fetchAdOnly();
    }
}
