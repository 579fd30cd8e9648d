package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.splash.SplashAD;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** Loads a GDT splash ad; GDT renders it into the host's container in a {@link TapGDTSplashSession}. */
public final class TapGDTSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        AtomicReference<SplashAD> adRef = new AtomicReference<>();
        AtomicReference<TapGDTSplashSession> sessionRef = new AtomicReference<>();
        SplashAD ad = new SplashAD(context, request.getCommon().getPlacementId(), new SplashAD.Listener() {
            @Override
            public void onADLoaded(long expireTimestamp) {
                TapGDTSplashSession session = new TapGDTSplashSession(adRef.get(), expireTimestamp);
                if (sessionRef.compareAndSet(null, session)) {
                    callback.onSuccess(Collections.singletonList(session));
                }
            }

            @Override
            public void onNoAD(int code, String message) {
                if (sessionRef.get() == null) {
                    callback.onFailure(code, message);
                }
            }

            @Override
            public void onADPresent() {
                TapGDTSplashSession session = sessionRef.get();
                if (session != null) {
                    session.onShow();
                }
            }

            @Override
            public void onADClicked() {
                TapGDTSplashSession session = sessionRef.get();
                if (session != null) {
                    session.onClick();
                }
            }

            @Override
            public void onADDismissed() {
                TapGDTSplashSession session = sessionRef.get();
                if (session != null) {
                    session.onClose();
                }
            }
        }, (int) request.getTimeoutMillis());
        adRef.set(ad);
        ad.fetchAdOnly();
    }
}
