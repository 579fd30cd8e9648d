/*
 * Keeps a process-wide token registry of controllers, each tying a caller's FrameLayout to one
 * native surface session. register creates a controller and hands back a positive token; attach
 * binds a live surface id to it; pause, resume, release and takeOverForFallback then act on that
 * token. The registry holds only weak references, and the root's view tag holds the strong one.
 * Once bound, a controller renders only while the root is attached, visible, focused and has a
 * non-zero size, and it reports foreground changes to the runtime as resume and pause. Closing
 * tears down listeners, renderer and session, then either detaches the root or leaves it in place
 * for a fallback.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;
import com.tapsdk.tapad.internal.runtime.view.ProviderMediaFrameLayout;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts native ad surfaces inside caller-provided containers. Each container is
 * registered under a token; a native surface id is later attached to that token.
 */
public final class InlineAdSurfaceHost {

    private static final String TAG = "InlineAdSurfaceHost";
    /**
     * Entries are weak, so a controller stays reachable only through the tag set in register;
     * entries whose controller was collected are dropped lazily by find and pruneLocked.
     */
    private static final SparseArray<WeakReference<Controller>> CONTROLLERS =
            new SparseArray<WeakReference<Controller>>();
    /**
     * Starts at 1 so that a valid token is always positive; nextToken skips the non-positive
     * values that appear after int overflow.
     */
    private static final AtomicInteger NEXT_TOKEN = new AtomicInteger(1);

    private InlineAdSurfaceHost() {
    }

    /**
     * Returns -1 for null input; any token it returns is positive, because nextToken never yields
     * zero or less.
     */
    public static int register(FrameLayout root, AdType adType) {
        if (root == null || adType == null) return -1;
        int token = nextToken();
        Controller controller = new Controller(token, root, adType);
        synchronized (CONTROLLERS) {
            pruneLocked();
            CONTROLLERS.put(token, new WeakReference<Controller>(controller));
        }
        // This tag is the controller's only strong reference; without it the weak registry entry
        // could be cleared and find would return null. close clears it again.
        root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, controller);
        return token;
    }

    /**
     * Returns false when the token is unknown or collected, or when bind refuses (closed, already
     * bound, or no live session).
     */
    public static boolean attach(int surfaceId, int hostToken) {
        Controller controller = find(hostToken);
        return controller != null && controller.bind(surfaceId);
    }

    public static void release(int hostToken) {
        // The entry is removed at once, so later lookups fail even when close itself is posted to
        // the main thread.
        final Controller controller = remove(hostToken);
        if (controller == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            controller.close(true, false);
        } else {
            controller.root.post(new Runnable() {
                @Override
                public void run() {
                    controller.close(true, false);
                }
            });
        }
    }

    public static FrameLayout takeOverForFallback(int hostToken) {
        // The thread check runs before the registry entry is removed. A call off the main thread
        // therefore keeps the token and returns null.
        if (Looper.myLooper() != Looper.getMainLooper()) return null;
        // Closing without a destroy trigger and with detachForFallback set leaves the root in its
        // parent and does not clear its children, so the caller receives a container that is still
        // laid out.
        Controller controller = remove(hostToken);
        if (controller == null) return null;
        controller.close(false, true);
        return controller.root;
    }

    public static void pause(int hostToken) {
        Controller controller = find(hostToken);
        if (controller != null) controller.setOverlayPaused(true);
    }

    public static void resume(int hostToken) {
        Controller controller = find(hostToken);
        if (controller != null) controller.setOverlayPaused(false);
    }

    private static Controller find(int token) {
        // Tokens of zero or less are never issued, so they skip the lock entirely.
        if (token <= 0) return null;
        synchronized (CONTROLLERS) {
            WeakReference<Controller> reference = CONTROLLERS.get(token);
            Controller controller = reference == null ? null : reference.get();
            // A collected controller leaves a dead entry behind; it is removed here on lookup.
            if (controller == null) CONTROLLERS.remove(token);
            return controller;
        }
    }

    /**
     * Unlike find, there is no positive-token check, and the entry is removed even if its
     * controller was already collected.
     */
    private static Controller remove(int token) {
        synchronized (CONTROLLERS) {
            WeakReference<Controller> reference = CONTROLLERS.get(token);
            CONTROLLERS.remove(token);
            return reference == null ? null : reference.get();
        }
    }

    /**
     * getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE. On a non-positive token
     * the CAS resets the counter to 1, but only if no other thread has moved it on, and the loop
     * tries again. Example: a call receives MIN_VALUE, the counter holds MIN_VALUE + 1, the CAS
     * sets it to 1, and the next pass returns 1.
     */
    private static int nextToken() {
        for (;;) {
            int token = NEXT_TOKEN.getAndIncrement();
            if (token > 0) return token;
            NEXT_TOKEN.compareAndSet(token + 1, 1);
        }
    }

    /**
     * Caller must hold the CONTROLLERS lock. The loop walks backward so that removeAt does not
     * shift the indices still to be visited.
     */
    private static void pruneLocked() {
        for (int index = CONTROLLERS.size() - 1; index >= 0; index--) {
            WeakReference<Controller> reference = CONTROLLERS.valueAt(index);
            if (reference == null || reference.get() == null) CONTROLLERS.removeAt(index);
        }
    }

    /**
     * Owns one root's binding to a surface session. It receives native callbacks, view attach and
     * layout events and window focus changes, and turns them into render calls and pause or resume
     * triggers. It runs on the main thread, because off-thread entry points post to the root
     * first.
     */
    public static final class Controller implements SurfaceSession.CallbackHandler,
            View.OnAttachStateChangeListener,
            View.OnLayoutChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener {

        private final int token;
        private final FrameLayout root;
        private final AdType adType;
        private SurfaceSession session;
        private DefaultViewRenderer renderer;
        private boolean closed;
        private boolean rendered;
        /**
         * Last state reported to the runtime, so that only transitions trigger resume or pause.
         */
        private boolean foreground;
        private boolean overlayPaused;
        /**
         * surfaceId and instanceId stay -1 while unbound and are reset to -1 when a bind fails or
         * the controller closes. dispatchForeground and close check them.
         */
        private int surfaceId = -1;
        private int instanceId = -1;
        /**
         * Pixel size of the last render call, compared in renderIfReady so that an unchanged size
         * does not render twice.
         */
        private int lastWidth = -1;
        private int lastHeight = -1;
        private SurfaceWindowFocus windowFocus;
        private ProviderActionSlots providerActionSlots;
        private ProviderActionSlots.Listener providerActionSlotsListener;
        private ProviderMediaFrameLayout providerMediaTouchHost;
        private View providerBoundMedia;
        private ProviderInteractionViews registeredProviderInteractionViews;
        /**
         * Coalesces bursts of slot changes into one posted providerActionUpdate.
         */
        private boolean providerActionUpdateScheduled;

        public Controller(int token, FrameLayout root, AdType adType) {
            this.token = token;
            this.root = root;
            this.adType = adType;
        }

        /**
         * Binding happens at most once: a controller that is already bound (surfaceId >= 0) or
         * closed refuses. The session must be live and have a module before the renderer is
         * created.
         */
        public boolean bind(int targetSurfaceId) {
            if (closed || targetSurfaceId < 0 || surfaceId >= 0) return false;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            SurfaceSession candidate = runtime.surfaceSessions().getLive(targetSurfaceId);
            if (candidate == null || candidate.module() == null) return false;
            this.session = candidate;
            this.surfaceId = targetSurfaceId;
            this.instanceId = candidate.instanceId();
            this.renderer = new DefaultViewRenderer(root.getContext(), root);
            // If the runtime rejects the renderer, every field is rolled back so that the
            // controller counts as unbound and close will not touch the runtime for this surface.
            if (!runtime.attachSurfaceRenderer(surfaceId, renderer)) {
                renderer.destroy();
                renderer = null;
                session = null;
                surfaceId = -1;
                instanceId = -1;
                return false;
            }
            runtime.surfaceSessions().registerCallbackHandler(surfaceId, this);
            root.addOnAttachStateChangeListener(this);
            root.addOnLayoutChangeListener(this);
            // When the root is already attached, onViewAttachedToWindow will not fire, so focus
            // observation has to start here.
            if (root.isAttachedToWindow()) observeWindowFocus();
            // Posted so the first render runs after the current pass, when the root may have its
            // size.
            root.post(new Runnable() { public void run() { renderIfReady(); } });
            return true;
        }

        /**
         * The closed flag makes this run only once, whether it is reached from release,
         * takeOverForFallback, finishSurface or onAdClose.
         */
        public void close(boolean triggerDestroy, boolean detachForFallback) {
            if (closed) return;
            closed = true;
            // Also removes the registry entry when close starts from a callback rather than from
            // release.
            remove(token);
            stopObservingWindowFocus();
            root.removeOnAttachStateChangeListener(this);
            root.removeOnLayoutChangeListener(this);
            stopObservingProviderActionSlots();
            if (providerMediaTouchHost != null) {
                providerMediaTouchHost.clearProviderTouchGate();
                providerMediaTouchHost = null;
            }
            DefaultViewRenderer currentRenderer = renderer;
            renderer = null;
            providerBoundMedia = null;
            if (surfaceId >= 0) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                // A destroy is sent only if a render call was made and the instance is still live.
                // finishSurface and fallback pass false and skip it.
                if (triggerDestroy && rendered && runtime.isInstanceLive(instanceId)) {
                    runtime.triggerDestroy(instanceId, surfaceId);
                }
                // The callback handler is unregistered and the renderer detached before the
                // surface session is destroyed.
                runtime.surfaceSessions().unregisterCallbackHandler(surfaceId, this);
                if (currentRenderer != null) runtime.detachSurfaceRenderer(surfaceId, currentRenderer);
                runtime.destroySurfaceSessionFromActivity(surfaceId);
            }
            if (currentRenderer != null) currentRenderer.destroy();
            // For fallback the root stays attached with its children; otherwise it is removed from
            // a ViewGroup parent, or just emptied when it has no such parent.
            if (!detachForFallback) {
                if (root.getParent() instanceof ViewGroup) {
                    ((ViewGroup) root.getParent()).removeView(root);
                } else {
                    root.removeAllViews();
                }
            }
            // Dropping the tag releases the last strong reference to this controller.
            root.setTag(R.id.tapad_dirichlet_inline_surface_host_tag, null);
            session = null;
            surfaceId = -1;
            instanceId = -1;
        }

        @Override
        public void onSurfaceCallback(String functionName, String argsJson) {
            // Ignored after close, so callbacks still in flight do nothing.
            if (closed) return;
            if (InternalWebViewCallbackActuator.handles(functionName)) {
                InternalWebViewCallbackActuator.open(
                        root.getContext(), argsJson, adType, instanceId, surfaceId);
            } else if ("onProviderSplashSurfaceReady".equals(functionName)) {
                bindProviderSurface();
            } else if ("onCoreRuntimeFatal".equals(functionName) && session != null
                    && session.adImpl() instanceof SplashProviderHost) {
                ((SplashProviderHost) session.adImpl()).onSplashCoreUnavailable();
            } else if ("onAdClose".equals(functionName)) {
                // Posted, so the close (with a destroy trigger) runs on the main thread after this
                // callback returns.
                root.post(new Runnable() { public void run() { close(true, false); } });
            }
        }

        /**
         * Runs on the surface-ready callback and again on each coalesced slot change. It returns
         * early when both the media view and the interaction views match the last binding. When
         * the media view changes, it rebinds the touch gate and performs a full bindSplashSurface.
         * When only the views change, it calls updateSplashInteractionViews and records them only
         * if that returns true. Any throwable is reported as a bind failure, using its message or
         * else its class name.
         */
        private void bindProviderSurface() {
            if (session == null || !(session.adImpl() instanceof SplashProviderHost)) return;
            final SplashProviderHost host = (SplashProviderHost) session.adImpl();
            final View media = renderer.findViewByDebugKey("splash.role.media");
            if (media == null) {
                host.onSplashSurfaceBindFailed("Splash media slot is unavailable");
                return;
            }
            ProviderInteractionViews interactionViews =
                    renderer.getProviderActionSlots().snapshot(root);
            if (providerBoundMedia == media && interactionViews.sameViews(
                    registeredProviderInteractionViews)) {
                return;
            }
            if (providerBoundMedia != media) {
                if (providerMediaTouchHost != null) providerMediaTouchHost.clearProviderTouchGate();
                providerMediaTouchHost = media instanceof ProviderMediaFrameLayout
                        ? (ProviderMediaFrameLayout) media : null;
                if (providerMediaTouchHost != null) {
                    final ProviderActionSlots slots = renderer.getProviderActionSlots();
                    // The gate asks the slots about every touch, using the event's coordinates, so
                    // touch permission follows the current slot layout.
                    providerMediaTouchHost.bindProviderTouchGate(event -> slots.allowsMediaTouch(
                            root, media, event.getX(), event.getY()));
                }
            }
            // Native click, touch and focus handling is stripped from each interaction view
            // (core-action views excepted) before the provider receives them.
            for (View interactionView : interactionViews.allViews()) {
                ProviderInteractionOwnership.transfer(interactionView);
            }
            try {
                if (providerBoundMedia != media) {
                    host.bindSplashSurface(
                            root.getContext(),
                            root,
                            media,
                            interactionViews,
                            renderer.getProviderAttributionSlots());
                    observeProviderActionSlots(renderer.getProviderActionSlots());
                    // Recorded only after bindSplashSurface returns. If it throws,
                    // providerBoundMedia keeps its old value, and the next update tries the full
                    // bind again.
                    providerBoundMedia = media;
                    registeredProviderInteractionViews = interactionViews;
                } else if (!interactionViews.sameViews(registeredProviderInteractionViews)
                        && host.updateSplashInteractionViews(interactionViews)) {
                    registeredProviderInteractionViews = interactionViews;
                }
            } catch (Throwable error) {
                host.onSplashSurfaceBindFailed(error.getMessage() == null
                        ? error.getClass().getSimpleName() : error.getMessage());
            }
        }

        @Override
        public void finishSurface() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                close(false, false);
            } else {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        close(false, false);
                    }
                });
            }
        }

        @Override
        public boolean isSurfaceGone() {
            return closed;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
            observeWindowFocus();
            root.post(new Runnable() { public void run() { renderIfReady(); } });
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Only re-evaluates the foreground state; a render is attempted again on the next
            // attach.
            dispatchForeground();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A size change causes a new render; a move with the same size only re-evaluates the
            // foreground state.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                root.post(new Runnable() { public void run() { renderIfReady(); } });
            } else {
                dispatchForeground();
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            dispatchForeground();
            if (hasFocus) root.post(new Runnable() { public void run() { renderIfReady(); } });
        }

        /**
         * Applied on the main thread; does nothing after close or when the value is unchanged.
         * Example: pause(token) sets overlayPaused, dispatchForeground computes false, and
         * triggerPause is sent.
         */
        public void setOverlayPaused(final boolean paused) {
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    if (closed || overlayPaused == paused) return;
                    overlayPaused = paused;
                    dispatchForeground();
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) {
                update.run();
            } else {
                root.post(update);
            }
        }

        private void observeProviderActionSlots(ProviderActionSlots slots) {
            // Keeps the existing listener when it already observes these same slots.
            if (providerActionSlots == slots && providerActionSlotsListener != null) return;
            stopObservingProviderActionSlots();
            providerActionSlots = slots;
            // Touch permission is refreshed at once, while the heavier rebind is deferred and
            // coalesced.
            providerActionSlotsListener = slotIds -> {
                if (providerMediaTouchHost != null)
                    providerMediaTouchHost.refreshProviderTouchPermission();
                scheduleProviderActionUpdate();
            };
            slots.addListener(providerActionSlotsListener);
        }

        private void scheduleProviderActionUpdate() {
            // At most one update is pending; the flag is cleared when it runs or in
            // stopObservingProviderActionSlots.
            if (closed || providerActionUpdateScheduled) return;
            providerActionUpdateScheduled = true;
            root.post(providerActionUpdate);
        }

        private void stopObservingProviderActionSlots() {
            // Cancels any pending rebind before dropping the listener, so nothing runs against
            // slots that are no longer observed.
            root.removeCallbacks(providerActionUpdate);
            providerActionUpdateScheduled = false;
            if (providerActionSlots != null && providerActionSlotsListener != null) {
                providerActionSlots.removeListener(providerActionSlotsListener);
            }
            providerActionSlots = null;
            providerActionSlotsListener = null;
            // Clearing the recorded views means the next bindProviderSurface with the same media
            // will not return early.
            registeredProviderInteractionViews = null;
        }

        private final Runnable providerActionUpdate = new Runnable() {
            @Override
            public void run() {
                providerActionUpdateScheduled = false;
                bindProviderSurface();
            }
        };

        private void observeWindowFocus() {
            if (windowFocus != null) return;
            windowFocus = new SurfaceWindowFocus(root, this::onWindowFocusChanged);
        }

        private void stopObservingWindowFocus() {
            if (windowFocus != null) windowFocus.close();
            windowFocus = null;
        }

        /**
         * Every failed gate still calls dispatchForeground, so losing attachment, visibility,
         * focus or size pauses a foreground surface. Width and height are converted from pixels to
         * dp. Example: 1080 by 1920 px at density 3.0 passes 360 by 640.
         */
        private void renderIfReady() {
            if (closed || session == null || renderer == null) {
                dispatchForeground();
                return;
            }
            if (!root.isAttachedToWindow() || root.getWindowVisibility() != View.VISIBLE) {
                dispatchForeground();
                return;
            }
            if (windowFocus == null || !windowFocus.hasFocus()) {
                dispatchForeground();
                return;
            }
            final int width = root.getWidth();
            final int height = root.getHeight();
            if (width <= 0 || height <= 0) {
                dispatchForeground();
                return;
            }
            dispatchForeground();
            // A repeat call with an unchanged size only updates the foreground state. rendered is
            // set before the native call, so foreground can turn true here.
            if (rendered && width == lastWidth && height == lastHeight) return;
            lastWidth = width;
            lastHeight = height;
            rendered = true;
            float density = root.getResources().getDisplayMetrics().density;
            // A non-positive density falls back to 1.0 so that the division stays finite.
            if (density <= 0.0f) density = 1.0f;
            String entry = session.wasmFunction();
            // The session's entry function is used, or a default render function when it names
            // none.
            if (entry == null || entry.length() == 0) entry = "ad_render_splash";
            session.module().callVoid(entry, instanceId, surfaceId, width / density, height / density);
            dispatchForeground();
        }

        /**
         * Foreground needs every condition: not closed, not paused, rendered, attached, visible
         * and focused. Nothing is sent while unbound, and only changes in state reach the runtime.
         */
        private void dispatchForeground() {
            boolean hasFocus = windowFocus != null && windowFocus.hasFocus();
            boolean nextForeground = !closed && !overlayPaused && rendered
                    && root.isAttachedToWindow()
                    && root.getWindowVisibility() == View.VISIBLE && hasFocus;
            if (nextForeground == foreground || instanceId < 0 || surfaceId < 0) return;
            foreground = nextForeground;
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            if (nextForeground) runtime.triggerResume(instanceId, surfaceId);
            else runtime.triggerPause(instanceId, surfaceId);
        }
    }
}
