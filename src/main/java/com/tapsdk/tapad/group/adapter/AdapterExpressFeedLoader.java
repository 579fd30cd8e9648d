package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Loads one network's template ads; created by class name with a public no-arg constructor. */
public interface AdapterExpressFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback);
}
