/*
 * Contract for a fullscreen session laid out by the SDK. The host gets its activity root from the
 * session and binds it. It can later replace the creative views or the interaction view lists, and
 * can optionally mute video.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/** A fullscreen ad whose creative the SDK renders itself (reward or interstitial). */
public interface AdapterNativeFullscreenSession extends AdapterNativeCreativeSession {
    FrameLayout createActivityRoot(Activity activity);

    void bind(Activity activity, AdapterNativeFullscreenBinding binding);

    boolean updateFullscreenCreativeViews(List<View> creativeViews);

    boolean updateFullscreenInteractionViews(List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews);

    default void setVideoMuted(boolean muted) {
    }
}
