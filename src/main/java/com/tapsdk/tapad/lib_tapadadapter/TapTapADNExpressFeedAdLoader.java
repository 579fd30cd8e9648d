/*
 * Loads feed ads from the ADN SDK and wraps each loaded ad in a session object for the adapter
 * layer. The shared loadFeed step gets the ad loader for the Context and asks for the request's
 * placement and ad count. Each listener reply then becomes one callback call: a failure, or the
 * list built by the caller's mapping function. The express loader maps each ad to an express
 * session sized to the request.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterExpressFeedSession;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** ADN express (template) feed ads, rendered at the request's accepted size. */
public final class TapTapADNExpressFeedAdLoader implements AdapterExpressFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback) {
        // Every session gets the same accepted width and height from the request, and the list
        // keeps the order the ads arrived in.
        loadFeed(context, request, callback, ads -> {
            List<AdapterExpressFeedSession> sessions = new ArrayList<>();
            for (TapFeedAd ad : ads) {
                sessions.add(new TapTapADNExpressFeedSession(ad, request.getAcceptedWidthPx(), request.getAcceptedHeightPx()));
            }
            return sessions;
        });
    }

    static <T> void loadFeed(Context context, AdapterLoadRequest request, AdapterLoadCallback<T> callback,
            Function<List<TapFeedAd>, List<T>> sessions) {
        TapAdNative adNative = TapTapADNManagerHolder.getOrCreateAdNative(context);
        // A null loader fails at once with code -1, and no load is started.
        if (adNative == null) {
            callback.onFailure(-1, "no context for the ADN ad loader");
            return;
        }
        adNative.loadFeedAd(request.getPlacementId(), request.getAdCount(), new TapAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                callback.onFailure(code, message);
            }

            @Override
            public void onFeedAdLoad(List<TapFeedAd> ads) {
                // A null or empty list is reported as failure -1, so the mapping function only
                // ever sees at least one ad.
                if (ads == null || ads.isEmpty()) {
                    callback.onFailure(-1, "ADN feed load returned no ad");
                    return;
                }
                callback.onSuccess(sessions.apply(ads));
            }
        });
    }
}
