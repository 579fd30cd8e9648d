package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

/** Loads direct ADN feed ads through the context's cached {@link TapAdNative}. */
public final class TapTapADNNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        TapAdNative adNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        if (adNative == null) {
            callback.onFailure(-1, "missing context");
            return;
        }
        adNative.loadFeedAd(request.getPlacementId(), request.getAdCount(), new TapAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                List<AdapterNativeFeedSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (TapFeedAd ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapTapADNNativeFeedSession(context, ad));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
