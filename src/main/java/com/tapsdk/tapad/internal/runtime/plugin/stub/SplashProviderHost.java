/*
 * Contract for binding a splash provider into a root around a media view, with role-grouped
 * interaction views and attribution slots. The provider can later receive replacement views and
 * hears of a failed bind or an unavailable core.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

/**
 * A splash ad whose provider renders its media inside the core's inline surface.
 */
public interface SplashProviderHost {
    void bindSplashSurface(Context context, FrameLayout root, View media,
                           ProviderInteractionViews interactionViews, ProviderAttributionSlots attributionSlots);

    boolean updateSplashInteractionViews(ProviderInteractionViews interactionViews);

    void onSplashSurfaceBindFailed(String reason);

    void onSplashCoreUnavailable();
}
