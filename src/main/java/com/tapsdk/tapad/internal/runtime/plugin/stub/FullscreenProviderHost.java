/*
 * Contract between the core's fullscreen ad screen and a provider. The provider supplies the root
 * layout and a surface format string and is bound with the views the core marks. It may later
 * receive replacement views, and it hears of a failed bind or an unavailable core.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import java.util.List;

/**
 * An ad whose provider renders its own fullscreen content inside the core's ad screen.
 */
public interface FullscreenProviderHost {
    FrameLayout createFullscreenRoot(Activity activity);

    String providerSurfaceFormat();

    /**
     * The two bind overloads take the same screen pieces and differ in whether the interaction
     * views come grouped by role or as one flat list; the two update methods follow the same
     * split.
     */
    void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup clickContainer, View actionView,
                               ProviderInteractionViews interactionViews, ProviderAttributionSlots attributionSlots);

    void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup clickContainer, View actionView,
                               List<View> actionViews, ProviderAttributionSlots attributionSlots);

    boolean updateFullscreenInteractionViews(ProviderInteractionViews interactionViews);

    boolean updateFullscreenActionViews(List<View> actionViews);

    void onFullscreenSurfaceBindFailed(String reason);

    void onFullscreenCoreUnavailable();
}
