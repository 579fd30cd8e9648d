package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Loads one network's ads; created by class name with a public no-arg constructor. */
public interface AdapterNativeFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback);
}
