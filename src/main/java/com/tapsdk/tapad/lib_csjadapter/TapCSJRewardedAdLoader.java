/*
 * Loads reward ads from the provider SDK, picking the self-rendered feed path or the hosted
 * rewarded-video path from the request. Both paths build a slot from the request's common fields
 * and report through the given callback. The feed path wraps every returned ad in a full-screen
 * native session. The hosted path wraps the first delivered ad in a reward session.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import f3.b_2;
import f3.f0_2;
import f3.n0_2;
import f3.v_2;
import f3.x_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads TapAd reward requests either as CSJ self-rendered feed ads or as
 * hosted CSJ rewarded-video ads, as selected by the request.
 *
 * <p>CSJ exposes asynchronous, provider-specific callbacks. This loader
 * translates native callbacks into
 * {@link AdapterLoadCallback} calls and
 * immediately wraps each provider object in a {@link AdapterRewardSession}.</p>
 */
public final class TapCSJRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(
            Context context,
            AdapterRewardLoadRequest request,
            AdapterLoadCallback<AdapterRewardSession> callback
    ) {
        // Fails at once with code -1 when the shared init flag is not set, so no provider call is
        // made.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(-1, "请初始化sdk");
            return;
        }
        if (request.isSelfRendered()) {
            loadSelfRendered(context, request, callback);
        } else {
            loadHosted(context, request, callback);
        }
    }

    private void loadSelfRendered(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        AdapterLoadRequest load = request.getCommon();
        // The slot carries the placement id, ad count, accepted image size in pixels and the
        // preload or load mode.
        b_2 adSlot = new b_2.b_3()
                .g(load.getPlacementId())
                .b(load.getAdCount())
                .l(request.getAcceptedImageWidthPx(), request.getAcceptedImageHeightPx())
                .d(load.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .a();
        TTAdSdk.a().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onFeedAdLoad(List<f0_2> ads) {
                // Null entries are skipped, and a null or empty result still reports success, with
                // an empty list.
                List<AdapterRewardSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (f0_2 ad : ads) {
                        if (ad != null) sessions.add(new TapCSJNativeFullscreenSession(ad));
                    }
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }

    private void loadHosted(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        AdapterLoadRequest load = request.getCommon();
        // The hosted slot takes the reward amount, name, extra data and user id from the request
        // instead of an ad count or image size.
        b_2 adSlot = new b_2.b_3()
                .g(load.getPlacementId())
                .d(load.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                .r(request.getRewardAmount())
                .s(request.getRewardName())
                .j(request.getRewardExtra())
                .v(request.getUserId())
                .a();

        TTAdSdk.a().createAdNative(context).loadRewardVideoAd(adSlot, new x_2.g_2() {
            // Set by the first accepted ad; later deliveries are ignored, so success is reported
            // at most once.
            private n0_2 accepted;

            private void complete(n0_2 ad) {
                // The ad can arrive both through the load callback and the cached callback; this
                // guard turns the two deliveries into a single success, and a null ad is ignored.
                if (accepted != null || ad == null) return;
                accepted = ad;
                callback.onSuccess(Collections.<AdapterRewardSession>singletonList(new TapCSJRewardSession(ad)));
            }

            @Override
            public void onRewardVideoAdLoad(n0_2 ad) {
                complete(ad);
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(n0_2 ad) {
                complete(ad);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }
        });
    }
}
