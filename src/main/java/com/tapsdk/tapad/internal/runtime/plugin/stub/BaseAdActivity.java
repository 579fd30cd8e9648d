/*
 * Hosts a full-screen ad surface as an Android Activity. On creation it looks up the live surface
 * session named by the intent's surface id and copies that session's module, implementation
 * object, render function and config. It then builds a root container and renderer, and calls the
 * module's render entry once the container's size has settled. Lifecycle, focus, configuration,
 * memory, intent, activity-result and permission events reach the runtime only while the core has
 * not failed and the module exports "wasm_dispatch_envelope"; runtime callbacks come back through
 * handleNativeCallback and run on the UI thread. A fatal core error or a viewport that never
 * settles hands the container to a fallback presentation built from the session's snapshot, and at
 * most one terminal result is then dispatched.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.SurfaceSession;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackPlatform;
import com.tapsdk.tapad.internal.runtime.fallback.AndroidFallbackViewRenderer;
import com.tapsdk.tapad.internal.runtime.fallback.FallbackPresentationController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.DefaultViewRenderer;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderActionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.SurfaceWindowFocus;
import com.tapsdk.tapad.internal.runtime.plugin.WebViewDialogFragment;
import com.tapsdk.tapad.internal.runtime.plugin.utils.SystemBarUtils;
import com.tapsdk.tapad.internal.runtime.view.ProviderMediaFrameLayout;
import com.tapsdk.tapad.model.entities.DynamicHeader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All AdActivity subclasses must extend this class.
 */
public abstract class BaseAdActivity extends Activity implements SurfaceSession.CallbackHandler {
    private static final String TAG = "BaseAdActivity";

    /**
     * Intent extra keys read in onCreate. The surface id selects the live session; when that
     * session is found, the instance id extra is replaced by the session's own instance id.
     */
    public static final String EXTRA_SURFACE_ID = "surface_id";
    public static final String EXTRA_INSTANCE_ID = "instance_id";
    
    /**
     * Root view passed to setContentView. It is set to null in onDestroy, and most methods that
     * post work check it first, so queued work stops once the activity is torn down.
     */
    protected FrameLayout mContainer;
    /**
     * -1 means the extra was not supplied; onCreate finishes the activity when either id is still
     * negative after the session lookup.
     */
    protected int mSurfaceId = -1;
    protected int mInstanceId = -1;

    /**
     * Copied from the session. Its exported function names decide which render entry is called and
     * whether any event is forwarded to the core.
     */
    private WasmModule mModule;
    /**
     * Copied from the session and tested with instanceof: FullscreenProviderHost enables the
     * provider root, binding and core-unavailable notice, and IoniaPlaybackSource enables playback
     * show, close and touch reporting.
     */
    private Object mAdImpl;
    /**
     * The two names "ad_render" and "ad_render_interstitial" take the viewport-settling path and
     * call the "_with_safe_area" variants. Any other name is called directly with only the width
     * and height in dp.
     */
    private String mWasmFunction = "ad_render";
    /**
     * Replaced by the session's config only when that config is non-null, so mConfig is never null
     * after onCreate and the system-bar code can read it without checks.
     */
    private AdActivityConfig mConfig = new AdActivityConfig();
    private AdCallbackListener mCallbackListener;
    protected DefaultViewRenderer mRenderer;
    /**
     * Set once the renderer is attached; onDestroy sends the core destroy trigger only when this
     * is set.
     */
    private boolean mSurfaceStarted;
    /**
     * Set by "onAdShow" or "onCorePresentationCommitted". Once set, a later core failure no longer
     * starts the fallback and instead delivers a terminal result with outcome 2.
     */
    private boolean mCorePresentationCommitted;
    /**
     * Set at the start of every fallback attempt. It blocks all later forwarding to the core,
     * including resume, pause and destroy.
     */
    private boolean mCoreRuntimeFailed;
    /**
     * True only for the two render functions that wait for a settled viewport; resize-driven
     * re-renders are ignored when it is false.
     */
    private boolean mSurfaceRenderEntry;
    /**
     * Set when the first render runs. Before that, a viewport that never settles starts the
     * fallback; after it, a re-render that fails to settle is dropped without any further action.
     */
    private boolean mHasRenderedSurface;
    /**
     * Non-null only after a fallback takeover succeeded in building it; resume, pause, back and
     * destroy are then routed to it instead of the renderer.
     */
    private FallbackPresentationController mFallbackController;
    private boolean mFallbackTakeoverStarted;
    /**
     * Ensures at most one terminal payload is dispatched and suppresses fallback lifecycle
     * callbacks after it.
     */
    private boolean mFallbackTerminalDelivered;
    /**
     * Kept so the terminal listener can settle the outcome against the same snapshot the fallback
     * was started with.
     */
    private byte[] mFallbackDisplaySnapshot;
    /**
     * Render runnable built in onCreate; requestSurfaceRender reuses it for later resize
     * re-renders.
     */
    private Runnable mSurfaceRenderInvoke;
    /**
     * True while a settle loop is pending, so repeated requests do not start a second loop.
     */
    private boolean mRenderScheduled;
    /**
     * Incremented for each new settle loop and in onDestroy. A posted loop whose captured value no
     * longer matches returns at once, which cancels stale loops without keeping their runnables.
     */
    private int mRenderGeneration;

    /**
     * Created only for the interstitial render function. When present it reports focus itself, and
     * onWindowFocusChanged skips its own forwarding so focus is not sent twice.
     */
    private SurfaceWindowFocus mSurfaceWindowFocus;
    /**
     * Typed as Object; the OnBackInvokedCallback type is used only inside Api33BackCompat, which
     * is called only on API 33 and above.
     */
    private Object mBackInvokedCallback;

    /**
     * Size and safe area at the moment of the last render, compared with tolerances to decide
     * whether a new render is worth scheduling.
     */
    private int mLastRenderedWidthPx = -1;
    private int mLastRenderedHeightPx = -1;
    private float[] mLastRenderedSafeAreaDp = null;
    /**
     * Single runnable instance so debounceViewportResizeRender can remove the pending post before
     * re-posting; only the last change within the debounce window renders.
     */
    private final Runnable mViewportResizeRender = () -> requestSurfaceRender("viewport resize");
    /**
     * Single instance so stopObservingProviderActionSlots can cancel a pending refresh with
     * removeCallbacks.
     */
    private final Runnable mProviderActionUpdate = this::refreshProviderActionViews;
    /**
     * Schedules a debounced re-render only after a first render. It skips zero sizes, layout
     * passes that keep the same size, sizes of the wrong orientation, and changes smaller than the
     * tolerances against the last rendered viewport and safe area.
     */
    private final View.OnLayoutChangeListener mViewportLayoutListener = (v, left, top, right, bottom,
                                                                         oldLeft, oldTop,
                                                                         oldRight, oldBottom) -> {
        if (!mSurfaceRenderEntry || !mHasRenderedSurface || mContainer == null) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width == oldRight - oldLeft && height == oldBottom - oldTop) {
            return;
        }
        if (!isViewportReadyForRender(width, height)) {
            return;
        }
        float[] safeArea = getSafeAreaDp();
        if (hasRenderedViewportChanged(width, height, safeArea)) {
            debounceViewportResizeRender();
        }
    };
    /**
     * Provider media view whose touches are gated by the action slots; the gate is cleared in
     * onDestroy.
     */
    private ProviderMediaFrameLayout mProviderMediaTouchHost;
    /**
     * Set after a successful bind or when the H5 browse reward case is detected; it prevents a
     * second bind and enables action-view refreshes.
     */
    private boolean mProviderSurfaceBound;
    /**
     * Coalesces action slot notifications so at most one refresh is posted at a time.
     */
    private boolean mProviderActionUpdateScheduled;
    private ProviderActionSlots mProviderActionSlots;
    private ProviderActionSlots.Listener mProviderActionSlotsListener;
    private ProviderInteractionViews mRegisteredProviderInteractionViews;
    /**
     * Records whether a playback show was sent without a matching close, so show and close
     * alternate across resume and pause.
     */
    private boolean mIoniaPlaybackWindowOpen;

    /**
     * Delay after a resize or configuration change; a burst of layout changes within 64 ms yields
     * one render.
     */
    private static final long VIEWPORT_RESIZE_DEBOUNCE_MS = 64L;
    /**
     * With this retry delay and 120 attempts, a settle loop gives up after roughly 120 × 16 = 1920
     * ms plus frame time.
     */
    private static final long VIEWPORT_READY_RETRY_MS = 16L;
    /**
     * A size change counts only from 2 px: 1080 to 1081 is ignored, 1080 to 1082 triggers a
     * re-render.
     */
    private static final int VIEWPORT_SIZE_EPSILON_PX = 2;
    /**
     * Each safe-area edge must differ by more than 0.5 dp to count, which absorbs rounding from
     * px-to-dp conversion.
     */
    private static final float SAFE_AREA_EPSILON_DP = 0.5f;
    private static final int MAX_VIEWPORT_READY_ATTEMPTS = 120;
    /**
     * A render fires on the second consecutive check with the same ready size and safe area; the
     * first check only records the reading.
     */
    private static final int VIEWPORT_READY_STABLE_FRAMES = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate because on Android 8.0 the platform check that rejects a
        // fixed orientation on translucent activities happens inside it.
        handleOrientationForOreoTranslucentActivity();
        super.onCreate(savedInstanceState);
        // Registered before anything else so back gestures on API 33+ are consumed from the start
        // and only reach handleBackRequest.
        registerBackInvokedCallback();

        Intent intent = getIntent();
        mSurfaceId = intent.getIntExtra(EXTRA_SURFACE_ID, -1);
        mInstanceId = intent.getIntExtra(EXTRA_INSTANCE_ID, -1);

        // Looked up even for -1; the session is used only when the id is non-negative and a live
        // session exists.
        SurfaceSession surfaceSession = DirichletRuntime.getInstance().surfaceSessions().getLive(mSurfaceId);
        if (mSurfaceId >= 0 && surfaceSession != null) {
            // The session's instance id overrides the intent extra, so the two cannot disagree
            // later.
            mInstanceId = surfaceSession.instanceId();
            mModule = surfaceSession.module();
            mAdImpl = surfaceSession.adImpl();
            mWasmFunction = surfaceSession.wasmFunction();
            mConfig = surfaceSession.config() != null ? surfaceSession.config() : new AdActivityConfig();
            mCallbackListener = surfaceSession.callbackListener();
        }

        // Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Setup window
        if (mConfig.keepScreenOn) {
            //noinspection deprecation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Bars follow the config flags, then edge-to-edge layout lets content draw under bars and
        // the cutout; getSafeAreaDp later reports those insets to the module.
        applySystemBarConfig();
        enableEdgeToEdge(getWindow());

        DirichletRuntime runtime = DirichletRuntime.getInstance();

        // Checked after the window setup. On failure the session is destroyed before finishing so
        // it does not stay registered without an activity.
        if (mSurfaceId < 0 || mInstanceId < 0 || mModule == null || !runtime.isInstanceLive(mInstanceId)) {
            runtime.destroySurfaceSessionFromActivity(mSurfaceId);
            finish();
            return;
        }

        // From here the runtime can reach this activity through onSurfaceCallback, finishSurface
        // and isSurfaceGone.
        runtime.surfaceSessions().registerCallbackHandler(mSurfaceId, this);

        // Create UI container
        mContainer = createActivityRoot();
        int bgColor = getContainerBackgroundColor();
        mContainer.setBackgroundColor(bgColor);
        setContentView(mContainer);
        // Added right away, but the listener does nothing until the first render has run.
        mContainer.addOnLayoutChangeListener(mViewportLayoutListener);

        if ("ad_render_interstitial".equals(mWasmFunction)) {
            // Focus changes from the surface focus helper go through dispatchUnifiedEvent, so they
            // are dropped once the core has failed.
            mSurfaceWindowFocus = new SurfaceWindowFocus(mContainer, (focused) -> dispatchUnifiedEvent(() -> DirichletRuntime
                    .getInstance().triggerSurfaceWindowFocusChanged(mInstanceId, mSurfaceId, focused)));
        }

        // Create default renderer
        mRenderer = new DefaultViewRenderer(this,
                mContainer, runtime, mInstanceId, mSurfaceId);
        // Provider content modal ordering is enabled only for interstitials hosted by a
        // FullscreenProviderHost.
        if ("ad_render_interstitial".equals(mWasmFunction)
                && mAdImpl instanceof FullscreenProviderHost) {
            mRenderer.enableProviderContentModalOrdering();
        }
        // Attached before any render runs so the module's draw calls reach this renderer.
        runtime.attachSurfaceRenderer(mSurfaceId, mRenderer);
        // Always true at this point, because a negative surface id already returned above.
        if (mSurfaceId >= 0) {
            mSurfaceStarted = true;
        }

        // Execute wasm render
        if (mModule != null) {
            // Falls back to "ad_render" if the session supplied a null function name.
            final String wasm_function = mWasmFunction != null ? mWasmFunction : "ad_render";
            boolean renderWhenViewportReady = "ad_render".equals(wasm_function)
                    || "ad_render_interstitial".equals(wasm_function);
            // Reads viewport and safe area when it runs, not when built, so resize re-renders send
            // current values. It finishes the activity if the surface is gone or the instance is
            // no longer live.
            final Runnable invokeRender = () -> {
                if (isFinishing() || isDestroyed() || !runtime.isInstanceLive(mInstanceId)) {
                    finish();
                    return;
                }

                final float[] vp = getViewportSizeDp();
                final float wDp = vp[0], hDp = vp[1];
                final float[] sa = getSafeAreaDp();
                // The safe-area array is ordered top, right, bottom, left, matching the module
                // call's argument order.
                final float top = sa[0];
                final float right = sa[1];
                final float bottom = sa[2];
                final float left = sa[3];

                if ("ad_render".equals(wasm_function)) {
                    mModule.callVoid(
                            "ad_render_surface_with_safe_area",
                            mInstanceId, mSurfaceId, wDp, hDp, top, right, bottom, left);
                } else if ("ad_render_interstitial".equals(wasm_function)) {
                    mModule.callVoid(
                            "ad_render_interstitial_with_safe_area",
                            mInstanceId, mSurfaceId, wDp, hDp, top, right, bottom, left);
                } else {
                    // Other render functions get only width and height in dp, without safe area.
                    mModule.callVoid(wasm_function, mInstanceId, mSurfaceId, wDp, hDp);
                }
            };

            // The settle path waits for stable, correctly oriented sizes; other functions are
            // posted once with no check, and a still-zero container size is then replaced by the
            // window size in getViewportSizeDp.
            if (renderWhenViewportReady) {
                mSurfaceRenderEntry = true;
                mSurfaceRenderInvoke = invokeRender;
                requestSurfaceRender("initial");
            } else {
                mContainer.post(invokeRender);
            }
        } else {
            // Module unavailable, close directly
            finish();
        }
    }

    /**
     * The provider host may supply its own root; a null result or any throwable falls back to a
     * plain FrameLayout.
     */
    private FrameLayout createActivityRoot() {
        if (mAdImpl instanceof FullscreenProviderHost) {
            try {
                FrameLayout fullscreenRoot =
                        ((FullscreenProviderHost) mAdImpl).createFullscreenRoot(this);
                if (fullscreenRoot != null) {
                    return fullscreenRoot;
                }
            } catch (Throwable ignored) {
                // Fall back to the regular self-rendering surface if the provider is unavailable.
            }
        }
        return new FrameLayout(this);
    }

    /**
     * Binds a provider-hosted fullscreen ad to the rendered views: it finds the media view,
     * derives a modal host, gates media touches, transfers interaction views and calls the host's
     * bind. Every early failure is reported through onFullscreenSurfaceBindFailed, and nothing
     * runs twice once bound.
     */
    private void bindProviderFullscreenSurface() {
        if (mProviderSurfaceBound || !(mAdImpl instanceof FullscreenProviderHost)) {
            return;
        }
        FullscreenProviderHost host = (FullscreenProviderHost) mAdImpl;
        DefaultViewRenderer renderer = mRenderer;
        if (renderer == null || mContainer == null) {
            host.onFullscreenSurfaceBindFailed("Provider renderer is unavailable");
            return;
        }
        // Interstitials look up media by debug key, provider slot before image; other formats take
        // the first visible provider media slot.
        boolean interstitial = "interstitial".equals(
                host.providerSurfaceFormat());
        View mediaView = interstitial
                ? firstView(renderer, "interstitial.media.provider", "interstitial.media.image")
                : firstVisible(renderer.getProviderMediaSlots().snapshot());
        ViewParent contentModal = mediaView == null ? null : mediaView.getParent();
        // The media view itself hosts the modal when it is a ViewGroup, otherwise its parent does;
        // with neither, the bind cannot proceed.
        ViewGroup modalHost = mediaView instanceof ViewGroup
                ? (ViewGroup) mediaView
                : contentModal instanceof ViewGroup ? (ViewGroup) contentModal : null;
        if (modalHost == null) {
            // Marked as bound without calling the host, so later provider-ready callbacks do not
            // report a failure for this case.
            if (isCoreOwnedH5BrowseReward(renderer, interstitial)) {
                // The H5 browse reward is rendered by the Core WebView, so no provider
                // media slot exists for it.
                mProviderSurfaceBound = true;
                return;
            }
            host.onFullscreenSurfaceBindFailed("Provider media slot is unavailable");
            return;
        }

        ProviderActionSlots actionSlots = renderer.getProviderActionSlots();
        if (mediaView instanceof ProviderMediaFrameLayout) {
            mProviderMediaTouchHost = (ProviderMediaFrameLayout) mediaView;
            FrameLayout mediaRoot = mContainer;
            View providerMedia = mediaView;
            // The gate captures the container and media view, so each touch is tested against the
            // action slots in the container's coordinates.
            mProviderMediaTouchHost.bindProviderTouchGate(event ->
                    actionSlots.allowsMediaTouch(mediaRoot, providerMedia, event.getX(), event.getY()));
        }
        ProviderInteractionViews interactionViews =
                buildProviderInteractionViews(renderer, mContainer, mediaView, interstitial);
        View creativeView = firstVisible(interactionViews.getCreativeViews());
        // Ownership is transferred for every interaction view before the host's bind sees them.
        for (View view : interactionViews.allViews()) {
            ProviderInteractionOwnership.transfer(view);
        }
        try {
            host.bindFullscreenSurface(this, mContainer, modalHost, creativeView, interactionViews,
                    renderer.getProviderAttributionSlots());
            // Stored for the sameViews comparison in refreshProviderActionViews; slot observation
            // starts only after a successful bind, so a failed bind gets no updates.
            mRegisteredProviderInteractionViews = interactionViews;
            mProviderSurfaceBound = true;
            observeProviderActionSlots(actionSlots);
        } catch (Throwable error) {
            // Reports the throwable's message, or its simple class name when the message is null.
            host.onFullscreenSurfaceBindFailed(error.getMessage() != null
                    ? error.getMessage() : error.getClass().getSimpleName());
        }
    }

    /**
     * True only for non-interstitial surfaces whose renderer holds the "reward.h5_browse.webview"
     * debug key.
     */
    public static boolean isCoreOwnedH5BrowseReward(
            DefaultViewRenderer renderer, boolean interstitial) {
        return !interstitial
                && renderer != null
                && renderer.findViewByDebugKey("reward.h5_browse.webview") != null;
    }

    /**
     * Removes any previous listener first, so this activity keeps at most one listener registered
     * on one slot set.
     */
    private void observeProviderActionSlots(ProviderActionSlots actionSlots) {
        stopObservingProviderActionSlots();
        if (actionSlots == null) {
            return;
        }
        mProviderActionSlots = actionSlots;
        // Each slot change refreshes the media touch permission at once, then posts a single
        // interaction-view refresh.
        mProviderActionSlotsListener = actionRegistrations -> {
            ProviderMediaFrameLayout mediaHost = mProviderMediaTouchHost;
            if (mediaHost != null) {
                mediaHost.refreshProviderTouchPermission();
            }
            scheduleProviderActionUpdate();
        };
        actionSlots.addListener(mProviderActionSlotsListener);
    }

    /**
     * Posts a refresh only when bound, not already pending and hosted by a provider; the flag is
     * cleared when the refresh runs.
     */
    private void scheduleProviderActionUpdate() {
        if (!mProviderSurfaceBound || mProviderActionUpdateScheduled
                || !(mAdImpl instanceof FullscreenProviderHost)) {
            return;
        }
        View container = mContainer;
        if (container == null) {
            return;
        }
        mProviderActionUpdateScheduled = true;
        container.post(mProviderActionUpdate);
    }

    /**
     * Also clears the registered views, so the next bind or refresh compares against nothing and
     * sends a full set.
     */
    private void stopObservingProviderActionSlots() {
        if (mContainer != null) {
            mContainer.removeCallbacks(mProviderActionUpdate);
        }
        mProviderActionUpdateScheduled = false;
        if (mProviderActionSlots != null && mProviderActionSlotsListener != null) {
            mProviderActionSlots.removeListener(mProviderActionSlotsListener);
        }
        mProviderActionSlots = null;
        mProviderActionSlotsListener = null;
        mRegisteredProviderInteractionViews = null;
    }

    /**
     * Clears the pending flag first so slot changes during the update can schedule another one. It
     * skips unchanged view sets and stores the new set only when the host accepts it, so a
     * rejected update is retried on the next change; throwables from the host are dropped.
     */
    private void refreshProviderActionViews() {
        mProviderActionUpdateScheduled = false;
        ProviderActionSlots actionSlots = mProviderActionSlots;
        if (!mProviderSurfaceBound || actionSlots == null
                || !(mAdImpl instanceof FullscreenProviderHost) || isSurfaceGone()) {
            return;
        }
        FullscreenProviderHost host = (FullscreenProviderHost) mAdImpl;
        boolean interstitial = "interstitial".equals(
                host.providerSurfaceFormat());
        View mediaView = interstitial
                ? firstView(mRenderer, "interstitial.media.provider", "interstitial.media.image")
                : firstVisible(mRenderer.getProviderMediaSlots().snapshot());
        ProviderInteractionViews interactionViews =
                buildProviderInteractionViews(mRenderer, mContainer, mediaView, interstitial);
        if (interactionViews.sameViews(mRegisteredProviderInteractionViews)) {
            return;
        }
        for (View view : interactionViews.allViews()) {
            ProviderInteractionOwnership.transfer(view);
        }
        try {
            if (host.updateFullscreenInteractionViews(interactionViews)) {
                mRegisteredProviderInteractionViews = interactionViews;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the set from the renderer's action slot snapshot taken relative to the given
     * container.
     */
    public static ProviderInteractionViews buildProviderInteractionViews(
            DefaultViewRenderer renderer, View container, View mediaView, boolean interstitial) {
        return renderer.getProviderActionSlots().snapshot(container);
    }

    /**
     * Returns the first non-null view for the keys in the given order, or null.
     */
    private static View firstView(DefaultViewRenderer renderer, String... debugKeys) {
        for (String key : debugKeys) {
            View view = renderer.findViewByDebugKey(key);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Prefers the first visible view; if none is visible it returns the first element, which may
     * be hidden or null.
     */
    private static View firstVisible(java.util.List<View> views) {
        if (views == null || views.isEmpty()) {
            return null;
        }
        for (View view : views) {
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return views.get(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        applySystemBarConfig();
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (mFallbackController != null) {
            notifyIoniaPlaybackShow();
            mFallbackController.resume();
            return;
        }
        // A surface whose instance died while paused is closed instead of resumed.
        if (mInstanceId >= 0 && !runtime.isInstanceLive(mInstanceId)) {
            finish();
            return;
        }
        if (mRenderer != null) {
            // Re-attaches the renderer and resumes the web creatives that onPause paused.
            runtime.attachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.resumeWebCreatives();
        }
        // Gated the same way as dispatchUnifiedEvent; liveness was already checked above.
        if (!mCoreRuntimeFailed && mModule != null && mModule.hasFunction("wasm_dispatch_envelope")) {
            runtime.triggerResume(mInstanceId, mSurfaceId);
        }
        // Sent last, so it pairs with the close sent first in onPause.
        notifyIoniaPlaybackShow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before the fallback branch, so every pause closes the playback window whichever
        // path is active.
        notifyIoniaPlaybackClose();
        if (mFallbackController != null) {
            mFallbackController.pause();
            return;
        }
        if (mRenderer != null) {
            mRenderer.pauseWebCreatives();
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Forwarded only when the instance is live, the core has not failed and unified dispatch
        // exists.
        if (runtime.isInstanceLive(mInstanceId) && !mCoreRuntimeFailed
                && mModule != null && mModule.hasFunction("wasm_dispatch_envelope")) {
            runtime.triggerPause(mInstanceId, mSurfaceId);
        }
    }

    @Override
    public void onDestroy() {
        if (mSurfaceWindowFocus != null) {
            mSurfaceWindowFocus.close();
            mSurfaceWindowFocus = null;
        }
        unregisterBackInvokedCallback();
        stopObservingProviderActionSlots();
        if (mProviderMediaTouchHost != null) {
            mProviderMediaTouchHost.clearProviderTouchGate();
            mProviderMediaTouchHost = null;
        }
        if (mFallbackController != null) {
            mFallbackController.destroy();
            mFallbackController = null;
        }
        super.onDestroy();

        notifyIoniaPlaybackClose();

        // Bumping the generation makes any posted settle loop return at its first check.
        mRenderGeneration++;
        mRenderScheduled = false;
        if (mContainer != null) {
            mContainer.removeCallbacks(mViewportResizeRender);
            mContainer.removeOnLayoutChangeListener(mViewportLayoutListener);
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        boolean runtimeLive = runtime.isInstanceLive(mInstanceId);
        // When the core cannot receive the destroy trigger, for example after a fallback, a
        // provider host is told the core is unavailable instead.
        if (mSurfaceStarted && !mCoreRuntimeFailed && runtimeLive
                && mModule != null
                && mModule.hasFunction("wasm_dispatch_envelope")) {
            runtime.triggerDestroy(mInstanceId, mSurfaceId);
        } else if (mAdImpl instanceof FullscreenProviderHost) {
            ((FullscreenProviderHost) mAdImpl).onFullscreenCoreUnavailable();
        }
        if (mRenderer != null) {
            runtime.detachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.destroy();
            mRenderer = null;
        }
        // Unregistered before the session is destroyed so no callback reaches this activity
        // afterwards.
        runtime.surfaceSessions().unregisterCallbackHandler(mSurfaceId, this);
        runtime.destroySurfaceSessionFromActivity(mSurfaceId);
        IoniaIdentityManager.getInstance().onSelfRenderedSurfaceClosed();
        // Cleared so posted runnables that check these fields stop.
        mContainer = null;
        mModule = null;
        mAdImpl = null;
        mCallbackListener = null;
        mSurfaceRenderInvoke = null;
        mFallbackDisplaySnapshot = null;
    }

    // Default error handling: close the page
    public void onError(String msg) {
        finish();
    }

    // Surface callbacks dispatched from the runtime; subclasses may override them
    public void onAdClick() {
    }

    /**
     * Closing the ad finishes the activity by default.
     */
    public void onAdClose() {
        finish();
    }

    public void onAdShow() {
    }

    public void onSkippedVideo() {
    }

    public void onVideoComplete() {
    }

    public void onRewardVerify(String verifyJson) {
    }

    @Override
    public void onSurfaceCallback(String callbackName, String requestJson) {
        handleNativeCallback(callbackName, requestJson);
    }

    @Override
    public void finishSurface() {
        runOnUiThread(() -> {
            if (!isSurfaceGone()) {
                finish();
            }
        });
    }

    @Override
    public boolean isSurfaceGone() {
        return isFinishing() || isDestroyed();
    }

    /**
     * Liveness is checked on the calling thread before posting; the switch then runs on the UI
     * thread, and unknown callback names are ignored.
     */
    public void handleNativeCallback(String callbackName, String requestJson) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isInstanceLive(mInstanceId)) {
            return;
        }
        runOnUiThread(() -> {
            switch (callbackName) {
                case "onAdShow":
                    // Marks the commit before the subclass hook, so a later core failure delivers
                    // a terminal result instead of starting the fallback.
                    mCorePresentationCommitted = true;
                    onAdShow();
                    break;
                case "onFallbackTerminal":
                    finish();
                    break;
                case "onCorePresentationCommitted":
                    mCorePresentationCommitted = true;
                    break;
                case "onProviderSurfaceReady":
                case "onProviderInterstitialSurfaceReady":
                    bindProviderFullscreenSurface();
                    break;
                case "onCoreRuntimeFatal":
                    // Starts the fallback with fault kind "wasm_trap" and the request payload as
                    // detail.
                    beginFallbackTakeover("wasm_trap", requestJson);
                    break;
                case "onAdClick":
                    onAdClick();
                    break;
                case "onAdClose":
                    onAdClose();
                    break;
                case "onError":
                    // Errors after a takeover are ignored, so a late core error cannot close the
                    // running fallback.
                    if (!mFallbackTakeoverStarted) {
                        onError(requestJson);
                    }
                    break;
                case "onSkippedVideo":
                    onSkippedVideo();
                    break;
                case "onVideoComplete":
                    onVideoComplete();
                    break;
                case "onRewardVerify":
                    onRewardVerify(requestJson);
                    break;
                case "open_internal_webview":
                    openInternalWebView(requestJson);
                    break;
            }
        });
    }

    /**
     * True only when a module is present and exports the unified dispatch entry.
     */
    private boolean hasUnifiedDispatch() {
        return mModule != null && mModule.hasFunction("wasm_dispatch_envelope");
    }

    /**
     * Runs the dispatcher only when the core has not failed, exposes unified dispatch and its
     * instance is live; otherwise the event is dropped, not queued.
     */
    private void dispatchUnifiedEvent(Runnable dispatcher) {
        if (!mCoreRuntimeFailed && hasUnifiedDispatch() && DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
            dispatcher.run();
        }
    }

    /**
     * Used by both the API 33 callback and onBackPressed, so back never finishes the activity on
     * its own.
     */
    private void handleBackRequest() {
        // Back only closes an active fallback presentation; otherwise it is consumed.
        if (mFallbackController != null) {
            mFallbackController.close();
        }
    }

    /**
     * Re-posts itself to the main thread when called elsewhere and does nothing once a takeover
     * started, a terminal was sent or the surface is gone. Without a committed presentation, a
     * snapshot and a container it delivers outcome 2 with reason 0; otherwise it tears down the
     * renderer and starts a fallback controller in the same container.
     */
    private void beginFallbackTakeover(String faultKind, String detail) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> beginFallbackTakeover(faultKind, detail));
            return;
        }
        if (mFallbackTakeoverStarted || mFallbackTerminalDelivered || isSurfaceGone()) {
            return;
        }
        // Set before any branch, so even the terminal-only paths stop further core forwarding.
        mCoreRuntimeFailed = true;
        if (mCorePresentationCommitted) {
            deliverFallbackTerminal(2, 0, faultKind,
                    "Core failed after presentation commit");
            return;
        }
        SurfaceSession surfaceSession = DirichletRuntime.getInstance().surfaceSessions().getLive(mSurfaceId);
        // An empty or missing snapshot has nothing to display, so the terminal is sent with the
        // original detail.
        byte[] snapshot = surfaceSession == null ? null : surfaceSession.fallbackDisplaySpecCopy();
        if (snapshot == null || snapshot.length == 0 || mContainer == null) {
            deliverFallbackTerminal(2, 0, faultKind, detail);
            return;
        }
        mFallbackTakeoverStarted = true;
        mFallbackDisplaySnapshot = snapshot;
        // The takeover-started callback is dispatched before the renderer is torn down.
        dispatchFallbackLifecycle("onFallbackTakeoverStarted");
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (mRenderer != null) {
            // The renderer is detached and destroyed and its views removed, so the fallback
            // renderer alone owns the container.
            stopObservingProviderActionSlots();
            runtime.detachSurfaceRenderer(mSurfaceId, mRenderer);
            mRenderer.destroy();
            mRenderer = null;
        }
        mContainer.removeAllViews();
        try {
            // The terminal listener settles the outcome from the stored snapshot and the stable
            // reason code, and reuses the fault kind and detail captured when the takeover began.
            mFallbackController = new FallbackPresentationController(
                    mInstanceId,
                    mSurfaceId,
                    new AndroidFallbackViewRenderer(mContainer),
                    terminalResult -> deliverFallbackTerminal(
                            FallbackTerminalSettlement.settle(
                                    mFallbackDisplaySnapshot,
                                    terminalResult.getReason().getStableCode()),
                            terminalResult.getReason().getStableCode(),
                            faultKind,
                            detail),
                    AndroidFallbackPlatform.systemClock(),
                    AndroidFallbackPlatform.mainDispatcher(),
                    AndroidFallbackPlatform.mainScheduler()
            );
            mFallbackController.start(snapshot);
        } catch (Throwable error) {
            // Constructor or start failures report outcome 2, reason 0 and the throwable's simple
            // class name.
            deliverFallbackTerminal(2,
                    0, faultKind, error.getClass().getSimpleName());
        }
    }

    /**
     * Sends at most one terminal payload, for example
     * {"outcome":2,"terminal_reason":0,"fault_kind":"viewport_unavailable","detail":"..."}, with
     * null strings sent as empty. If the dispatch returns false or building the payload throws,
     * the activity finishes itself.
     */
    private void deliverFallbackTerminal(int outcome, int reason, String crashCode, String crashDetail) {
        if (mFallbackTerminalDelivered) {
            return;
        }
        mFallbackTerminalDelivered = true;
        try {
            JSONObject payload = new JSONObject();
            payload.put("outcome", outcome);
            payload.put("terminal_reason", reason);
            payload.put("fault_kind", crashCode == null ? "" : crashCode);
            payload.put("detail", crashDetail == null ? "" : crashDetail);
            if (!DirichletRuntime.getInstance().dispatchSurfaceCallback(
                    mSurfaceId, "onFallbackTerminal", payload.toString())) {
                finish();
            }
        } catch (Throwable error) {
            finish();
        }
    }

    /**
     * Suppressed once the terminal was delivered, so no lifecycle callback follows the terminal
     * result.
     */
    private void dispatchFallbackLifecycle(String callbackName) {
        if (mFallbackTerminalDelivered) {
            return;
        }
        DirichletRuntime.getInstance().dispatchSurfaceCallback(mSurfaceId, callbackName, "{}");
    }

    /**
     * Only on API 26 exactly, it reads the private mActivityInfo field by reflection and resets a
     * fixed screen orientation to unspecified; any reflection failure is ignored and the
     * orientation stays as is.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private void handleOrientationForOreoTranslucentActivity() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            Field mActivityInfoField = Activity.class.getDeclaredField("mActivityInfo");
            mActivityInfoField.setAccessible(true);
            ActivityInfo mActivityInfo = (ActivityInfo) mActivityInfoField.get(this);
            if (mActivityInfo != null && mActivityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                mActivityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            mActivityInfoField.setAccessible(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips null values, so absent intent fields are left out of the JSON rather than written as
     * null.
     */
    private static void putJson(JSONObject object, String key, String value) throws JSONException {
        if (value != null) {
            object.put(key, value);
        }
    }

    /**
     * Serialises action, type, package and data URI, plus only a "hasExtras" flag without the
     * extras' contents; a null intent gives an empty object.
     */
    private static String intentToJson(Intent intent) {
        JSONObject object = new JSONObject();
        if (intent == null) {
            return object.toString();
        }
        try {
            putJson(object, "action", intent.getAction());
            putJson(object, "type", intent.getType());
            putJson(object, "package", intent.getPackage());
            if (intent.getData() != null) {
                putJson(object, "data", intent.getData().toString());
            }
            if (intent.getExtras() != null) {
                object.put("hasExtras", true);
            }
        } catch (Throwable ignored) {
        }
        return object.toString();
    }

    /**
     * Pairs each permission with its result, using PERMISSION_DENIED when the results array is
     * shorter. Example: permissions [A, B] with results [GRANTED] gives A granted true and B
     * granted false.
     */
    private static String permissionsToJson(String[] permissions, int[] grantResults) {
        JSONObject object = new JSONObject();
        JSONArray grants = new JSONArray();
        int size = permissions != null ? permissions.length : 0;
        for (int i = 0; i < size; i++) {
            JSONObject grant = new JSONObject();
            int result = grantResults != null && i < grantResults.length
                    ? grantResults[i] : PackageManager.PERMISSION_DENIED;
            try {
                grant.put("permission", permissions[i]);
                grant.put("grantResult", result);
                grant.put("granted", result == PackageManager.PERMISSION_GRANTED);
                grants.put(grant);
            } catch (Throwable ignored) {
            }
        }
        try {
            object.put("permissions", grants);
        } catch (Throwable ignored) {
        }
        return object.toString();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards the new intent as JSON through the gated dispatch path.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerNewIntent(intentToJson(intent)));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applySystemBarConfig();
        // A null configuration is reported with the platform's UNDEFINED values.
        int orientation = newConfig != null ? newConfig.orientation : Configuration.ORIENTATION_UNDEFINED;
        int widthDp = newConfig != null ? newConfig.screenWidthDp : Configuration.SCREEN_WIDTH_DP_UNDEFINED;
        int heightDp = newConfig != null ? newConfig.screenHeightDp : Configuration.SCREEN_HEIGHT_DP_UNDEFINED;
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerConfigurationChanged(orientation, widthDp, heightDp));
        // A configuration change may resize the window, so a debounced re-render is also
        // requested.
        debounceViewportResizeRender();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Reported with the fixed level 80 through the same path as onTrimMemory levels.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerMemoryPressure(80));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance().triggerMemoryPressure(level));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are re-applied on regaining focus, since system UI may have shown them while focus
        // was lost.
        if (hasFocus) {
            applySystemBarConfig();
        }
        // Forwarded here only when no SurfaceWindowFocus helper exists.
        if (mSurfaceWindowFocus == null) {
            dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                    .triggerWindowFocusChanged(mInstanceId, mSurfaceId, hasFocus));
        }
    }

    private void registerBackInvokedCallback() {
        // Registers once, only on API 33 and above.
        if (Build.VERSION.SDK_INT >= 33 && mBackInvokedCallback == null) {
            mBackInvokedCallback = Api33BackCompat.register(this, this::handleBackRequest);
        }
    }

    private void unregisterBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= 33 && mBackInvokedCallback != null) {
            Api33BackCompat.unregister(this, mBackInvokedCallback);
            mBackInvokedCallback = null;
        }
    }

    @SuppressLint("UseRequiresApi")
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public static final class Api33BackCompat {
        private Api33BackCompat() {
        }

        public static Object register(Activity activity, Runnable handler) {
            OnBackInvokedCallback callback = handler::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
            return callback;
        }

        public static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackRequest();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result code and the result intent as JSON.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerActivityResult(requestCode, resultCode, intentToJson(data)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result as the JSON built by permissionsToJson.
        dispatchUnifiedEvent(() -> DirichletRuntime.getInstance()
                .triggerPermissionResult(requestCode, permissionsToJson(permissions, grantResults)));
    }

    /**
     * Sends a show notice only for IoniaPlaybackSource implementations and only when no show is
     * outstanding.
     */
    private void notifyIoniaPlaybackShow() {
        if (!isIoniaPlaybackSurface() || mIoniaPlaybackWindowOpen) {
            return;
        }
        IoniaIdentityManager.getInstance().onAdPlaybackShowAsync(
                ioniaWindowKey(), ioniaTriggerCorrelationId());
        mIoniaPlaybackWindowOpen = true;
    }

    /**
     * Sends a close only if a show is outstanding, then marks the window closed.
     */
    private void notifyIoniaPlaybackClose() {
        if (!mIoniaPlaybackWindowOpen || !isIoniaPlaybackSurface()) {
            return;
        }
        IoniaIdentityManager.getInstance().onAdPlaybackCloseAsync(
                ioniaWindowKey(), ioniaTriggerCorrelationId());
        mIoniaPlaybackWindowOpen = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mIoniaPlaybackWindowOpen && isIoniaPlaybackSurface()) {
            IoniaIdentityManager.getInstance().recordAdPlaybackMotionEventAsync(
                    ioniaWindowKey(), ioniaTriggerCorrelationId(), event);
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean isIoniaPlaybackSurface() {
        return mAdImpl instanceof IoniaPlaybackSource;
    }

    private String ioniaWindowKey() {
        return ((IoniaPlaybackSource) mAdImpl).ioniaWindowKey();
    }

    private String ioniaTriggerCorrelationId() {
        return ((IoniaPlaybackSource) mAdImpl).ioniaTriggerCorrelationId();
    }

    /**
     * Takes the per-edge maximum of the window-metrics insets (API 30+) and the decor view's root
     * insets. If reading window metrics throws, the result is all zeros because nothing was
     * assigned yet. Example: window top 24 dp and decor top 0 dp give top 24 dp.
     */
    private float[] getSafeAreaDp() {
        float density = getResources().getDisplayMetrics().density;

        float topDp = 0;
        float rightDp = 0;
        float bottomDp = 0;
        float leftDp = 0;

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                WindowInsets insets = getWindowManager().getCurrentWindowMetrics().getWindowInsets();
                float[] sa = toSafeAreaDp(insets, density, mConfig.hideStatusBar, mConfig.hideNavigationBar);
                topDp = Math.max(topDp, sa[0]);
                rightDp = Math.max(rightDp, sa[1]);
                bottomDp = Math.max(bottomDp, sa[2]);
                leftDp = Math.max(leftDp, sa[3]);
            }
        } catch (Exception ignored) {
            // Window metrics failed: keep what was read and skip the decor insets
            return new float[]{topDp, rightDp, bottomDp, leftDp};
        }

        try {
            WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
            if (insets != null) {
                float[] sa = toSafeAreaDp(insets, density, mConfig.hideStatusBar, mConfig.hideNavigationBar);
                topDp = Math.max(topDp, sa[0]);
                rightDp = Math.max(rightDp, sa[1]);
                bottomDp = Math.max(bottomDp, sa[2]);
                leftDp = Math.max(leftDp, sa[3]);
            }
        } catch (Exception ignored) {
        }
        return new float[]{topDp, rightDp, bottomDp, leftDp};
    }

    /**
     * Returns top, right, bottom, left in dp by dividing pixels by density. API 30+ always counts
     * cutout and caption bar, plus status and navigation bars unless hidden; API 28 and 29 take
     * the max of cutout safe insets and system window insets; older levels use system window
     * insets only. Example: a 66 px status bar at density 2.75 is 24 dp.
     */
    public static float[] toSafeAreaDp(WindowInsets insets, float density,
                                       boolean hideStatusBar, boolean hideNavigationBar) {
        if (insets == null) return new float[]{0, 0, 0, 0};
        float topDp = 0;
        float rightDp = 0;
        float bottomDp = 0;
        float leftDp = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int typeMask = WindowInsets.Type.displayCutout() | WindowInsets.Type.captionBar();
            if (!hideStatusBar) typeMask |= WindowInsets.Type.statusBars();
            if (!hideNavigationBar) typeMask |= WindowInsets.Type.navigationBars();
            Insets sa = insets.getInsets(typeMask);
            topDp = sa.top / density;
            rightDp = sa.right / density;
            bottomDp = sa.bottom / density;
            leftDp = sa.left / density;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                topDp = cutout.getSafeInsetTop() / density;
                rightDp = cutout.getSafeInsetRight() / density;
                bottomDp = cutout.getSafeInsetBottom() / density;
                leftDp = cutout.getSafeInsetLeft() / density;
            }
            if (!hideStatusBar) {
                topDp = Math.max(topDp, insets.getSystemWindowInsetTop() / density);
            }
            if (!hideNavigationBar) {
                rightDp = Math.max(rightDp, insets.getSystemWindowInsetRight() / density);
                bottomDp = Math.max(bottomDp, insets.getSystemWindowInsetBottom() / density);
                leftDp = Math.max(leftDp, insets.getSystemWindowInsetLeft() / density);
            }
        } else {
            if (!hideStatusBar) {
                topDp = insets.getSystemWindowInsetTop() / density;
            }
            if (!hideNavigationBar) {
                rightDp = insets.getSystemWindowInsetRight() / density;
                bottomDp = insets.getSystemWindowInsetBottom() / density;
                leftDp = insets.getSystemWindowInsetLeft() / density;
            }
        }
        return new float[]{topDp, rightDp, bottomDp, leftDp};
    }

    /**
     * Uses the container size, or the window bounds (API 30+) or real display metrics when it is
     * not yet laid out; the older path also takes the display's density. Example: 1080 × 2400 px
     * at density 2.625 gives about 411.4 × 914.3 dp.
     */
    private float[] getViewportSizeDp() {
        float density = getResources().getDisplayMetrics().density;
        int widthPx = mContainer != null ? mContainer.getWidth() : 0;
        int heightPx = mContainer != null ? mContainer.getHeight() : 0;
        if (widthPx <= 0 || heightPx <= 0) {
            if (Build.VERSION.SDK_INT >= 30) {
                Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
                widthPx = bounds.width();
                heightPx = bounds.height();
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                //noinspection deprecation
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                density = metrics.density;
                widthPx = metrics.widthPixels;
                heightPx = metrics.heightPixels;
            }
        }
        return new float[]{widthPx / density, heightPx / density};
    }

    /**
     * Does nothing before the settle path is in use; otherwise restarts the 64 ms timer.
     */
    private void debounceViewportResizeRender() {
        if (mContainer == null || !mSurfaceRenderEntry) {
            return;
        }
        mContainer.removeCallbacks(mViewportResizeRender);
        mContainer.postDelayed(mViewportResizeRender, VIEWPORT_RESIZE_DEBOUNCE_MS);
    }

    /**
     * The first render always schedules a settle loop. Later ones need a ready size that differs
     * from the last render by the tolerances, and no new loop starts while one is pending.
     */
    private void requestSurfaceRender(String reason) {
        if (mContainer == null || mSurfaceRenderInvoke == null || isSurfaceGone()) {
            return;
        }
        if (mHasRenderedSurface) {
            int widthPx = mContainer.getWidth();
            int heightPx = mContainer.getHeight();
            float[] safeArea = getSafeAreaDp();
            if (!isViewportReadyForRender(widthPx, heightPx)
                    || !hasRenderedViewportChanged(widthPx, heightPx, safeArea)) {
                return;
            }
        }
        if (!mRenderScheduled) {
            scheduleRenderWhenViewportReady(mSurfaceRenderInvoke, reason);
        }
    }

    /**
     * Example: last render 1080 × 2400, now 1081 × 2400 is unchanged unless a safe-area edge moved
     * by more than 0.5 dp; 1080 × 2402 is changed.
     */
    private boolean hasRenderedViewportChanged(int widthPx, int heightPx, float[] safeAreaDp) {
        if (Math.abs(widthPx - mLastRenderedWidthPx) >= VIEWPORT_SIZE_EPSILON_PX
                || Math.abs(heightPx - mLastRenderedHeightPx) >= VIEWPORT_SIZE_EPSILON_PX) {
            return true;
        }
        return !safeAreaEquals(safeAreaDp, mLastRenderedSafeAreaDp);
    }

    /**
     * Landscape needs width strictly greater than height, portrait needs height at least width, so
     * a 1080 × 1080 square is ready for portrait but not landscape; other surfaces accept any
     * positive size.
     */
    private boolean isViewportReadyForRender(int widthPx, int heightPx) {
        if (widthPx <= 0 || heightPx <= 0) {
            return false;
        }
        if (expectsLandscapeSurface()) {
            return widthPx > heightPx;
        }
        if (expectsPortraitSurface()) {
            return heightPx >= widthPx;
        }
        return true;
    }

    /**
     * A non-empty surface kind decides by a case-insensitive "LANDSCAPE" substring; only an empty
     * kind falls back to the activity subclass.
     */
    private boolean expectsLandscapeSurface() {
        String surfaceKind = mConfig != null ? mConfig.surfaceKind : null;
        if (!TextUtils.isEmpty(surfaceKind)) {
            return surfaceKind.toUpperCase(Locale.US).contains("LANDSCAPE");
        }
        return this instanceof LandscapeActivity || this instanceof LandscapeTranslucentActivity;
    }

    /**
     * Same rule with "PORTRAIT"; a kind containing neither word expects no orientation.
     */
    private boolean expectsPortraitSurface() {
        String surfaceKind = mConfig != null ? mConfig.surfaceKind : null;
        if (!TextUtils.isEmpty(surfaceKind)) {
            return surfaceKind.toUpperCase(Locale.US).contains("PORTRAIT");
        }
        return this instanceof PortraitActivity || this instanceof PortraitTranslucentActivity;
    }

    /**
     * The same reference, including two nulls, is equal; one null or fewer than four values is
     * unequal; otherwise each edge must be within 0.5 dp.
     */
    private boolean safeAreaEquals(float[] first, float[] second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null
                || first.length < 4 || second.length < 4) {
            return false;
        }
        for (int index = 0; index < 4; index++) {
            if (Math.abs(first[index] - second[index]) > SAFE_AREA_EPSILON_DP) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loop state lives in one-element arrays because the self-posting lambda can only capture
     * effectively final locals. Example: check 1 sees a ready 1080 × 2400 and records it with
     * stable count 1; check 2 sees the same and renders. A not-ready reading resets the count to
     * 0; after 120 retries the loop stops, and only a surface never rendered falls back.
     */
    private void scheduleRenderWhenViewportReady(Runnable invokeRender, String reason) {
        if (mContainer == null || invokeRender == null) {
            return;
        }
        mRenderScheduled = true;
        final int generation = ++mRenderGeneration;
        final int[] lastWidth = {-1};
        final int[] lastHeight = {-1};
        final int[] stableFrames = {0};
        final int[] attempts = {0};
        final float[][] lastSafeAreaDp = {null};
        final Runnable[] waitForViewport = new Runnable[1];
        waitForViewport[0] = () -> {
            // A newer loop or onDestroy changed the generation, so this one stops without touching
            // the pending flag.
            if (generation != mRenderGeneration) {
                return;
            }
            if (isSurfaceGone() || !DirichletRuntime.getInstance().isInstanceLive(mInstanceId)) {
                mRenderScheduled = false;
                return;
            }
            View container = mContainer;
            if (container == null) {
                mRenderScheduled = false;
                return;
            }
            int widthPx = container.getWidth();
            int heightPx = container.getHeight();
            float[] safeArea = getSafeAreaDp();
            boolean ready = isViewportReadyForRender(widthPx, heightPx);
            if (ready && widthPx == lastWidth[0] && heightPx == lastHeight[0]
                    && safeAreaEquals(safeArea, lastSafeAreaDp[0])) {
                stableFrames[0]++;
            } else {
                stableFrames[0] = ready ? 1 : 0;
                lastWidth[0] = widthPx;
                lastHeight[0] = heightPx;
                lastSafeAreaDp[0] = safeArea;
            }
            if (ready && stableFrames[0] >= VIEWPORT_READY_STABLE_FRAMES) {
                mRenderScheduled = false;
                mHasRenderedSurface = true;
                mLastRenderedWidthPx = widthPx;
                mLastRenderedHeightPx = heightPx;
                mLastRenderedSafeAreaDp = safeArea;
                invokeRender.run();
                return;
            }
            if (attempts[0] < MAX_VIEWPORT_READY_ATTEMPTS) {
                attempts[0]++;
                container.postDelayed(waitForViewport[0], VIEWPORT_READY_RETRY_MS);
                return;
            }
            mRenderScheduled = false;
            String message = "surface viewport did not settle for " + reason
                    + ", surfaceId=" + mSurfaceId
                    + ", instanceId=" + mInstanceId
                    + ", viewport=" + widthPx + "x" + heightPx
                    + ", surfaceKind=" + (mConfig != null ? mConfig.surfaceKind : null);
            if (!mHasRenderedSurface) {
                failSurfaceRender(message);
            }
        };
        // Posts to the decor view first and from there to the container, so the first check runs
        // at least two message turns later; a container gone by then clears the pending flag.
        getWindow().getDecorView().post(() -> {
            View container = mContainer;
            if (container == null) {
                mRenderScheduled = false;
                return;
            }
            container.post(waitForViewport[0]);
        });
    }

    /**
     * Reports a viewport that never settled as fault kind "viewport_unavailable", entering the
     * same fallback path as a core fatal.
     */
    private void failSurfaceRender(String detail) {
        beginFallbackTakeover("viewport_unavailable", detail);
    }

    /**
     * Both bars hidden uses the full-screen or translucent setup chosen by isTranslucentWindow;
     * one bar hidden colours the other; neither hidden colours both.
     */
    public void applySystemBarConfig() {
        if (mConfig.hideStatusBar && mConfig.hideNavigationBar) {
            if (isTranslucentWindow()) {
                SystemBarUtils.setupTranslucentAdActivity(this, mConfig.enableNotchSupport);
            } else {
                SystemBarUtils.setupFullscreenAdActivity(this, mConfig.enableNotchSupport, false);
            }
        } else if (mConfig.hideStatusBar) {
            SystemBarUtils.hideStatusBar(this, mConfig.enableNotchSupport);
            if (!mConfig.hideNavigationBar) {
                SystemBarUtils.setNavigationBarColor(this, mConfig.navigationBarColor);
            }
        } else if (mConfig.hideNavigationBar) {
            SystemBarUtils.hideNavigationBar(this, mConfig.enableNotchSupport);
            SystemBarUtils.setStatusBarColor(this, mConfig.statusBarColor);
        } else {
            SystemBarUtils.setStatusBarColor(this, mConfig.statusBarColor);
            SystemBarUtils.setNavigationBarColor(this, mConfig.navigationBarColor);
        }
    }

    /**
     * Overridable; by default the config's colour, black unless the session config changes it.
     */
    public int getContainerBackgroundColor() {
        return mConfig.containerBackgroundColor;
    }

    /**
     * Subclasses with translucent windows return true to get the translucent system-bar setup.
     */
    public boolean isTranslucentWindow() {
        return false;
    }

    /**
     * API 30+ stops fitting system windows; API 28+ lets content extend into the cutout, ALWAYS on
     * 30+ and SHORT_EDGES on 28 and 29. Failures are ignored and the window keeps its defaults.
     */
    public static void enableEdgeToEdge(Window window) {
        if (window == null) {
            return;
        }
        try {
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false);
            }
            if (sdkInt >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.layoutInDisplayCutoutMode = sdkInt >= Build.VERSION_CODES.R
                        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attrs);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passes the config's ad type, or null, with this surface's ids as defaults.
     */
    public void openInternalWebView(String requestJson) {
        InternalWebViewCallbackActuator.open(this, requestJson,
                mConfig != null ? mConfig.adType : null,
                mInstanceId, mSurfaceId);
    }

    /**
     * Returns null for a null object or an empty url. Snake_case keys win over camelCase ones, and
     * download fields come from "android_download" when present, else from the top level. For size
     * and verify type the snake key's presence decides, so {"url":"u","apkSize":5} gives size 5.
     */
    public static WebViewDialogFragment buildInternalWebViewDialog(
            JSONObject json,
            AdType adType,
            int defaultInstanceId,
            int defaultSurfaceId) {
        if (json == null) {
            return null;
        }
        String url = json.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String requestId = json.optString("request_id", json.optString("requestId", ""));
        String trackId = json.optString("track_id", json.optString("trackId", ""));
        int sessionId = json.optInt("sessionId", -1);
        int instanceId = json.optInt("instanceId", defaultInstanceId);
        int surfaceId = json.optInt("surfaceId", defaultSurfaceId);
        JSONObject downloadInfo = json.optJSONObject("android_download");
        if (downloadInfo == null) {
            downloadInfo = json;
        }
        String packageName = downloadInfo.optString("package_name",
                downloadInfo.optString("packageName", ""));
        String appName = downloadInfo.optString("app_name",
                downloadInfo.optString("appName", ""));
        String apkMd5 = downloadInfo.optString("apk_md5",
                downloadInfo.optString("apkMd5", ""));
        long apkSize = downloadInfo.has("apk_size")
                ? downloadInfo.optLong("apk_size", -1)
                : downloadInfo.optLong("apkSize", -1);
        int apkVerifyType = downloadInfo.has("apk_verify_type")
                ? downloadInfo.optInt("apk_verify_type", -1)
                : downloadInfo.optInt("apkVerifyType", -1);
        boolean trackLanding = json.optBoolean("track_landing", false);
        List<DynamicHeader> landingHeaders = readDynamicHeaders(json.optJSONArray("landing_headers"));
        return WebViewDialogFragment.newInstance(url,
                json.optString("title", ""),
                requestId,
                trackId,
                trackLanding,
                landingHeaders,
                sessionId,
                instanceId,
                surfaceId,
                adType,
                packageName,
                appName,
                apkMd5,
                apkSize,
                apkVerifyType);
    }

    /**
     * Returns null for a missing or empty array. Non-object entries are skipped, non-string values
     * dropped, and name defaults to "" and mode to 0; if every entry was skipped the result is
     * null.
     */
    private static List<DynamicHeader> readDynamicHeaders(JSONArray array) {
        if (array == null || array.length() == 0) {
            return null;
        }
        ArrayList<DynamicHeader> headers = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject headerJson = array.optJSONObject(i);
            if (headerJson == null) {
                continue;
            }
            JSONArray valueArray = headerJson.optJSONArray("valueList");
            ArrayList<String> values = new ArrayList<>(
                    valueArray != null ? valueArray.length() : 0);
            if (valueArray != null) {
                for (int valueIndex = 0; valueIndex < valueArray.length(); valueIndex++) {
                    Object value = valueArray.opt(valueIndex);
                    if (value instanceof String) {
                        values.add((String) value);
                    }
                }
            }
            headers.add(new DynamicHeader(
                    headerJson.optString("name", ""),
                    values,
                    headerJson.optInt("mode", 0)));
        }
        return headers.isEmpty() ? null : headers;
    }

    /**
     * Negative ids are ignored; the session registry finishes every surface of the instance.
     */
    public static void finishActivitiesForInstance(int instanceId) {
        if (instanceId < 0) {
            return;
        }
        DirichletRuntime.getInstance().surfaceSessions().finishSurfacesForInstance(instanceId);
    }

    /**
     * Defaults hide both bars, enable notch support, keep the screen on and use black colours.
     */
    public static class AdActivityConfig {
        public boolean hideStatusBar = true;
        public boolean hideNavigationBar = true;
        public boolean enableNotchSupport = true;
        public boolean keepScreenOn = true;
        public int statusBarColor = Color.BLACK;
        public int navigationBarColor = Color.BLACK;
        public int containerBackgroundColor = Color.BLACK;
        public AdType adType = null;
        public String surfaceKind = null;

        /**
         * Same as the defaults, set explicitly.
         */
        public static AdActivityConfig fullscreenDefault() {
            AdActivityConfig config = new AdActivityConfig();
            config.hideStatusBar = true;
            config.hideNavigationBar = true;
            config.containerBackgroundColor = Color.BLACK;
            return config;
        }

        /**
         * Like the full-screen default but with a transparent container background.
         */
        public static AdActivityConfig interstitialDefault() {
            AdActivityConfig config = new AdActivityConfig();
            config.hideStatusBar = true;
            config.hideNavigationBar = true;
            config.containerBackgroundColor = Color.TRANSPARENT;
            return config;
        }

        /**
         * Setters return this so calls can be chained.
         */
        public AdActivityConfig setHideStatusBar(boolean hide) {
            hideStatusBar = hide;
            return this;
        }

        public AdActivityConfig setHideNavigationBar(boolean hide) {
            hideNavigationBar = hide;
            return this;
        }

        public AdActivityConfig setEnableNotchSupport(boolean enable) {
            enableNotchSupport = enable;
            return this;
        }

        public AdActivityConfig setKeepScreenOn(boolean keep) {
            keepScreenOn = keep;
            return this;
        }

        public AdActivityConfig setStatusBarColor(int color) {
            statusBarColor = color;
            return this;
        }

        public AdActivityConfig setNavigationBarColor(int color) {
            navigationBarColor = color;
            return this;
        }

        public AdActivityConfig setContainerBackgroundColor(int color) {
            containerBackgroundColor = color;
            return this;
        }
    }
}
