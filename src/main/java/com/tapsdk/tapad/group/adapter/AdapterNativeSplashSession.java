/*
 * Combines the splash and native creative contracts and adds what a self-drawn splash needs: an
 * expiry timestamp, binding to an Activity, a media view and later replacement of its interaction
 * view lists. Video muting defaults to a no-op.
 */
package com.tapsdk.tapad.group.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.List;

/** A splash ad whose creative the SDK renders itself. */
public interface AdapterNativeSplashSession extends AdapterSplashSession, AdapterNativeCreativeSession {
    long getExpirationTimestamp();

    void bind(Activity activity, AdapterNativeSplashBinding binding);

    View getMediaView(Context context);

    boolean updateSplashInteractionViews(List<View> clickViews, List<View> creativeViews,
            List<View> directDownloadViews);

    default void setVideoMuted(boolean muted) {
    }
}
