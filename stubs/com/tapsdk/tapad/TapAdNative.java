// Stand-in for the direct ADN SDK's ad loader (com.tapsdk.tapad.TapAdNative).
package com.tapsdk.tapad;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TapAdNative {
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

    /** Answers with count ads made from the space id; a disposed loader or a bad space id fails. */
    public void loadFeedAd(long spaceId, int count, FeedAdListener listener) {
        if (context == null || spaceId <= 0) {
            listener.onError(40001, context == null ? "ad native disposed" : "invalid space id " + spaceId);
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
