// Stand-in for the Baidu SDK's native video view (com.baidu.mobads.sdk.api.XNativeView): render
// plays the item's video, reporting start and completion.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class XNativeView extends FrameLayout {
    private NativeResponse item;
    private INativeVideoListener listener;

    public XNativeView(Context context) {
        super(context);
    }

    public void setShowProgress(boolean show) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setProgressBackgroundColor(int color) {
    }

    public void setProgressHeightInDp(int dp) {
    }

    public void setNativeItem(NativeResponse response) {
        item = response;
    }

    public void setUseDownloadFrame(boolean use) {
    }

    public void setVideoMute(boolean mute) {
    }

    public void setNativeVideoListener(INativeVideoListener l) {
        listener = l;
    }

    public void render() {
        INativeVideoListener l = listener;
        if (item == null || l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onRenderingStart();
            l.onCompletion();
        });
    }
}
