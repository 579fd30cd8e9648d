package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;

import java.util.ArrayList;
import java.util.List;

/** Loads direct ADN feed ads through the context's cached {@link TapAdNative}. */
public final class TapTapADNExpressFeedAdLoader implements AdapterExpressFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback) {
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
                List<AdapterExpressFeedSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (TapFeedAd ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapTapADNExpressFeedSession(ad, request.getAcceptedWidthPx(), request.getAcceptedHeightPx()));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }
        });
    }
}
