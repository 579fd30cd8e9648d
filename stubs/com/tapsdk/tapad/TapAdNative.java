// Stand-in for the direct ADN SDK's ad loader (com.tapsdk.tapad.TapAdNative).
package com.tapsdk.tapad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TapAdNative {
    /** Space ids this stand-in has no ad for; a test may fill it. */
    public static final Set<String> unfilled = ConcurrentHashMap.newKeySet();
    private Context context;

    TapAdNative(Context context) {
        this.context = context;
    }

    public boolean isDisposed() {
        return context == null;
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TapFeedAd> ads);
    }

    /** Answers with count ads made from the space id; a disposed loader or an unfilled space fails. */
    public void loadFeedAd(String spaceId, int count, FeedAdListener listener) {
        if (context == null || spaceId == null || spaceId.isEmpty() || unfilled.contains(spaceId)) {
            listener.onError(40001, context == null ? "ad native disposed" : "no ad for space " + spaceId);
            return;
        }
        List<TapFeedAd> ads = new ArrayList<>();
        for (int i = 0; i < Math.max(1, count); i++) {
            ads.add(new StandInFeedAd(context, spaceId, i));
        }
        listener.onFeedAdLoad(ads);
    }

    public void dispose() {
        context = null;
    }
}
