/*
 * Declares the contract between a reward-ad provider and the reward surface the core hosts. The
 * host creates a root and binds provider content and attribution views into it with an event sink.
 * It may later swap the click, creative and direct-download views, and finally it releases the
 * provider. HostEvents carries the host-side callbacks for presentation start and reward
 * verification.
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

/** A reward ad whose provider views the Core-hosted reward surface presents. */
public interface ProviderRewardSession {
    interface HostEvents extends AdapterAdEventSink {
        void onPresentationStarted(Activity activity);

        void onRewardVerified(boolean success, int amount, String name, int code, String message,
                String rewardId);

        /**
         * Same verification report as the six-argument form, with a completion Runnable passed
         * alongside.
         */
        void onRewardVerified(boolean success, int amount, String name, int code, String message,
                String rewardId, Runnable completion);
    }

    FrameLayout createRewardRoot(Activity activity);

    /**
     * The two overloads take the interaction views either as a flat list or grouped as
     * ProviderInteractionViews.
     */
    void bindReward(Activity activity, FrameLayout root, ViewGroup content, List<View> attributionViews,
            ProviderAttributionSlots attributionSlots, ProviderEventSink eventSink);

    void bindReward(Activity activity, FrameLayout root, ViewGroup content,
            ProviderInteractionViews interactionViews, ProviderAttributionSlots attributionSlots,
            ProviderEventSink eventSink);

    boolean updateRewardCreativeViews(List<View> views);

    boolean updateRewardInteractionViews(List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews);

    void setRewardVideoMuted(boolean muted);

    byte[] normalizedRewardCreative();

    void onProviderViewAcquired(View view);

    void releaseRewardProvider();
}
