package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Loads one network's ads; created by class name with a public no-arg constructor. */
public interface AdapterInterstitialLoader {
    void load(Context context, AdapterInterstitialLoadRequest request, AdapterLoadCallback<AdapterInterstitialSession> callback);
}
