/*
 * Runs one provider-backed interstitial. It loads the Core module, creates a Wasm ad instance,
 * hands it the session's normalized creative and then asks the Core to present it on the main
 * thread. Most failures before show switch to a fixed Android interstitial shell instead. Core
 * callbacks arrive in onCallback and become HostEvents calls. Provider events such as binding and
 * clicks reach the Core through send, and are buffered in bindingEvents while a surface is being
 * bound. The shown flag decides whether a failure falls back (before show) or closes (after show),
 * and dispose tears everything down once.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.tapsdk.tapad.FallbackReasonFormatter;
import com.tapsdk.tapad.MessageFormatter;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.AndroidInterstitialFallback;
import com.tapsdk.tapad.internal.IoniaPlaybackSource;
import com.tapsdk.tapad.internal.WasmCoreModuleLoader;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShowHostFacts;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;
import com.tapsdk.tapad.internal.runtime.plugin.stub.FullscreenProviderHost;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as Core callback listener, fullscreen provider host, provider event sink and
 * Ionia playback source, which is why it is registered with the runtime as both surface and host.
 * Instances are created only through show.
 */
public final class ProviderInterstitialPresenter implements AdCallbackListener, FullscreenProviderHost,
        ProviderEventSink, IoniaPlaybackSource {

    private static final String TAG = "ProviderInterstitialPresenter";
    /**
     * Limit on events buffered while a bind is in progress; the next event past it clears the
     * buffer, ends binding and sends a failure event to the Core.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    /**
     * Core exports that prepare checks up front; if any of the four is missing, the fixed fallback
     * runs instead of the Core path.
     */
    private static final String FN_LOAD = "ad_load_normalized_interstitial_instance";
    private static final String FN_EVENT = "ad_provider_interstitial_event_instance";
    private static final String FN_PRESENT = "ad_present_interstitial_instance_v2";
    private static final String FN_RENDER = "ad_render_interstitial";

    private final Context context;
    private final WeakReference<Activity> activityRef;
    private final ProviderInterstitialSession session;
    private final ProviderInterstitialSession.HostEvents hostEvents;
    private final SelfRenderIntentAdapter intentAdapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by dispose. Work posted to mainHandler re-checks it because it may run after
     * teardown.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Kept apart from disposed because startFixedFallback releases the provider while the
     * presenter stays alive to run the fallback shell.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Events raised while binding is true wait here, so the Core receives the kind 1 bind event
     * before any of them.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();

    /**
     * Starts empty and is filled only after prepareOnRuntime creates an instance. instance() also
     * treats a disposed instance as absent.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private AndroidInterstitialFallback.Session fallbackSession;
    /**
     * Blocks a second fallback shell while one is on screen.
     */
    private boolean fallbackActive;
    /**
     * Makes onPresentationStarted fire once, whether present or the fallback shell gets there
     * first.
     */
    private boolean codebitShowReported;
    /**
     * Set by onAdShow or when the fallback starts. Once true, errors close the ad instead of
     * falling back.
     */
    private boolean shown;
    private boolean binding;
    private View primaryActionView;
    /**
     * Last view reported as an event source. It is passed to onClick and onShow and defaults to
     * the first provider view or the click container.
     */
    private View latestClickView;
    private List<View> providerClickCandidates = Collections.emptyList();
    private ProviderInteractionViews providerInteractionViews = new ProviderInteractionViews(null, null, null);

    private ProviderInterstitialPresenter(Activity activity,
                                          ProviderInterstitialSession session,
                                          ProviderInterstitialSession.HostEvents hostEvents) {
        // Only the application context is held strongly. The Activity is held weakly and
        // re-checked with isUsable before each use.
        this.context = activity == null ? null : activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.session = session;
        this.hostEvents = hostEvents;
        this.intentAdapter = new SelfRenderIntentAdapter(this, false);
    }

    /**
     * Returns at once; outcomes reach hostEvents asynchronously. Callers keep the presenter so
     * they can call dispose.
     */
    public static ProviderInterstitialPresenter show(Activity activity,
                                                     ProviderInterstitialSession session,
                                                     ProviderInterstitialSession.HostEvents hostEvents) {
        ProviderInterstitialPresenter presenter =
                new ProviderInterstitialPresenter(activity, session, hostEvents);
        presenter.start();
        return presenter;
    }

    private void start() {
        // The whole start sequence runs on the main thread, so a call from another thread re-posts
        // itself.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        Activity activity = activityRef.get();
        // Missing inputs or an unusable Activity skip the fallback and go straight to a render
        // failure.
        if (context == null || session == null || hostEvents == null || !isUsable(activity)) {
            failBeforeShow("Interstitial launch Activity is unavailable");
            return;
        }
        WasmRuntimeController controller = WasmRuntimeController.getInstance();
        // If the runtime cannot initialize or is not ready, the fixed fallback is shown rather
        // than a failure.
        if (!controller.ensureRewardCoreInitialized(context)) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        if (!runtime.isReady()) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        // Loading reports back through the callback: success continues in prepare, and any error
        // shows the fixed fallback.
        WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
            @Override
            public void onLoaded(WasmModule module) {
                prepare(runtime, module);
            }

            @Override
            public void onError(Exception exception) {
                startFixedFallback("Signed Core bundle could not be loaded");
            }
        });
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup clickContainer,
                                      View actionView, List<View> actionViews,
                                      ProviderAttributionSlots attributionSlots) {
        bindFullscreenSurface(
                activity,
                root,
                clickContainer,
                actionView,
                new ProviderInteractionViews(null, actionViews, null),
                attributionSlots
        );
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup clickContainer,
                                      View actionView, ProviderInteractionViews views,
                                      ProviderAttributionSlots attributionSlots) {
        // Raised before bindInterstitial so events the session emits during binding are queued
        // rather than reaching the Core ahead of the bind event.
        binding = true;
        try {
            intentAdapter.bind(activity, root);
            primaryActionView = actionView;
            providerInteractionViews = views == null ? new ProviderInteractionViews(null, null, null) : views;
            providerClickCandidates = providerInteractionViews.allViews();
            // An empty provider view list makes the click container the default source view.
            latestClickView = providerClickCandidates.isEmpty() ? clickContainer : providerClickCandidates.get(0);
            session.bindInterstitial(activity, root, clickContainer, providerInteractionViews, attributionSlots, this);
            // The bind event is sent first. Binding is then turned off and the queue is drained in
            // order.
            send(ProviderEvent.simple(1));
            binding = false;
            // Draining stops once disposed; anything left is cleared by dispose.
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable failure) {
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, failure.getMessage()));
            throw failure;
        }
    }

    @Override
    public void accept(ProviderEvent event) {
        // Null events and events after disposal are dropped. Other threads re-post to the main
        // thread, so the state below is touched only there.
        if (event == null || disposed.get()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> accept(event));
            return;
        }
        if (event.sourceView != null) {
            latestClickView = event.sourceView;
        }
        // Kind 4 events are not forwarded as they are. Each becomes a clicked event, then kind 26
        // with the interaction id resolved from the source view, then kind 25 with the adapter's
        // tracking id. Each step depends on the previous one being queued. Kind 26 is skipped when
        // the id is 0 or less, and kind 25 needs a tracking id above 0. Example: interactionId 0
        // and tracking 7 give the clicked event followed by kind 25 carrying 7.
        if (event.kind == 4) {
            int interactionId = ProviderClickCallbacks.resolve(
                    event.sourceView,
                    providerInteractionViews,
                    6200,
                    6201);
            int trackingInteractionId = intentAdapter.onProviderClickObserved(interactionId);
            boolean queued = enqueueProviderEvent(ProviderEvent.clicked(
                    event.sourceView,
                    0));
            if (queued && (interactionId <= 0 || enqueueProviderEvent(ProviderEvent.simple(
                    26,
                    interactionId)))
                    && trackingInteractionId > 0) {
                enqueueProviderEvent(ProviderEvent.simple(
                        25,
                        trackingInteractionId
                ));
            }
            return;
        }
        enqueueProviderEvent(event);
    }

    /**
     * Returns false only when the binding buffer overflows. With 64 events queued, the 65th clears
     * the queue, ends binding and sends a kind 13 failure with code -2.
     */
    private boolean enqueueProviderEvent(ProviderEvent event) {
        if (binding) {
            if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
                bindingEvents.clear();
                binding = false;
                send(ProviderEvent.failed(
                        13,
                        -2,
                        "Interstitial provider event overflow"));
                return false;
            }
            bindingEvents.addLast(event);
            return true;
        }
        send(event);
        return true;
    }

    @Override
    public void onCallback(String event, String payloadJson) {
        // After disposal only the release callback passes. releaseProvider is idempotent, so a
        // repeated release is harmless.
        if (disposed.get() && !"onProviderInterstitialRelease".equals(event)) {
            return;
        }
        if ("onProviderInterstitialRelease".equals(event)) {
            releaseProvider();
            return;
        }
        // A trigger above 0 makes this a motion request, routed through the adapter with a shake
        // action as its continuation. Otherwise it is a click request carrying the current action
        // view and candidates.
        if ("onProviderInterstitialClickRequest".equals(event)) {
            JSONObject payload = json(payloadJson);
            int triggerType = payload.optInt(
                    "trigger",
                    0);
            if (triggerType > 0) {
                intentAdapter.onProviderMotionRequest(
                        payload.optInt("interaction_id", 0),
                        () -> performProviderMotionAction(triggerType));
                return;
            }
            intentAdapter.onProviderClickRequest(
                    payload.optInt("interaction_id", 0),
                    payload.optInt("source_type", 0),
                    primaryActionView,
                    providerClickCandidates);
            return;
        }
        // json never throws; a null or malformed payload gives an empty object, so every opt call
        // below falls back to its default.
        JSONObject payload = json(payloadJson);
        switch (event) {
            case "onAdClick" -> hostEvents.onClick(latestClickView);
            case "onAdShow" -> {
                // Set before notifying the host, so any later error closes the ad instead of
                // starting the fallback.
                shown = true;
                hostEvents.onShow(latestClickView);
            }
            case "onProviderVideoMuteRequest" ->
                    session.setInterstitialVideoMuted(payload.optBoolean("muted", false));
            case "onProviderVideoPauseRequest" ->
                    intentAdapter.onProviderVideoPauseRequest(
                            payload.optBoolean("allow_focus_probe", true));
            case "onProviderVideoResumeRequest" -> intentAdapter.onProviderVideoResumeRequest();
            case "onAdClose" -> {
                try {
                    hostEvents.onClose();
                } finally {
                    // Disposal is in finally, so a host callback that throws still tears down the
                    // Core and provider.
                    dispose();
                }
            }
            case "onError", "onVideoError" -> {
                // Before show the fixed fallback can still replace the Core ad; after show the ad
                // is closed.
                if (!shown) {
                    startFixedFallback(payload.optString("message", "Core Interstitial error"));
                } else {
                    closeAfterCoreFailure(payload.optString("message", "Core Interstitial error"));
                }
            }
            case "onFallbackTerminal" -> {
                // Outcome defaults to 2. Outcomes 1 or 3, or any outcome once shown, close the ad;
                // others start the fallback. Example: outcome 2 before show opens the fallback
                // shell with the detail text.
                int outcome = payload.optInt("outcome", 2);
                if (outcome == 1 || outcome == 3 || shown) {
                    closeAfterCoreFailure(payload.optString("detail", "Core fallback closed"));
                } else {
                    startFixedFallback(payload.optString("detail", "Core fallback failed"));
                }
            }
            case "onProviderDownloadStart" -> hostEvents.onDownloadStart(
                    payload.optLong("app_size"),
                    payload.optString("app_name"),
                    payload.optString("file_name"));
            case "onProviderDownloadPause" -> hostEvents.onDownloadPause(
                    payload.optLong("app_size"),
                    payload.optLong("total_bytes"),
                    payload.optLong("current_bytes"),
                    payload.optString("app_name"),
                    payload.optString("file_name"));
            case "onProviderDownloadError" -> hostEvents.onDownloadFailure(
                    payload.optLong("app_size"),
                    payload.optLong("total_bytes"),
                    payload.optLong("current_bytes"),
                    payload.optString("app_name"),
                    payload.optString("file_name"),
                    payload.optInt("argument", -1),
                    payload.optString("message"));
            case "onProviderDownloadComplete" -> hostEvents.onDownloadComplete(
                    payload.optLong("app_size"),
                    payload.optLong("total_bytes"),
                    payload.optString("app_name"),
                    payload.optString("file_name"));
            case "onProviderInstalled" -> hostEvents.onInstalled(
                    payload.optLong("app_size"),
                    payload.optString("app_name"),
                    payload.optString("file_name"));
            case "onVideoPlay" -> hostEvents.onVideoStart();
            case "onVideoPrepared" -> hostEvents.onVideoPrepared();
            case "onVideoPause" -> hostEvents.onVideoPause();
            case "onVideoResume" -> hostEvents.onVideoResume();
            case "onVideoComplete" -> hostEvents.onVideoComplete(
                    payload.optLong("argument", 0L));
            // Unrecognized events are ignored.
            default -> {
            }
        }
    }

    private void startFixedFallback(String detail) {
        // The work is posted, so this can be called from any thread. The guard keeps to one shell,
        // and to none after show or disposal.
        mainHandler.post(() -> {
            if (disposed.get() || fallbackActive || shown) {
                return;
            }
            Activity activity = activityRef.get();
            if (!isUsable(activity)) {
                // The shell needs a live Activity; without one the failure goes to the host as a
                // render failure.
                failBeforeShow(detail);
                return;
            }
            // The Core instance and provider are torn down before the shell appears.
            disposeCore();
            releaseProvider();
            fallbackActive = true;
            // Marked shown here so later errors close instead of trying the fallback again.
            shown = true;
            reportCodebitShowOnce(activity);
            try {
                fallbackSession = AndroidInterstitialFallback.show(activity,
                        new AndroidInterstitialFallback.Listener() {
                            @Override
                            public void onValidShow() {
                            }

                            @Override
                            public void onShow() {
                                hostEvents.onShow(null);
                            }

                            @Override
                            public void onClose() {
                                // The flag is cleared before the host close, and dispose runs in
                                // finally.
                                fallbackActive = false;
                                try {
                                    hostEvents.onClose();
                                } finally {
                                    dispose();
                                }
                            }
                        });
            } catch (RuntimeException failure) {
                fallbackActive = false;
                closeAfterCoreFailure("Fixed Interstitial shell could not be attached");
            }
        });
    }

    /**
     * Checks every required export before leaving the calling thread, then moves instance creation
     * onto the runtime queue. If the queue refuses the task, the fallback is shown.
     */
    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get()) {
            return;
        }
        for (String function : new String[]{FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER}) {
            if (!module.hasFunction(function)) {
                startFixedFallback(MessageFormatter.format(
                        "Core Interstitial provider export is unavailable: ",
                        function
                ));
                return;
            }
        }
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            startFixedFallback("Core runtime queue is unavailable");
        }
    }

    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // Runs on the runtime queue. Core callbacks for the new instance are routed to
            // onCallback.
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            if (instance == null || disposed.get()) {
                // A presenter disposed during creation must not keep the fresh instance, so the
                // instance is disposed here. The posted fallback then finds disposed set and does
                // nothing.
                if (instance != null) {
                    instance.dispose();
                }
                startFixedFallback("Core Interstitial instance could not be created");
                return;
            }
            instanceRef = created;
            // Registered without an Activity so load-time callbacks can reach this presenter.
            // present registers again with the Activity.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // The load call is synchronous and only 1 means accepted. Any other value, for example
            // 0, shows the fallback with that value in the detail.
            int accepted = module.callIntSync(
                    FN_LOAD,
                    instance.instanceId(),
                    session.normalizedInterstitialCreative(),
                    loadMeta().toString());
            if (accepted != 1) {
                startFixedFallback("Core rejected normalized Interstitial: " + accepted);
                return;
            }
            // Presentation touches views, so it moves back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable failure) {
            startFixedFallback("Core Interstitial preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = activityRef.get();
        // The Activity or instance may have ended while the load was in flight; that path reports
        // a render failure without trying the fallback.
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            failBeforeShow("Interstitial Activity ended before present");
            return;
        }
        try {
            runtime.registerAdSurface(
                    instance.instanceId(),
                    instance.module(),
                    this,
                    this,
                    activity);
            // Presentation start is reported before the Core is asked to present.
            reportCodebitShowOnce(activity);
            // The result arrives asynchronously. An admission rejection becomes a render failure,
            // any other result of 0 or less starts the fallback, and a positive result waits for
            // onAdShow. Each branch is skipped once shown or disposed.
            instance.module().callInt(
                    FN_PRESENT,
                    sync -> {
                        if (ShowHostFacts.isAdmissionRejection(sync) && !shown && !disposed.get()) {
                            failBeforeShow(FallbackReasonFormatter.format(
                                    "Core rejected Interstitial presentation: ",
                                    sync
                            ));
                        } else if (sync <= 0 && !shown && !disposed.get()) {
                            startFixedFallback(FallbackReasonFormatter.format(
                                    "Core Interstitial attach failed: ",
                                    sync
                            ));
                        }
                    },
                    instance.instanceId(),
                    ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable failure) {
            startFixedFallback("Provider Interstitial presentation could not start");
        }
    }

    private void failBeforeShow(String detail) {
        // Posted and ignored after disposal. It reports LOAD_FAILED to the host, then disposes.
        mainHandler.post(() -> {
            if (disposed.get()) {
                return;
            }
            hostEvents.onRenderFailure(null, ErrorCodeEnum.LOAD_FAILED.getCode(), detail);
            dispose();
        });
    }

    private void closeAfterCoreFailure(String detail) {
        // Used after the ad is visible: the host sees a close rather than an error, and dispose
        // runs even if that close throws.
        mainHandler.post(() -> {
            if (disposed.get()) {
                return;
            }
            try {
                hostEvents.onClose();
            } finally {
                dispose();
            }
        });
    }

    @Override
    public void onFullscreenSurfaceBindFailed(String detail) {
        // Reported to the Core with the same kind 2 and code -1 as a bind that throws.
        send(ProviderEvent.failed(2, -1, detail));
    }

    @Override
    public void onFullscreenCoreUnavailable() {
        // Same split as Core errors: fallback before show, close after.
        if (!shown) {
            startFixedFallback("Core became unavailable before Interstitial show");
        } else {
            closeAfterCoreFailure("Core became unavailable after Interstitial show");
        }
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> candidates) {
        return updateFullscreenInteractionViews(
                new ProviderInteractionViews(null, candidates, null)
        );
    }

    @Override
    public boolean updateFullscreenInteractionViews(ProviderInteractionViews views) {
        // Returns false without changes when disposed or off the main thread.
        if (disposed.get() || Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        ProviderInteractionViews safeViews = views == null
                ? new ProviderInteractionViews(null, null, null)
                : views;
        // Local views change only if the session accepts the update. The primary action moves only
        // when some creative view exists.
        boolean updated = session.updateInterstitialInteractionViews(
                safeViews.getClickViews(),
                safeViews.getCreativeViews(),
                safeViews.getDirectDownloadViews());
        if (updated) {
            providerInteractionViews = safeViews;
            providerClickCandidates = safeViews.allViews();
            View creativeAction = firstEffectivelyVisibleView(safeViews.getCreativeViews());
            if (creativeAction != null) {
                primaryActionView = creativeAction;
            }
        }
        return updated;
    }

    /**
     * Walks each candidate's parent chain, and a candidate counts as visible only if every View
     * ancestor is VISIBLE. The walk ends at the first non-View parent. Returns the first visible
     * candidate, else the first non-null one, else null. Example: [null, A under a GONE parent, B
     * fully visible] gives B; if B were hidden too, it gives A.
     */
    static View firstEffectivelyVisibleView(List<View> candidates) {
        if (candidates == null) {
            return null;
        }
        View firstAvailable = null;
        for (View candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if (firstAvailable == null) {
                firstAvailable = candidate;
            }
            View current = candidate;
            boolean visible = true;
            while (current != null) {
                if (current.getVisibility() != View.VISIBLE) {
                    visible = false;
                    break;
                }
                ViewParent parent = current.getParent();
                current = parent instanceof View ? (View) parent : null;
            }
            if (visible) {
                return candidate;
            }
        }
        return firstAvailable;
    }

    public void dispose() {
        // compareAndSet makes teardown run once, even if close callbacks and host calls race.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        bindingEvents.clear();
        // The field is cleared before release, so fallback code that runs afterwards finds no
        // session to release again.
        AndroidInterstitialFallback.Session localFallback = fallbackSession;
        fallbackSession = null;
        if (localFallback != null) {
            localFallback.release();
        }
        disposeCore();
        releaseProvider();
    }

    private void disposeCore() {
        WasmAdInstance instance = instanceRef.get();
        // Cleared before disposing, so instance() returns null and send becomes a no-op from here
        // on.
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    private void releaseProvider() {
        // Runs once whether reached from dispose, the fallback or the Core release callback.
        if (providerReleased.compareAndSet(false, true)) {
            intentAdapter.release();
            session.releaseInterstitialProvider();
        }
    }

    static boolean isUsable(Activity activity) {
        // A usable Activity is non-null and neither finishing nor destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    @Override
    public FrameLayout createFullscreenRoot(Activity activity) {
        return session.createInterstitialRoot(activity);
    }

    @Override
    public String providerSurfaceFormat() {
        return "interstitial";
    }

    private JSONObject loadMeta() throws JSONException {
        return session.interstitialLoadFacts().toJson();
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        // Empty string when there is no session or load facts.
        ProviderInterstitialSession.LoadFacts facts = session == null
                ? null
                : session.interstitialLoadFacts();
        return facts == null ? "" : facts.requestId();
    }

    @Override
    public String ioniaWindowKey() {
        ProviderInterstitialSession.LoadFacts facts = session == null
                ? null
                : session.interstitialLoadFacts();
        // The track id is returned only when a non-empty correlation id exists; otherwise the
        // result is an empty string.
        return facts != null && !TextUtils.isEmpty(ioniaTriggerCorrelationId())
                ? facts.trackId()
                : "";
    }

    private void performProviderMotionAction(int sourceType) {
        // The shake runs on the main thread, against whatever views are current when it executes,
        // and is skipped after disposal.
        mainHandler.post(() -> {
            if (!disposed.get()) {
                ProviderMotionAction.performShake(sourceType, primaryActionView, providerClickCandidates);
            }
        });
    }

    private void reportCodebitShowOnce(Activity activity) {
        // Both callers run on the main thread, so a plain boolean is enough to keep this to one
        // report.
        if (codebitShowReported) {
            return;
        }
        codebitShowReported = true;
        hostEvents.onPresentationStarted(activity);
    }

    private void send(ProviderEvent event) {
        // Events are dropped silently when no live instance exists, for example before
        // prepareOnRuntime sets instanceRef or after disposeCore.
        WasmAdInstance instance = instance();
        if (instance != null && event != null) {
            instance.module().callInt(
                    FN_EVENT, sync -> {
                        if (sync < 0) {
                            disposed.get();
                        }
                    },
                    instance.instanceId(), event.toJson()
            );
        }
    }

    private WasmAdInstance instance() {
        WasmAdInstance instance = instanceRef.get();
        return instance == null || instance.isDisposed() ? null : instance;
    }

    static JSONObject json(String payloadJson) {
        try {
            // A null payload is read as an empty object, and parse errors also yield an empty
            // object, so callers never see an exception.
            return new JSONObject(payloadJson == null ? "{}" : payloadJson);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
