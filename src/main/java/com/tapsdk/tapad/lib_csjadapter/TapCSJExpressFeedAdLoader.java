/*
 * Loads CSJ express ads for the host. load refuses with 9999 until TapCSJManagerHolder.initSuccess
 * is set. It then builds an ad slot from the request's placement id, ad count, accepted size in
 * pixels and preload flag, and asks CSJ for express ads. Each non-null ad returned is wrapped in a
 * TapCSJExpressFeedSession with the caller's context.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import f3.b_2;
import f3.l0_2;
import f3.v_2;
import f3.x_2;

import java.util.ArrayList;
import java.util.List;

/** Loads CSJ template ads, each wrapped in a {@link TapCSJExpressFeedSession}. */
public final class TapCSJExpressFeedAdLoader implements AdapterExpressFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback) {
        // Checked before any CSJ call, so nothing is requested from an SDK that has not started.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        b_2 adSlot = new b_2.b_3()
                .g(request.getPlacementId())
                .b(request.getAdCount())
                .l(request.getAcceptedWidthPx(), request.getAcceptedHeightPx())
                .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();
        TTAdSdk.a().createAdNative(context).loadNativeExpressAd(adSlot, new x_2.e_2() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<l0_2> ads) {
                List<AdapterExpressFeedSession> sessions = new ArrayList<>();
                // A null or all-null list still reaches onSuccess, as an empty list rather than a
                // failure.
                if (ads != null) {
                    for (l0_2 ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapCSJExpressFeedSession(ad, context));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
