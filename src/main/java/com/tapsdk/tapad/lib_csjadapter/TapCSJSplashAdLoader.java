/*
 * Fetches a CSJ feed ad for a splash request and hands it to the host as a splash session. After
 * the same init check as the express loader, load builds the slot from the common request. Each
 * non-null ad is wrapped in a TapCSJNativeSplashSession that carries the request's double-window
 * flag.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import f3.b_2;
import f3.f0_2;
import f3.v_2;
import f3.x_2;

import java.util.ArrayList;
import java.util.List;

/** Loads CSJ splash ads as feed ads the Core renders, each in a {@link TapCSJNativeSplashSession}. */
public final class TapCSJSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        AdapterLoadRequest load = request.getCommon();
        // The slot always asks for one ad, ignoring the common request's ad count.
        b_2 adSlot = new b_2.b_3()
                .g(load.getPlacementId())
                .b(1)
                .l(load.getAcceptedWidthPx(), load.getAcceptedHeightPx())
                .d(load.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();
        TTAdSdk.a().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<f0_2> ads) {
                List<AdapterSplashSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (f0_2 ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapCSJNativeSplashSession(ad, request.isDoubleWindow()));
                        }
                    }
                }
                // Unlike the express loader, an empty result is a failure with code 20001, so
                // onSuccess never receives an empty list.
                if (sessions.isEmpty()) {
                    callback.onFailure(20001, "CSJ Splash 无广告返回");
                } else {
                    callback.onSuccess(sessions);
                }
            }
        });
    }
}
