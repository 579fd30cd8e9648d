/*
 * Loads interstitial ads from the CSJ SDK for the adapter layer and refuses with code 9999 until
 * TapCSJManagerHolder has recorded a successful init. load() picks one of two paths from the
 * request. The hosted path requests full-screen video ads and wraps the first delivered ad in a
 * TapCSJInterstitialSession. The self-rendered path requests feed ads sized to the accepted width
 * and height and wraps each one in a TapCSJNativeFullscreenSession. Both paths pass SDK errors to
 * the callback unchanged.
 */
package com.tapsdk.tapad.lib_csjadapter;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import f3.b_2;
import f3.f0_2;
import f3.g0_2;
import f3.v_2;
import f3.x_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 穿山甲插屏广告请求
 */
public final class TapCSJInterstitialAdLoader implements AdapterInterstitialLoader {

    /**
     * Reported when the self-rendered load yields no usable material.
     */
    private static final int ERROR_CREATIVE_TYPE_UNSUPPORTED = 10003;

    /**
     * 拉取模板类型的插屏广告
     */
    private void loadHosted(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterInterstitialSession> callback) {
        b_2 adSlot = new b_2.b_3()
                        .g(request.getPlacementId())
                        .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                        .b(request.getAdCount())
                        .a();
        TTAdSdk.a().createAdNative(context).loadFullScreenVideoAd(adSlot, new x_2.d_2() {
            // Holds the first session created. Later load or cached callbacks find it non-null and
            // are ignored, so these callbacks call onSuccess at most once.
            private TapCSJInterstitialSession session = null;

            private void onAdLoad(g0_2 ad) {
                // Either the load callback or the cached-with-ad callback may come first, and
                // whichever brings a non-null ad first wins. Example: load(ad) followed by
                // cached(ad) yields one session, built from the load callback.
                if (session == null && ad != null) {
                    session = new TapCSJInterstitialSession(ad);
                    callback.onSuccess(Collections.singletonList(session));
                }
            }

            @Override
            public void onError(int i, String s) {
                callback.onFailure(i, s);
            }

            @Override
            public void onFullScreenVideoAdLoad(g0_2 ad) {
                onAdLoad(ad);
            }

            // This cached callback carries no ad, so there is nothing to wrap.
            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(g0_2 ad) {
                onAdLoad(ad);
            }
        });
    }

    /**
     * 拉取自渲染物料的插屏广告
     */
    private void loadSelfRendered(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterInterstitialSession> callback) {
        b_2 adSlot = new b_2.b_3()
                        .g(request.getPlacementId())
                        .d(request.isPreload() ? v_2.PRELOAD : v_2.LOAD)
                        .b(request.getAdCount())
                        .l(request.getAcceptedWidthPx(), request.getAcceptedHeightPx())
                        .a();
        TTAdSdk.a().createAdNative(context).loadFeedAd(adSlot, new x_2.c_2() {
            @Override
            public void onFeedAdLoad(List<f0_2> ads) {
                List<AdapterInterstitialSession> sessions = new ArrayList<>();
                // A null list and null entries are skipped, so a list of only nulls counts as
                // empty and fails with the unsupported-creative code instead of succeeding with
                // nothing.
                if (ads != null) {
                    for (f0_2 f : ads) {
                        if (f != null) {
                            sessions.add(new TapCSJNativeFullscreenSession(f));
                        }
                    }
                }
                if (sessions.isEmpty()) {
                    callback.onFailure(ERROR_CREATIVE_TYPE_UNSUPPORTED, "CSJ Interstitial 自渲染素材为空");
                } else {
                    callback.onSuccess(sessions);
                }
            }

            @Override
            public void onError(int i, String s) {
                callback.onFailure(i, s);
            }
        });
    }

    @Override
    public void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback<AdapterInterstitialSession> callback) {
        // initSuccess is the static flag that TapCSJManagerHolder's init callback sets. Loading
        // before success, or after a failed init, fails at once without any ad request.
        if (!TapCSJManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        if (request.isSelfRendered()) {
            loadSelfRendered(context, request.getCommon(), callback);
        } else {
            loadHosted(context, request.getCommon(), callback);
        }
    }
}
