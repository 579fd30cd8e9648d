/*
 * Loads CSJ feed ads sized to the request's accepted width and height, and hands every returned ad
 * to the callback wrapped in a TapCSJNativeFeedSession. Loading is refused with code 9999 until
 * TapCSJManagerHolder has recorded a successful init.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import f3.b_2;
import f3.f0_2;
import f3.v_2;
import f3.x_2;

import java.util.ArrayList;
import java.util.List;

public final class TapCSJNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        // 判断是否已经初始化成功
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // 开始拉取广告
        b_2 adSlot = new b_2.b_3()
                        .g(request.getPlacementId())
                        .b(request.getAdCount())
                        .l(request.getAcceptedWidthPx(), request.getAcceptedHeightPx())
                        .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                        .a();
        // SDK errors are passed to the callback unchanged.
        TTAdSdk.a().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<f0_2> feedAds) {
                List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                // Unlike the self-rendered interstitial path, entries are not filtered, and an
                // empty or null list still reports success with an empty list.
                if (feedAds != null) {
                    for (f0_2 f : feedAds) {
                        sessions.add(new TapCSJNativeFeedSession(f));
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
