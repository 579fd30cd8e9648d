/*
 * Declares what an interstitial provider must supply: ids for the load report, a root FrameLayout,
 * creative bytes, view and event binding, and a release step. The default bindInterstitial
 * flattens a ProviderInteractionViews into a plain list and passes it to the abstract overload, so
 * an implementer only has to write the list form. The view-update hooks return false and the mute
 * hook does nothing unless an implementation overrides them.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface ProviderInterstitialSession {
    /**
     * Turns null ids into empty strings in the constructor, so the accessors and toJson never
     * return or write a null id.
     */
    final class LoadFacts {
        private final String requestId;
        private final String trackId;

        public LoadFacts(String requestId, String trackId) {
            this.requestId = safe(requestId);
            this.trackId = safe(trackId);
        }

        /**
         * wall_time_ms is read when this method runs, not when the object is built, so two calls
         * give different stamps; auto_close_ms is always written as 0.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("request_id", requestId)
                    .put("track_id", trackId)
                    .put("auto_close_ms", 0)
                    .put("wall_time_ms", System.currentTimeMillis());
        }

        private static String safe(String v) {
            return v == null ? "" : v;
        }

        public String requestId() {
            return requestId;
        }

        public String trackId() {
            return trackId;
        }
    }

    interface HostEvents extends AdapterAdEventSink {
        void onPresentationStarted(Activity activity);
    }

    LoadFacts interstitialLoadFacts();

    FrameLayout createInterstitialRoot(Activity activity);

    byte[] normalizedInterstitialCreative();

    default void bindInterstitial(
            Activity activity,
            FrameLayout root,
            ViewGroup effectHost,
            ProviderInteractionViews interactions,
            ProviderAttributionSlots attribution,
            ProviderEventSink events
    ) {
        // A null interactions argument is passed on as a null list instead of calling allViews on
        // it, so implementations of the list overload must accept null interactionViews.
        bindInterstitial(
                activity,
                root,
                effectHost,
                interactions == null ? null : interactions.allViews(),
                attribution,
                events);
    }

    void bindInterstitial(
            Activity activity,
            FrameLayout root,
            ViewGroup effectHost,
            List<View> interactionViews,
            ProviderAttributionSlots attribution,
            ProviderEventSink events
    );

    default boolean updateInterstitialCreativeViews(List<View> creativeViews) {
        return false;
    }

    /**
     * By default actionViews and nonInteractiveChrome are ignored and only feedbackViews go to
     * updateInterstitialCreativeViews, which returns false unless overridden.
     */
    default boolean updateInterstitialInteractionViews(
            List<View> actionViews,
            List<View> feedbackViews,
            List<View> nonInteractiveChrome) {
        return updateInterstitialCreativeViews(feedbackViews);
    }

    default void setInterstitialVideoMuted(boolean muted) {
    }

    void releaseInterstitialProvider();
}
