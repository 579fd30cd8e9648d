package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Loads one network's ads; created by class name with a public no-arg constructor. */
public interface AdapterRewardLoader {
    void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback);
}
