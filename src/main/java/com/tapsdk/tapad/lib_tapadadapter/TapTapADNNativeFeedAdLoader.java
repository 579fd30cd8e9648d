/*
 * Native feed counterpart of the express loader. It reuses TapTapADNExpressFeedAdLoader.loadFeed
 * for the loader lookup, the request and the failure handling, and only supplies the mapping from
 * each loaded ad to a native session.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.content.Context;

import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedLoader;
import com.tapsdk.tapad.group.adapter.AdapterNativeFeedSession;

import java.util.ArrayList;
import java.util.List;

/** ADN native feed ads through the per-Context ad loader of the holder. */
public final class TapTapADNNativeFeedAdLoader implements AdapterNativeFeedLoader {
    @Override
    public void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback) {
        TapTapADNExpressFeedAdLoader.loadFeed(context, request, callback, ads -> {
            List<AdapterNativeFeedSession> sessions = new ArrayList<>();
            for (TapFeedAd ad : ads) {
                // Each session is given the Context passed to load, not a size from the request.
                sessions.add(new TapTapADNNativeFeedSession(context, ad));
            }
            return sessions;
        });
    }
}
