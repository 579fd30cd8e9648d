package com.tapsdk.tapad.group.adapter;

import android.content.Context;

/** Starts one ad network SDK; created by class name with a public no-arg constructor. */
public interface AdapterInitializer {
    void initialize(Context context, AdapterInitConfig config, AdapterInitCallback callback);

    void updateGlobalSettings(AdapterInitConfig config, String key, String value);
}
