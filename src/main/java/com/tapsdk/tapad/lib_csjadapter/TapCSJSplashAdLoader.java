package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterSplashLoader;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

import f3.b_2;
import f3.f0_2;
import f3.v_2;
import f3.x_2;

import java.util.Collections;
import java.util.List;

/** CSJ splash as a self-rendered (native) feed ad that the Core lays out. */
public final class TapCSJSplashAdLoader implements AdapterSplashLoader {
    @Override
    public void load(Context context, AdapterSplashLoadRequest request, AdapterLoadCallback<AdapterSplashSession> callback) {
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        b_2 adSlot = new b_2.b_3()
                .g(request.getCommon().getPlacementId())
                .b(1)
                .l(request.getCommon().getAcceptedWidthPx(), request.getCommon().getAcceptedHeightPx())
                .d(v_2.LOAD)
                .a();
        TTAdSdk.a().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<f0_2> ads) {
                f0_2 ad = ads == null || ads.isEmpty() ? null : ads.get(0);
                if (ad == null) {
                    callback.onFailure(-1, "CSJ splash returned no ad");
                    return;
                }
                callback.onSuccess(Collections.singletonList(
                        new TapCSJNativeSplashSession(ad, request.isDoubleWindow())));
            }
        });
    }
}
