/*
 * Declares what a splash provider offers the core-rendered splash. It supplies a root to present
 * into and a normalized creative for the core to load. It binds media and interaction views with
 * an event sink, takes later view updates, mute and motion actions, and finally releases.
 * LoadFacts carries request metadata, and HostEvents adds the splash callbacks for bind, skip and
 * time-over.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.ArrayList;
import java.util.List;

/** A splash ad whose provider views the Core-rendered splash presents. */
public interface ProviderSplashSession {
    /**
     * Null ids become empty strings and a null tag list an empty one; a non-null list is copied,
     * so the caller's later changes don't reach it.
     */
    final class LoadFacts {
        private final String requestId;
        private final String trackId;
        private final List<String> decisionTags;

        public LoadFacts(String requestId, String trackId, List<String> decisionTags) {
            this.requestId = requestId == null ? "" : requestId;
            this.trackId = trackId == null ? "" : trackId;
            this.decisionTags = decisionTags == null ? new ArrayList<>() : new ArrayList<>(decisionTags);
        }

        public String requestId() {
            return requestId;
        }

        public String trackId() {
            return trackId;
        }

        /**
         * Hands out the internal copy itself, not a further copy.
         */
        public List<String> decisionTags() {
            return decisionTags;
        }
    }

    interface HostEvents extends AdapterAdEventSink {
        void onPresentationStarted(Activity activity);

        /**
         * countdownMillis arrives together with the bound media view, e.g. 5000 from the
         * presenter.
         */
        void onSplashBound(View view, long countdownMillis);

        void onSplashTimeOver();

        void onSplashSkipped();
    }

    void onProviderViewAcquired(View mediaView);

    void onProviderClicked(View targetView);

    void onProviderShown(View container);

    void bindSplash(Activity activity, FrameLayout container, View mediaView, List<View> interactionViews,
            ProviderAttributionSlots attributionSlots, ProviderEventSink eventSink);

    void bindSplash(Activity activity, FrameLayout container, View mediaView,
            ProviderInteractionViews interactionViews, ProviderAttributionSlots attributionSlots,
            ProviderEventSink eventSink);

    void releaseSplashProvider();

    void setSplashVideoMuted(boolean muted);

    boolean performSplashMotionAction(View targetView, int clickTrigger, List<View> directDownloadViews);

    FrameLayout createSplashRoot(Context context);

    byte[] normalizedSplashCreative();

    boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews);
}
