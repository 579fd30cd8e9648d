package com.tapsdk.tapad.group.ads;

import android.view.ViewGroup;

import com.tapsdk.tapad.group.adapter.AdapterHostedSplashSession;

/** Splash candidate whose network renders the splash into the host's container itself. */
final class MediationHostedSplashSession extends MediationSplashSession {
    MediationHostedSplashSession(AdapterHostedSplashSession session) {
        super(session);
    }

    @Override
    public void innerShow(ViewGroup container) {
        ((AdapterHostedSplashSession) getSession()).show(container);
    }
}
