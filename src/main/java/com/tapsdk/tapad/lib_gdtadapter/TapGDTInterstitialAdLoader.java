/*
 * Loads GDT native ads for interstitials through loadNative, which the rewarded loader shares;
 * only the wrapping function differs. loadNative first checks that GDT has started, then that the
 * request is self-rendered. It then asks NativeUnifiedAD for the common request's ad count and
 * passes each non-null ad through wrap before a single onSuccess. A GDT no-ad error goes to
 * onFailure with its code and message.
 */
package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoader;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Loads GDT native ads, which the Core presents full screen, each in a {@link TapGDTNativeFullscreenSession}. */
public final class TapGDTInterstitialAdLoader implements AdapterInterstitialLoader {
    @Override
    public void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback<AdapterInterstitialSession> callback) {
        loadNative(context, request.getCommon(), request.isSelfRendered(), callback, TapGDTNativeFullscreenSession::new);
    }

    /** Also the rewarded loader's: GDT native ads, each wrapped by {@code wrap}. */
    static <S> void loadNative(Context context, AdapterLoadRequest common, boolean selfRendered,
            AdapterLoadCallback<S> callback, Function<NativeUnifiedADData, S> wrap) {
        // The init check comes first, so an SDK that has not started reports 9999 even for a
        // request that is not self-rendered.
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        // Requests that are not self-rendered fail with -1 without contacting GDT.
        if (!selfRendered) {
            callback.onFailure(-1, "GDT 仅支持自渲染");
            return;
        }
        new NativeUnifiedAD(context, common.getPlacementId(), new NativeUnifiedAD.NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> ads) {
                List<S> sessions = new ArrayList<>();
                // A null or all-null list yields onSuccess with an empty list.
                if (ads != null) {
                    for (NativeUnifiedADData ad : ads) {
                        if (ad != null) {
                            sessions.add(wrap.apply(ad));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onNoAD(AdError error) {
                callback.onFailure(error.getErrorCode(), error.getErrorMsg());
            }
        }).loadData(common.getAdCount());
    }
}
