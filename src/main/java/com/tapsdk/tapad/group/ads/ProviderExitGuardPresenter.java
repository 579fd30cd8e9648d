/*
 * Drives the reward capsule for one hosted reward session through the process bridge, keyed by the
 * id chosen in prepare. The calls come in this order: prepare registers the presenter as owner,
 * onProviderShown starts and renders the capsule once, onProviderClosed holds the caller's resolve
 * until the capsule answers or the wait expires, and dispose releases any held resolve, stops the
 * capsule and unregisters. A held resolve runs only through finishClose, which clears
 * pendingResolve, so it runs at most once.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;

import org.json.JSONObject;

/**
 * Exit guard of a hosted reward ad. While the provider's screen is up, the reward capsule runs in
 * whichever process hosts that screen (through {@link RewardCapsuleProcessBridge}); when the
 * provider closes, the capsule is closed first and the final close waits for its answer, for at
 * most {@link #CLOSE_WAIT_MS}.
 */
final class ProviderExitGuardPresenter implements RewardCapsuleProcessBridge.OwnerCallback {
    interface OrderedHostEvents extends ProviderRewardSession.HostEvents {
        void onExitGuardClosed();
    }

    static final long CLOSE_WAIT_MS = 1500L;
    private final Context context;
    private final String sessionId;
    private final OrderedHostEvents events;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The runnable is kept in a field so the same instance can be posted and later removed; a new
     * method reference each time would not match removeCallbacks.
     */
    private final Runnable finishClose = this::finishClose;
    private final RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
    private boolean shown;
    private boolean remoteAttached;
    private boolean disposed;
    private Runnable pendingResolve;

    private ProviderExitGuardPresenter(Context context, String sessionId, OrderedHostEvents events) {
        this.context = context;
        this.sessionId = sessionId;
        this.events = events;
    }

    static ProviderExitGuardPresenter prepare(Activity activity, ProviderRewardLoadFacts facts,
            OrderedHostEvents events) {
        // An empty track id falls back to the request id.
        String id = facts.trackId().isEmpty() ? facts.requestId() : facts.trackId();
        ProviderExitGuardPresenter guard = new ProviderExitGuardPresenter(activity.getApplicationContext(), id, events);
        guard.bridge.registerOwner(id, guard);
        return guard;
    }

    void onProviderShown() {
        // A repeated show notice does nothing, so the capsule is started and rendered only once
        // per show.
        if (disposed || shown) {
            return;
        }
        shown = true;
        bridge.startRemote(context, sessionId);
        try {
            // The capsule is given its prompt text as JSON.
            bridge.renderRemote(context, sessionId, new JSONObject().put("text", "观看完整视频可获得奖励"));
        } catch (Exception ignored) {
            // the keys are literals
        }
    }

    void onProviderClicked() {
    }

    /** A guard that saw the provider shown closes its capsule, then lets the final close through. */
    void onProviderClosed(Runnable resolve) {
        if (disposed || !shown) {
            resolve.run();
            return;
        }
        // Clearing shown means a second close notice resolves at once instead of waiting again.
        shown = false;
        pendingResolve = resolve;
        // With no remote host attached there is no answer to wait for, so the close is let through
        // immediately.
        if (!remoteAttached) {
            finishClose();
            return;
        }
        bridge.closeRemote(context, sessionId);
        // If no close result arrives within 1500 ms, the timer runs finishClose anyway.
        main.postDelayed(finishClose, CLOSE_WAIT_MS);
    }

    private void finishClose() {
        // The timer is removed first. A close result that comes before the timer cancels it; a
        // timer that fires after the result finds pendingResolve null and does nothing.
        main.removeCallbacks(finishClose);
        Runnable resolve = pendingResolve;
        pendingResolve = null;
        if (resolve != null) {
            // The host is told the guard has closed before the final close goes on.
            events.onExitGuardClosed();
            resolve.run();
        }
    }

    void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // Any close still waiting is released now, not after the full wait.
        finishClose();
        bridge.stopRemote(context, sessionId);
        bridge.unregisterOwner(sessionId);
    }

    @Override
    public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent event) {
        // Recording the attachment makes a later close wait for the remote answer; selectHost
        // points the bridge at that process id.
        remoteAttached = true;
        bridge.selectHost(context, sessionId, event.remotePid);
    }

    @Override
    public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent event) {
    }

    @Override
    public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent event) {
    }

    @Override
    public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent event) {
    }

    @Override
    public void onRemoteCloseResult(RewardCapsuleProcessBridge.RemoteEvent event, boolean success, String message) {
        // The success flag and message are not checked, so a failed capsule close also lets the
        // final close through.
        finishClose();
    }
}
