// Stand-in for the Baidu SDK's native video view (com.baidu.mobads.sdk.api.XNativeView): render()
// starts the item's video, reporting start and completion.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.widget.FrameLayout;

public class XNativeView extends FrameLayout {
    private NativeResponse item;
    private INativeVideoListener listener;

    public XNativeView(Context context) {
        super(context);
    }

    /**
     * This setter and the other progress, frame and mute setters do nothing in this stub.
     */
    public void setShowProgress(boolean show) {
    }

    public void setProgressBarColor(int color) {
    }

    public void setProgressBackgroundColor(int color) {
    }

    public void setProgressHeightInDp(int dp) {
    }

    public void setNativeItem(NativeResponse item) {
        this.item = item;
    }

    public void setUseDownloadFrame(boolean use) {
    }

    public void setVideoMute(boolean mute) {
    }

    public void setNativeVideoListener(INativeVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Plays no video: for a video item it reports start and completion at once, where the Baidu
     * SDK's view plays the item's video.
     */
    public void render() {
        if (listener == null) {
            return;
        }
        if (item == null || item.getMaterialType() != NativeResponse.MaterialType.VIDEO) {
            listener.onError();
            return;
        }
        listener.onRenderingStart();
        listener.onCompletion();
    }
}
