package com.tapsdk.tapad.group.adapter;

import android.content.Context;

public interface AdapterExpressFeedLoader {
    void load(Context context, AdapterLoadRequest request, AdapterLoadCallback<AdapterExpressFeedSession> callback);
}
