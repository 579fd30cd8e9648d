package com.tapsdk.tapad.group.adapter;

import android.view.ViewGroup;

/** A splash the network renders itself into the host's container. */
public interface AdapterHostedSplashSession extends AdapterSplashSession {
    void show(ViewGroup container);

    long getExpirationTimestamp();
}
