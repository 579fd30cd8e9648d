/*
 * Hosts a single rendering child, either a VideoTextureView or a VideoSurfaceView chosen once at
 * construction, and forwards that child's surface events to one SurfaceListener, tagged with a
 * generation number. Each child's callback captures the generation that was current when the child
 * was created. recoverSurface (SurfaceView mode only) rebuilds the child under an incremented
 * generation, so late events from the old child fail the generation check and are dropped. In
 * TextureView mode the child starts transparent: resetFirstFrameVisibility shows a snapshot of the
 * last frame as the host background, and revealFirstFrame makes the child visible again and
 * discards the snapshot. release() is final, because released is never cleared again.
 */
package com.tapsdk.tapad.internal.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public final class VideoHostView extends FrameLayout {

    public interface SurfaceListener {
        void onHostAttached(int generation);

        void onHostDetached(int generation);

        void onHostVisible(int generation);

        void onSurfaceHolderReady(int generation, SurfaceHolder holder);

        void onSurfaceReady(int generation, Surface surface);

        boolean onFrameAvailable(int generation);

        void onSurfaceLost(int generation);
    }

    private final boolean useTextureView;

    private View renderView;

    private SurfaceHolder.Callback surfaceCallback;

    private VideoTextureView.SurfaceReadyCallback textureCallback;

    private SurfaceListener surfaceListener;

    /**
     * Starts at 1 and is raised only by recreateRenderView; a callback acts only while its
     * captured value still equals this field.
     */
    private int generation = 1;

    private int videoWidth;

    private int videoHeight;

    /**
     * Once set, createRenderView, recoverSurface and every callback return early.
     */
    private boolean released;

    /**
     * Set when recoverSurface runs while detached; onAttachedToWindow consumes it by posting a
     * recovery.
     */
    private boolean pendingRecover;

    /**
     * Owned snapshot shown as this view's background; clearFrozenTextureFrame recycles it.
     */
    private Bitmap frozenTextureFrame;

    public VideoHostView(Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        setClipChildren(false);
        setClipToPadding(false);
        // renderView is still null at this point, so this call does nothing; createRenderView sets
        // the new texture view's alpha to 0 itself.
        resetFirstFrameVisibility();
        createRenderView();
    }

    /**
     * True only when not released, attached, and the window is VISIBLE; onWindowVisibilityChanged
     * uses this check before reporting onHostVisible.
     */
    public boolean isSurfaceRecoveryReady() {
        return !released && isAttachedToWindow() && getWindowVisibility() == VISIBLE;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) {
            return;
        }
        // createRenderView also returns early when released or when a child already exists, so
        // this only fills an empty slot.
        if (renderView == null) {
            createRenderView();
        }
        SurfaceListener listener = surfaceListener;
        if (listener != null) {
            listener.onHostAttached(generation);
        }
        if (pendingRecover) {
            // Posted rather than run inline, so the rebuild happens after this attach dispatch
            // finishes.
            post(this::recoverSurface);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        SurfaceListener listener = surfaceListener;
        // After release the listener is already null; the released check also keeps a listener set
        // later from hearing about the detach.
        if (listener != null && !released) {
            listener.onHostDetached(generation);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && isSurfaceRecoveryReady()) {
            SurfaceListener listener = surfaceListener;
            if (listener != null) {
                listener.onHostVisible(generation);
            }
        }
    }

    /**
     * Does nothing in TextureView mode or after release; while detached it only records
     * pendingRecover, and once attached it rebuilds the child under a new generation.
     */
    public void recoverSurface() {
        if (released || useTextureView) {
            return;
        }
        if (!isAttachedToWindow()) {
            pendingRecover = true;
            return;
        }
        pendingRecover = false;
        recreateRenderView();
    }

    public void release() {
        // Setting released first makes any callback that fires during the teardown below a no-op.
        released = true;
        pendingRecover = false;
        surfaceListener = null;
        clearFrozenTextureFrame();
        clearRenderView();
    }

    public void resetFirstFrameVisibility() {
        if (useTextureView && renderView instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) renderView;
            // The snapshot is taken before alpha drops to 0, because freezeCurrentTextureFrame
            // skips views whose alpha is already 0. Calling this twice without a reveal therefore
            // keeps the first snapshot.
            freezeCurrentTextureFrame(textureView);
            textureView.setAlpha(0f);
            // Clears the flag so the next texture update calls onFrameAvailable again.
            textureView.resetFirstFrameSignal();
        }
    }

    public void revealFirstFrame() {
        // SurfaceView mode has no snapshot or alpha handling, so this is a no-op there.
        if (useTextureView) {
            if (renderView != null) {
                renderView.setAlpha(1f);
            }
            clearFrozenTextureFrame();
        }
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        // The size is stored even when there is no child; createRenderView applies it to the next
        // child, and applyVideoSize ignores null.
        applyVideoSize(renderView);
    }

    public int getGeneration() {
        return generation;
    }

    public void setSurfaceListener(SurfaceListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    private void createRenderView() {
        if (released || renderView != null) {
            return;
        }
        if (useTextureView) {
            VideoTextureView textureView = new VideoTextureView(getContext());
            textureView.setAlpha(0f);
            textureCallback = new VideoTextureView.SurfaceReadyCallback() {
                // Captured once when the anonymous class is created; recreateRenderView increments
                // generation before calling createRenderView, so a new child's callback holds the
                // new value.
                private final int viewGeneration = generation;

                @Override
                public void onSurfaceReady(Surface surface) {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceReady(viewGeneration, surface);
                    }
                }

                @Override
                public boolean onFrameAvailable() {
                    SurfaceListener listener = surfaceListener;
                    if (listener == null || released || viewGeneration != generation) {
                        // Returning true marks the first frame as handled in VideoTextureView,
                        // which stops further onFrameAvailable calls until resetFirstFrameSignal.
                        return true;
                    }
                    return listener.onFrameAvailable(viewGeneration);
                }

                @Override
                public void onSurfaceDestroyed() {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceLost(viewGeneration);
                    }
                }
            };
            textureView.setSurfaceReadyCallback(textureCallback);
            renderView = textureView;
        } else {
            VideoSurfaceView surfaceView = new VideoSurfaceView(getContext());
            surfaceCallback = new SurfaceHolder.Callback() {
                private final int viewGeneration = generation;

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceHolderReady(viewGeneration, holder);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    SurfaceListener listener = surfaceListener;
                    if (listener != null && !released && viewGeneration == generation) {
                        listener.onSurfaceLost(viewGeneration);
                    }
                }
            };
            surfaceView.getHolder().addCallback(surfaceCallback);
            renderView = surfaceView;
        }
        renderView.setClickable(false);
        applyVideoSize(renderView);
        // The child fills the host at first; the child's onMeasure then shrinks it to the video
        // aspect, and CENTER gravity places it.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(renderView, params);
    }

    private void applyVideoSize(View view) {
        if (view instanceof VideoSurfaceView) {
            ((VideoSurfaceView) view).setVideoSize(videoWidth, videoHeight);
        } else if (view instanceof VideoTextureView) {
            ((VideoTextureView) view).setVideoSize(videoWidth, videoHeight);
        }
    }

    private void freezeCurrentTextureFrame(VideoTextureView textureView) {
        // No snapshot is taken if the view is hidden, has no SurfaceTexture, or has no size; the
        // existing background stays as it is.
        if (textureView.getAlpha() <= 0f
                || !textureView.isAvailable()
                || textureView.getWidth() <= 0
                || textureView.getHeight() <= 0) {
            return;
        }
        try {
            Bitmap bitmap = textureView.getBitmap();
            if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                // An unusable bitmap is recycled here, because only a stored frame is recycled
                // later.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }
            // Drops and recycles any earlier snapshot before the new one is stored.
            clearFrozenTextureFrame();
            frozenTextureFrame = bitmap;
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            // FILL stretches the snapshot over the host's bounds.
            drawable.setGravity(Gravity.FILL);
            setBackground(drawable);
        } catch (RuntimeException ignored) {
        }
    }

    private void clearFrozenTextureFrame() {
        // The background is detached before the recycle, so the drawable never draws a recycled
        // bitmap.
        setBackground(null);
        if (frozenTextureFrame != null) {
            frozenTextureFrame.recycle();
            frozenTextureFrame = null;
        }
    }

    private void recreateRenderView() {
        // Order matters: the old child is detached first, then generation rises so the new
        // callback captures the new value, then the new child is built.
        clearRenderView();
        generation++;
        createRenderView();
    }

    private void clearRenderView() {
        if (renderView == null) {
            return;
        }
        if (renderView instanceof VideoSurfaceView && surfaceCallback != null) {
            ((VideoSurfaceView) renderView).getHolder().removeCallback(surfaceCallback);
        } else if (renderView instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) renderView;
            // Removing both the ready callback and the view's own texture listener means
            // destroying the texture later cannot reach this host; the Surface is then released
            // directly.
            textureView.setSurfaceReadyCallback(null);
            textureView.setSurfaceTextureListener(null);
            textureView.releaseSurface();
        }
        // Both fields are cleared whichever mode is used, so no stale callback outlives its child.
        surfaceCallback = null;
        textureCallback = null;
        removeView(renderView);
        renderView = null;
    }
}
