/*
 * A TextureView that is its own SurfaceTextureListener. It wraps each new SurfaceTexture in a
 * Surface and hands it to one SurfaceReadyCallback, reports frame updates until the callback
 * returns true, and on destruction notifies the callback before releasing the Surface. A callback
 * registered after the texture already exists gets the current Surface at once. Measurement keeps
 * the video aspect ratio, but it picks the constrained axis from the container's shape, not by
 * comparing ratios.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Custom TextureView for video playback with aspect ratio support.
 * Provides a Surface for rendering and adjusts view size
 * based on video dimensions.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "VideoTextureView";

    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * While true, frame updates are not forwarded; it is cleared by resetFirstFrameSignal and by
     * each new SurfaceTexture.
     */
    private boolean mFirstFrameUpdated;

    private SurfaceReadyCallback mSurfaceReadyCallback;
    /**
     * Owned Surface, created in onSurfaceTextureAvailable and released by releaseSurface.
     */
    private Surface mSurface;

    public interface SurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
        boolean onFrameAvailable();
        void onSurfaceDestroyed();
    }

    public VideoTextureView(Context context) {
        super(context);
        init();
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setSurfaceTextureListener(this);
        setKeepScreenOn(true);
    }

    public void setSurfaceReadyCallback(SurfaceReadyCallback callback) {
        mSurfaceReadyCallback = callback;
        // Replays an existing Surface to a callback that registers after the texture became
        // available.
        if (mSurface != null && callback != null) {
            callback.onSurfaceReady(mSurface);
        }
    }

    /**
     * Set the actual video dimensions for aspect ratio calculation.
     */
    public void setVideoSize(int width, int height) {
        // Repeated identical sizes are ignored, so no layout is requested.
        if (this.videoWidth == width && this.videoHeight == height) {
            return;
        }

        this.videoWidth = width;
        this.videoHeight = height;

        if (videoWidth > 0 && videoHeight > 0) {
            updateGravity();
        }

        requestLayout();
    }

    public void resetFirstFrameSignal() {
        mFirstFrameUpdated = false;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean hasVideoSize() {
        return videoWidth > 0 && videoHeight > 0;
    }

    private void updateGravity() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            // Portrait videos are pinned to the top and centered horizontally, while landscape or
            // square videos are centered; for example, 720x1280 gets TOP|CENTER_HORIZONTAL.
            flp.gravity = (videoHeight > videoWidth) ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
            setLayoutParams(flp);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float targetRatio = (float) videoWidth / (float) videoHeight;

            // The axis follows the container's shape, not the video's. For example, a 1920x1080
            // video in a 1080x1920 container becomes 1080x607, and a 720x1280 video in a 1920x1080
            // container becomes 607x1080.
            if (height > width) {
                // Portrait container, constrain by width
                height = (int) (width / targetRatio);
            } else {
                // Landscape or square container, constrain by height
                width = (int) (height * targetRatio);
            }

            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Safe to repeat, because the Surface is nulled after its release.
     */
    public void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each new texture restarts first-frame reporting.
        mFirstFrameUpdated = false;
        mSurface = new Surface(surface);
        if (mSurfaceReadyCallback != null) {
            mSurfaceReadyCallback.onSurfaceReady(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The callback hears about the loss while the Surface is still valid, and only then is it
        // released.
        if (mSurfaceReadyCallback != null) {
            mSurfaceReadyCallback.onSurfaceDestroyed();
        }
        releaseSurface();
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Without a callback, updates are ignored and the flag stays false, so reporting starts
        // once a callback is set.
        if (mFirstFrameUpdated || mSurfaceReadyCallback == null) {
            return;
        }
        // A false result keeps the flag clear, so the next update asks the callback again.
        mFirstFrameUpdated = mSurfaceReadyCallback.onFrameAvailable();
    }
}
