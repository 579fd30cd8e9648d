package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;

/** Splash candidate whose network renders the splash into the host's container itself. */
final class MediationHostedSplashSession extends MediationSplashSession {
    private boolean ended;

    MediationHostedSplashSession(AdapterHostedSplashSession session) {
        super(session);
    }

    @Override
    public void innerShow(ViewGroup container) {
        ((AdapterHostedSplashSession) getSession()).show(container);
    }

    @Override
    public void onSkip() {
        ended = true;
        super.onSkip();
    }

    /** A network that only reports the dismissal ended without a skip: its time ran out. */
    @Override
    public void onClose() {
        super.onClose();
        if (!ended) {
            ended = true;
            super.onTimeOver();
        }
    }
}
