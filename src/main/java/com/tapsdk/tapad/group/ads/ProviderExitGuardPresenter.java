package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Context;

import com.tapsdk.tapad.internal.selfrender.ProviderRewardLoadFacts;
import com.tapsdk.tapad.internal.selfrender.ProviderRewardSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exit guard of a hosted reward ad: it follows the provider's show, click and close, and lets the
 * final close through once the provider has closed. When the provider shows its ad in another
 * process, the reward capsule there (owned here through RewardCapsuleProcessBridge) follows the
 * same states and the close waits for the capsule's close result.
 */
final class ProviderExitGuardPresenter implements RewardCapsuleProcessBridge.OwnerCallback {
    interface OrderedHostEvents extends ProviderRewardSession.HostEvents {
        void onExitGuardClosed();
    }

    private final OrderedHostEvents events;
    private final Context context;
    private final String sessionId;
    private boolean shown;
    private boolean disposed;
    private int hostPid = -1;
    private boolean hostClosed;
    private Runnable pendingResolve;

    private ProviderExitGuardPresenter(Context context, String sessionId, OrderedHostEvents events) {
        this.context = context;
        this.sessionId = sessionId;
        this.events = events;
    }

    static ProviderExitGuardPresenter prepare(Activity activity, ProviderRewardLoadFacts facts,
            OrderedHostEvents events) {
        Context context = activity.getApplicationContext();
        ProviderExitGuardPresenter guard = new ProviderExitGuardPresenter(context,
                "reward-" + facts.trackId(), events);
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.registerOwner(guard.sessionId, guard);
        bridge.startRemote(context, guard.sessionId);
        return guard;
    }

    void onProviderShown() {
        shown = true;
        render("shown");
    }

    void onProviderClicked() {
        render("clicked");
    }

    /** A guard that saw the provider shown closes with it and tells the session so. */
    void onProviderClosed(Runnable resolve) {
        if (disposed || !shown || hostPid <= 0 || hostClosed) {
            finish(resolve);
            return;
        }
        pendingResolve = resolve;
        RewardCapsuleProcessBridge.getInstance().closeRemote(context, sessionId);
    }

    private void finish(Runnable resolve) {
        if (!disposed && shown) {
            shown = false;
            events.onExitGuardClosed();
        }
        resolve.run();
    }

    private void render(String state) {
        try {
            RewardCapsuleProcessBridge.getInstance().renderRemote(context, sessionId,
                    new JSONObject().put("state", state).put("text", shown ? "Reward video playing" : ""));
        } catch (JSONException ignored) {
            // keys are literals
        }
    }

    void dispose() {
        disposed = true;
        RewardCapsuleProcessBridge bridge = RewardCapsuleProcessBridge.getInstance();
        bridge.stopRemote(context, sessionId);
        bridge.unregisterOwner(sessionId);
        pendingResolve = null;
    }

    @Override
    public void onRemoteHostAttached(RewardCapsuleProcessBridge.RemoteEvent event) {
        if (hostPid <= 0 && !disposed) {
            hostPid = event.remotePid;
            RewardCapsuleProcessBridge.getInstance().selectHost(context, sessionId, hostPid);
        }
    }

    @Override
    public void onRemoteHostResumed(RewardCapsuleProcessBridge.RemoteEvent event) {
    }

    @Override
    public void onRemoteHostPaused(RewardCapsuleProcessBridge.RemoteEvent event) {
    }

    /** A tap on the capsule asks to leave the ad: the capsule closes. */
    @Override
    public void onRemoteHostClick(RewardCapsuleProcessBridge.RemoteEvent event) {
        RewardCapsuleProcessBridge.getInstance().closeRemote(context, sessionId);
    }

    @Override
    public void onRemoteCloseResult(RewardCapsuleProcessBridge.RemoteEvent event, boolean success, String message) {
        hostClosed = true;
        Runnable resolve = pendingResolve;
        pendingResolve = null;
        if (resolve != null) {
            finish(resolve);
        }
    }
}
