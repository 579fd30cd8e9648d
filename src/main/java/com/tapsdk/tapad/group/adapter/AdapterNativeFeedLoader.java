package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterNativeFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterNativeFeedSession> callback);
}
