package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.view.View;

/** A feed ad whose assets the host lays out itself. */
public interface AdapterNativeFeedSession extends AdapterNativeCreativeSession {
    void bind(Activity activity, AdapterNativeFeedBinding binding);

    View getMediaView();

    String getApkSize();

    float getScore();

    default void cancelDownload() {
    }

    default void confirmDownload() {
    }
}
