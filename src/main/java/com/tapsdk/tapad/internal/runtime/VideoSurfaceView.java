/*
 * A SurfaceView that fixes its buffer to the video's pixel size and measures itself to keep the
 * video aspect ratio inside the size it is offered. setVideoSize stores the dimensions; when both
 * are positive it also sets the holder's fixed size and center gravity, and in every case it
 * requests layout. onMeasure then fits the view to that ratio. Without a valid size it takes the
 * full offered size.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Custom SurfaceView for video playback with aspect ratio support.
 * Sets the surface buffer to the video's fixed size.
 */
public class VideoSurfaceView extends SurfaceView {
    private static final String TAG = "VideoSurfaceView";

    private int videoWidth = 0;
    private int videoHeight = 0;

    public VideoSurfaceView(Context context) {
        super(context);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        SurfaceHolder holder = getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // RGBX_8888 is a 32-bit format with no alpha channel, so the video surface is opaque.
        holder.setFormat(PixelFormat.RGBX_8888);
        // Keeps the surface behind the window instead of above other views.
        setZOrderOnTop(false);
        setKeepScreenOn(true);
    }

    /**
     * Set the actual video dimensions for aspect ratio calculation.
     */
    public void setVideoSize(int width, int height) {
        // Repeated identical sizes are ignored, which avoids redundant layout passes.
        if (this.videoWidth == width && this.videoHeight == height) {
            return;
        }

        this.videoWidth = width;
        this.videoHeight = height;

        // Zero or negative sizes are still stored, but no fixed buffer size is set; onMeasure then
        // falls back to the full offered size.
        if (videoWidth > 0 && videoHeight > 0) {
            SurfaceHolder holder = getHolder();
            holder.setFixedSize(videoWidth, videoHeight);
            updateGravity();
        }

        requestLayout();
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
        // Gravity is changed only when the parent uses FrameLayout params; otherwise layout
        // placement is left alone.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.gravity = Gravity.CENTER;
            setLayoutParams(flp);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are read; the measure mode is not checked.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            float targetRatio = (float) videoWidth / (float) videoHeight;
            float currentRatio = (float) width / (float) height;

            // Example: a 1920x1080 video (ratio 1.78) in a 1080x1920 container (0.5625) takes the
            // first branch, giving 1080x607. A 720x1280 video in a 1920x1080 container takes the
            // else branch, giving 607x1080.
            if (targetRatio > currentRatio) {
                // Video is wider than container, constrain by width
                height = (int) (width / targetRatio);
            } else {
                // Video is taller than container, constrain by height
                width = (int) (height * targetRatio);
            }

            setMeasuredDimension(width, height);
        } else {
            setMeasuredDimension(width, height);
        }
    }
}
