package com.tapsdk.tapad.group.adapter;

import android.app.Activity;

/** An interstitial the network shows in its own screen. */
public interface AdapterHostedInterstitialSession extends AdapterInterstitialSession {
    void show(Activity activity);
}
