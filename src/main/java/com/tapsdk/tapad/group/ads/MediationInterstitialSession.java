package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterHostedInterstitialSession;
import com.tapsdk.tapad.group.adapter.AdapterInterstitialSession;

/** Interstitial candidate: shows through the network and forwards its events to the listener. */
final class MediationInterstitialSession extends AdapterAdCandidate<AdapterInterstitialSession> {
    private volatile DirichletInterstitialAd.InterstitialAdInteractionListener listener;

    MediationInterstitialSession(AdapterInterstitialSession session) {
        super(session);
    }

    void setInteractionListener(DirichletInterstitialAd.InterstitialAdInteractionListener l) {
        listener = l;
    }

    @Override
    public boolean usesProviderFullscreenSurface() {
        return getSession() instanceof AdapterHostedInterstitialSession;
    }

    void show(Activity activity) {
        if (isCandidateDestroyed() || !MediationShowAdmissionBridge.claimFullscreen(this, 2, activity, isValid())) {
            return;
        }
        effects().spaceShow(this, activity);
        effects().codebitShow(this, activity);
        AdapterInterstitialSession session = getSession();
        if (session instanceof AdapterHostedInterstitialSession) {
            ((AdapterHostedInterstitialSession) session).show(activity);
        }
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
}
