/*
 * Turns a fullscreen ad view's visibility, clicks and touches into calls on IoniaIdentityManager,
 * all keyed by the same track id and request id. An atomic shown flag makes open and close reports
 * alternate, and touches are forwarded only while the window is open.
 */
package com.tapsdk.tapad.internal.ionia;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One fullscreen ad's behaviour window: the track id keys the window, the request id correlates
 * it. Repeated shown/hidden calls from focus churn open and close the window once each.
 */
public final class IoniaAdWindowTracker {

    private final String trackId;
    private final String requestId;
    private final AtomicBoolean shown = new AtomicBoolean();

    private IoniaAdWindowTracker(String trackId, String requestId) {
        this.trackId = trackId;
        this.requestId = requestId;
    }

    public static IoniaAdWindowTracker forFullscreen(String trackId, String requestId) {
        return new IoniaAdWindowTracker(trackId, requestId);
    }

    public void onShown() {
        // Only the false-to-true transition reports a show, so a second onShown without an
        // onHidden between them sends nothing.
        if (shown.compareAndSet(false, true)) {
            IoniaIdentityManager.getInstance().onAdPlaybackShowAsync(trackId, requestId);
        }
    }

    public void onHidden() {
        if (shown.compareAndSet(true, false)) {
            IoniaIdentityManager.getInstance().onAdPlaybackCloseAsync(trackId, requestId);
        }
    }

    public void onDeclaredClick(int clickType) {
        IoniaIdentityManager.getInstance().recordAdClickMarkerAsync(trackId, requestId, clickType);
    }

    public void onTouchEvent(MotionEvent event) {
        IoniaIdentityManager manager = IoniaIdentityManager.getInstance();
        // Touches before onShown or after onHidden are dropped, as are all touches while the
        // manager's touch switch is off.
        if (shown.get() && manager.isProviderTouchObservationEnabled()) {
            manager.recordAdPlaybackMotionEventAsync(trackId, requestId, event);
        }
    }
}
