/*
 * Adapts a splash session's lifecycle callbacks. Each one first runs the base candidate's
 * handling, then, if a listener is set, forwards the matching listener method through
 * dispatchCallback. The ended flag stops a close that follows a skip or a time-over from reporting
 * a second time-over. Both fields are volatile, so a write from one thread is seen by callbacks
 * arriving on another.
 */
package com.tapsdk.tapad.group.ads;

import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterNativeSplashSession;
import com.tapsdk.tapad.group.adapter.AdapterSplashSession;

/** Splash candidate: forwards the splash events to the public wrapper's listener on the main thread. */
abstract class MediationSplashSession extends AdapterAdCandidate<AdapterSplashSession> {
    private volatile DirichletSplashAd.SplashInteractionListener listener;
    private volatile boolean ended;

    MediationSplashSession(AdapterSplashSession session) {
        super(session);
    }

    public abstract void innerShow(ViewGroup container);

    final void setSplashInteractionListener(DirichletSplashAd.SplashInteractionListener l) {
        listener = l;
    }

    public long getExpirationTimestamp() {
        // Only native and hosted splash sessions carry an expiry; any other session kind reports
        // 0.
        AdapterSplashSession session = getSession();
        if (session instanceof AdapterNativeSplashSession) {
            return ((AdapterNativeSplashSession) session).getExpirationTimestamp();
        }
        return session instanceof AdapterHostedSplashSession
                ? ((AdapterHostedSplashSession) session).getExpirationTimestamp() : 0L;
    }

    @Override
    public void onShow(View view) {
        super.onShow(view);
        // The listener is read once into a local, so clearing it concurrently cannot null it
        // between the check and the dispatch.
        DirichletSplashAd.SplashInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdShow);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        DirichletSplashAd.SplashInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdClick);
        }
    }

    /** A splash the network closes by itself, without a skip, has run its time. */
    @Override
    public void onClose() {
        super.onClose();
        // The ended flag is checked here, so a close after a skip or a time-over does not report
        // the end twice.
        if (!ended) {
            onTimeOver();
        }
    }

    @Override
    public void onSkip() {
        // The flag is set before the base handling runs, so any onClose reached from this point on
        // does not also report a time-over.
        ended = true;
        super.onSkip();
        DirichletSplashAd.SplashInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdSkip);
        }
    }

    @Override
    public void onTimeOver() {
        // The flag is set first for the same reason as in onSkip: a close after a natural
        // time-over must not call onTimeOver again.
        ended = true;
        super.onTimeOver();
        DirichletSplashAd.SplashInteractionListener l = listener;
        if (l != null) {
            dispatchCallback(l::onAdTimeOver);
        }
    }
}
