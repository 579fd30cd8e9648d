/*
 * Interstitial candidate whose show path is fixed in the constructor by the session's runtime
 * type. For a native session, the constructor points the session's event sink at the inner
 * NativeCoreSession. The presenter later uses that object as its provider for the root, creative,
 * binding and release. Both paths pass claimFullscreen and record spaceShow first.
 * onBeforeSessionDestroy clears the relay and disposes any presenter. Listener callbacks follow
 * the base candidate handling and go through dispatchCallback.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeFullscreenBinding;
import com.tapsdk.tapad.group.adapter.AdapterNativeInterstitialSession;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.selfrender.ProviderEventSink;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter;
import com.tapsdk.tapad.internal.selfrender.ProviderInterstitialSession;

import java.util.List;

/**
 * Interstitial candidate: a hosted session shows through its network; a native one is presented
 * by the Core through {@link ProviderInterstitialPresenter}. Events go to the listener.
 */
final class MediationInterstitialSession extends AdapterAdCandidate<AdapterInterstitialSession>
        implements ProviderInterstitialSession.HostEvents {
    private volatile DirichletInterstitialAd.InterstitialAdInteractionListener listener;
    /**
     * Non-null only for a native session. It selects the show path, and every NativeCoreSession
     * method relies on it being set.
     */
    private final AdapterNativeInterstitialSession nativeSession;
    private final NativeCoreSession coreSession = new NativeCoreSession();
    /**
     * Set only by a native show and disposed in onBeforeSessionDestroy; the hosted path leaves it
     * null.
     */
    private ProviderInterstitialPresenter presenter;

    MediationInterstitialSession(AdapterInterstitialSession session) {
        super(session);
        nativeSession = session instanceof AdapterNativeInterstitialSession
                ? (AdapterNativeInterstitialSession) session : null;
        if (nativeSession != null) {
            nativeSession.setEventSink(coreSession);
        }
    }

    @Override
    public void onPresentationStarted(Activity activity) {
        // The native path records codebitShow from this callback, while the hosted path records it
        // directly in show.
        effects().codebitShow(this, activity);
    }

    @Override
    public void onBeforeSessionDestroy() {
        coreSession.clearProviderEventSink();
        // The field is read and nulled before dispose, so a second call finds null and disposes
        // nothing.
        ProviderInterstitialPresenter current = presenter;
        presenter = null;
        if (current != null) {
            current.dispose();
        }
    }

    void setInteractionListener(DirichletInterstitialAd.InterstitialAdInteractionListener l) {
        listener = l;
    }

    @Override
    public boolean usesProviderFullscreenSurface() {
        // Native sessions return false here, since the presenter draws them.
        return getSession() instanceof AdapterHostedInterstitialSession;
    }

    void show(Activity activity) {
        // The destroyed check runs first, so a destroyed candidate never reaches claimFullscreen.
        // Either failure returns with no effect.
        if (isCandidateDestroyed() || !MediationShowAdmissionBridge.claimFullscreen(this, 2, activity, isValid())) {
            return;
        }
        effects().spaceShow(this, activity);
        if (nativeSession != null) {
            // The presenter gets coreSession as its provider and this object for host events;
            // codebitShow waits for onPresentationStarted.
            presenter = ProviderInterstitialPresenter.show(activity, coreSession, this);
            return;
        }
        effects().codebitShow(this, activity);
        ((AdapterHostedInterstitialSession) getSession()).show(activity);
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        DirichletInterstitialAd.InterstitialAdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletInterstitialAd.InterstitialAdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdClick);
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        DirichletInterstitialAd.InterstitialAdInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdClose);
        }
    }

    /**
     * Provider side of a native session as the presenter sees it. Provider events are relayed only
     * until the provider session is released.
     */
    private final class NativeCoreSession extends NativeProviderEventRelay implements ProviderInterstitialSession {
        private AdapterNativeFullscreenBinding binding;

        @Override
        public boolean canRelayProviderEvent() {
            return !isProviderSessionReleased();
        }

        @Override
        public void onProviderViewAcquired(View view) {
            onViewAcquired(view);
        }

        @Override
        public LoadFacts interstitialLoadFacts() {
            return new LoadFacts(getRequestId(), getTrackId());
        }

        @Override
        public FrameLayout createInterstitialRoot(Activity activity) {
            return nativeSession.createActivityRoot(activity);
        }

        @Override
        public byte[] normalizedInterstitialCreative() {
            return MediationRuntimeCoreBridge.normalizeProviderCreative("interstitial", getTrackId(),
                    nativeSession, 0L);
        }

        @Override
        public void bindInterstitial(Activity activity, FrameLayout root, ViewGroup effectHost,
                List<View> interactionViews, ProviderAttributionSlots attribution, ProviderEventSink events) {
            // The sink is bound before the network bind, so events raised during binding can
            // already be relayed.
            bindProviderEventSink(events);
            // Each rebind releases the previous binding first, so this object holds at most one
            // live binding.
            if (binding != null) {
                binding.release();
            }
            binding = AdapterNativeFullscreenBinding.withDynamicAttributionSlots(root, effectHost,
                    interactionViews, attribution);
            nativeSession.bind(activity, binding);
        }

        @Override
        public boolean updateInterstitialCreativeViews(List<View> creativeViews) {
            return nativeSession.updateFullscreenCreativeViews(creativeViews);
        }

        @Override
        public void setInterstitialVideoMuted(boolean muted) {
            // A session without mute support silently ignores the request.
            if (nativeSession.supportsVideoMuteControl()) {
                nativeSession.setVideoMuted(muted);
            }
        }

        @Override
        public void releaseInterstitialProvider() {
            // Release order: stop relaying, free the binding, detach the session's sink, then
            // destroy the network session. Nulling binding keeps a later bind from releasing it
            // twice.
            clearProviderEventSink();
            if (binding != null) {
                binding.release();
                binding = null;
            }
            nativeSession.setEventSink(null);
            nativeSession.destroy();
        }
    }
}
