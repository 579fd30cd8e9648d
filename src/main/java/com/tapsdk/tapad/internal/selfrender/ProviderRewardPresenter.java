/*
 * A reward ad moves through a fixed chain: show runs start on the main thread, which checks the
 * Activity and runtime and then loads the core module. prepare checks the four exports,
 * prepareOnRuntime creates and loads a core instance on the runtime queue, and present hands it
 * the Activity back on the main thread. The core then calls bindFullscreenSurface to attach the
 * provider and reports through onCallback, while provider events reach it through accept and send.
 * Three terminal paths exist: failBeforeShow reports a render failure, startFixedFallback shows
 * the fixed shell, and closeFromCore reports a close. The disposed, shown and fallbackActive flags
 * decide which of them may still act.
 */
package com.tapsdk.tapad.internal.selfrender;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import static com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter.firstEffectivelyVisibleView;
import static com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter.isUsable;
import static com.tapsdk.tapad.internal.selfrender.ProviderInterstitialPresenter.json;

/**
 * Presents a native reward ad through the core, as {@link ProviderInterstitialPresenter} does for
 * the interstitial: the normalized creative and the load facts go into a core instance, the core
 * presents it on its ad screen and the provider binds into the core's media slot. Provider events
 * go to the core; the core's controls (close, mute) and its reward settlement come back as
 * callbacks. When the core can't present, the fixed fullscreen shell stands in.
 */
public final class ProviderRewardPresenter implements AdCallbackListener, FullscreenProviderHost,
        ProviderEventSink, IoniaPlaybackSource {
    /**
     * Cap on events buffered during one bind; reaching it drops the queue, ends buffering and
     * reports kind 13 instead.
     */
    private static final int MAX_BINDING_EVENTS = 64;

    /**
     * The core exports that prepare requires before any instance is created; a missing one sends
     * the ad to the fixed shell.
     */
    private static final String FN_LOAD = "ad_load_normalized_reward_instance";
    private static final String FN_EVENT = "ad_provider_reward_event_instance";
    private static final String FN_PRESENT = "ad_present_reward_instance";
    private static final String FN_RENDER = "ad_render_surface_with_safe_area";

    /**
     * Application context, null when no Activity was given, which start treats as a failure.
     */
    private final Context context;
    /**
     * Weak, so a presenter still held by the core doesn't keep a finished Activity; each stage
     * that needs it rechecks it with isUsable.
     */
    private final WeakReference<Activity> activityRef;
    private final ProviderRewardSession session;
    private final ProviderRewardSession.HostEvents hostEvents;
    private final ProviderRewardLoadFacts facts;
    private final SelfRenderIntentAdapter intentAdapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set once by dispose; queued and asynchronous steps check it so that work posted earlier does
     * nothing after teardown.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Makes releaseProvider run its body once, whether it is reached from the fallback, from
     * dispose or from the core's release callback.
     */
    private final AtomicBoolean providerReleased = new AtomicBoolean(false);
    /**
     * Events held back while binding is set, flushed in arrival order after the bound event.
     */
    private final ArrayDeque<ProviderEvent> bindingEvents = new ArrayDeque<>();

    /**
     * Empty until prepareOnRuntime stores the created instance and again after disposeCore, so
     * send does nothing outside that window.
     */
    private WeakReference<WasmAdInstance> instanceRef = new WeakReference<>(null);
    private AndroidInterstitialFallback.Session fallbackSession;
    /**
     * True while the fixed shell is up; blocks a second fallback.
     */
    private boolean fallbackActive;
    /**
     * Guards onPresentationStarted, so the host hears it once whether the core or the shell
     * presents.
     */
    private boolean presentationReported;
    /**
     * Set by the core's onAdShow or by the fallback; after that, failures close the ad instead of
     * falling back.
     */
    private boolean shown;
    private boolean binding;
    /** Set while the host settles the core's reward; a close from the core waits for it. */
    private boolean rewardPending;
    /**
     * A core close that arrived while rewardPending was set; onRewardSettled sends it.
     */
    private boolean closePending;
    /**
     * The default target of the core's click and motion requests; updateViews moves it to the
     * first visible creative view.
     */
    private View primaryActionView;
    /**
     * The view handed to the host with show and click callbacks: the last provider event's source
     * view, or at bind time the first interaction view or the click container.
     */
    private View latestClickView;
    private List<View> providerClickCandidates = Collections.emptyList();
    /**
     * Starts empty, so a click before binding resolves to action 0.
     */
    private ProviderInteractionViews providerInteractionViews = new ProviderInteractionViews(null, null, null);

    private ProviderRewardPresenter(Activity activity, ProviderRewardSession session,
            ProviderRewardSession.HostEvents hostEvents, ProviderRewardLoadFacts facts) {
        this.context = activity == null ? null : activity.getApplicationContext();
        this.activityRef = new WeakReference<>(activity);
        this.session = session;
        this.hostEvents = hostEvents;
        // Missing facts become empty facts, so the later trackId, requestId and toJson calls
        // always have an object.
        this.facts = facts == null ? new ProviderRewardLoadFacts(null, null) : facts;
        this.intentAdapter = new SelfRenderIntentAdapter(this);
    }

    public static ProviderRewardPresenter show(Activity activity, ProviderRewardSession session,
            ProviderRewardSession.HostEvents events, ProviderRewardLoadFacts facts) {
        ProviderRewardPresenter presenter = new ProviderRewardPresenter(activity, session, events, facts);
        presenter.start();
        return presenter;
    }

    private void start() {
        // Re-posted to the main thread, where the Activity checks and all terminal paths run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::start);
            return;
        }
        Activity activity = activityRef.get();
        // Without an Activity, a session or host events nothing can show, so the host gets a
        // render failure rather than the shell.
        if (context == null || session == null || hostEvents == null || !isUsable(activity)) {
            failBeforeShow("Reward launch Activity is unavailable");
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Initializes the reward core on demand; if that fails or the runtime isn't ready, the
        // shell stands in.
        if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(context) || !runtime.isReady()) {
            startFixedFallback("Core runtime is unavailable");
            return;
        }
        // Loading is asynchronous, so prepare checks disposed again before doing anything.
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

    private void prepare(DirichletRuntime runtime, WasmModule module) {
        if (disposed.get()) {
            return;
        }
        // All four exports must exist before an instance is made, so a partial bundle never
        // half-presents.
        for (String function : new String[]{FN_LOAD, FN_EVENT, FN_PRESENT, FN_RENDER}) {
            if (!module.hasFunction(function)) {
                startFixedFallback(MessageFormatter.format("Core Reward provider export is unavailable: ", function));
                return;
            }
        }
        // A false return means the queue refused the task, so no instance is ever created.
        if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
            startFixedFallback("Core runtime queue is unavailable");
        }
    }

    /** Runs on the runtime queue: the core takes the normalized creative and the load facts. */
    private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
        try {
            // The instance reports the core's events back through onCallback.
            WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
            WasmAdInstance instance = created.get();
            // If disposed during creation, the new instance is torn down at once; the fallback
            // then finds disposed set and does nothing.
            if (instance == null || disposed.get()) {
                if (instance != null) {
                    instance.dispose();
                }
                startFixedFallback("Core Reward instance could not be created");
                return;
            }
            instanceRef = created;
            // Registered before the load so the core can reach this host while it takes the
            // creative; present registers again with the Activity.
            runtime.registerAdSurface(instance.instanceId(), module, this, this);
            // Synchronous load of the session's normalized creative with the facts JSON; only
            // exactly 1 counts as accepted, and any other value, e.g. 0 or -3, goes to the shell
            // with that value in the detail.
            int accepted = module.callIntSync(FN_LOAD, instance.instanceId(), session.normalizedRewardCreative(),
                    facts.toJson().toString());
            if (accepted != 1) {
                startFixedFallback("Core rejected normalized Reward: " + accepted);
                return;
            }
            // Presenting touches views, so it goes back to the main thread.
            mainHandler.post(() -> present(runtime, instance));
        } catch (Throwable failure) {
            startFixedFallback("Core Reward preparation failed");
        }
    }

    private void present(DirichletRuntime runtime, WasmAdInstance instance) {
        Activity activity = activityRef.get();
        // Nothing is visible yet, so a lost Activity or a disposed instance is a render failure,
        // not a fallback.
        if (disposed.get() || instance.isDisposed() || !isUsable(activity)) {
            failBeforeShow("Reward Activity ended before present");
            return;
        }
        try {
            runtime.registerAdSurface(instance.instanceId(), instance.module(), this, this, activity);
            // Reported before the core attaches, so the host knows a presentation began even if
            // the attach then falls back.
            reportPresentationOnce(activity);
            // The callback gets the core's result: an admission rejection ends as a render failure
            // and any other value of 0 or below ends in the shell, both only while nothing is
            // shown; other results need nothing here.
            instance.module().callInt(FN_PRESENT, sync -> {
                if (ShowHostFacts.isAdmissionRejection(sync) && !shown && !disposed.get()) {
                    failBeforeShow(FallbackReasonFormatter.format("Core rejected Reward presentation: ", sync));
                } else if (sync <= 0 && !shown && !disposed.get()) {
                    startFixedFallback(FallbackReasonFormatter.format("Core Reward attach failed: ", sync));
                }
            }, instance.instanceId(), ShowHostFacts.forFullscreen(activity, false));
        } catch (Throwable failure) {
            startFixedFallback("Provider Reward presentation could not start");
        }
    }

    @Override
    public FrameLayout createFullscreenRoot(Activity activity) {
        return session.createRewardRoot(activity);
    }

    @Override
    public String providerSurfaceFormat() {
        return "reward";
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup clickContainer,
            View actionView, List<View> actionViews, ProviderAttributionSlots attributionSlots) {
        // The list form wraps the action views in an interaction-views object and leaves the other
        // two slots empty.
        bindSurface(activity, root, clickContainer, actionView, new ProviderInteractionViews(null, actionViews, null),
                () -> session.bindReward(activity, root, clickContainer, actionViews, attributionSlots, this));
    }

    @Override
    public void bindFullscreenSurface(Activity activity, FrameLayout root, ViewGroup clickContainer,
            View actionView, ProviderInteractionViews views, ProviderAttributionSlots attributionSlots) {
        bindSurface(activity, root, clickContainer, actionView, views,
                () -> session.bindReward(activity, root, clickContainer, views, attributionSlots, this));
    }

    /**
     * Events the provider raises while it binds are queued, so the core hears the kind-1 bound
     * event first and the queued ones after it, in arrival order.
     */
    private void bindSurface(Activity activity, FrameLayout root, ViewGroup clickContainer, View actionView,
            ProviderInteractionViews views, Runnable bindProvider) {
        // While set, enqueueProviderEvent buffers what the provider raises inside bindProvider.
        binding = true;
        try {
            intentAdapter.bind(activity, root);
            primaryActionView = actionView;
            providerInteractionViews = views == null ? new ProviderInteractionViews(null, null, null) : views;
            providerClickCandidates = providerInteractionViews.allViews();
            // Before any click, show and click callbacks report the first interaction view, or the
            // click container when there are none.
            latestClickView = providerClickCandidates.isEmpty() ? clickContainer : providerClickCandidates.get(0);
            bindProvider.run();
            send(ProviderEvent.simple(1));
            // Cleared before the flush, so events that arrive during it are sent directly; the
            // loop stops if a flushed event leads to dispose.
            binding = false;
            while (!bindingEvents.isEmpty() && !disposed.get()) {
                send(bindingEvents.removeFirst());
            }
        } catch (Throwable failure) {
            // On failure the queued events are dropped, the core hears kind 2 with code -1, and
            // the throwable still reaches the caller.
            binding = false;
            bindingEvents.clear();
            send(ProviderEvent.failed(2, -1, failure.getMessage()));
            throw failure;
        }
    }

    @Override
    public boolean updateFullscreenActionViews(List<View> actionViews) {
        return updateViews(new ProviderInteractionViews(null, actionViews, null),
                () -> session.updateRewardCreativeViews(actionViews));
    }

    @Override
    public boolean updateFullscreenInteractionViews(ProviderInteractionViews views) {
        ProviderInteractionViews safe = views == null ? new ProviderInteractionViews(null, null, null) : views;
        return updateViews(safe, () -> session.updateRewardInteractionViews(safe.getClickViews(),
                safe.getCreativeViews(), safe.getDirectDownloadViews()));
    }

    /** The local views follow only what the session accepts; the primary action only a creative view. */
    private boolean updateViews(ProviderInteractionViews views, BooleanSupplier update) {
        // Works only on the main thread and only after the session accepts the views; otherwise
        // the old local views stay and false is returned.
        if (disposed.get() || Looper.myLooper() != Looper.getMainLooper() || !update.getAsBoolean()) {
            return false;
        }
        providerInteractionViews = views;
        providerClickCandidates = views.allViews();
        View creativeAction = firstEffectivelyVisibleView(views.getCreativeViews());
        // The primary action moves only when a creative view is effectively visible; otherwise the
        // previous one stays.
        if (creativeAction != null) {
            primaryActionView = creativeAction;
        }
        return true;
    }

    @Override
    public void onFullscreenSurfaceBindFailed(String detail) {
        // Reported as kind 2 with code -1, the same event a throwing bind sends.
        send(ProviderEvent.failed(2, -1, detail));
    }

    @Override
    public void onFullscreenCoreUnavailable() {
        // Before show the shell can still stand in; after show the ad closes.
        if (!shown) {
            startFixedFallback("Core became unavailable before Reward show");
        } else {
            closeAfterCoreFailure();
        }
    }

    /** Provider events go to the core; a click fans out as the interstitial's does (4, then 26, then 25). */
    @Override
    public void accept(ProviderEvent event) {
        if (event == null || disposed.get()) {
            return;
        }
        // Re-posted, so the queue and the fields below change only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> accept(event));
            return;
        }
        // Any event with a source view, not only clicks, moves the view reported to the host.
        if (event.sourceView != null) {
            latestClickView = event.sourceView;
        }
        if (event.kind != 4) {
            enqueueProviderEvent(event);
            return;
        }
        // 6200 and 6201 are the click and creative actions; 0 means the source sits under neither
        // list.
        int interactionId = ProviderClickCallbacks.resolve(event.sourceView, providerInteractionViews, 6200, 6201);
        int trackingInteractionId = intentAdapter.onProviderClickObserved(interactionId);
        // The chain stops at the first refused enqueue. E.g. a click on a creative view sends 4,
        // then 26 with 6201, then 25 if the tracking id is above 0; for a view under neither list,
        // 26 is skipped but 25 may still follow.
        if (enqueueProviderEvent(ProviderEvent.clicked(event.sourceView, 0))
                && (interactionId <= 0 || enqueueProviderEvent(ProviderEvent.simple(26, interactionId)))
                && trackingInteractionId > 0) {
            enqueueProviderEvent(ProviderEvent.simple(25, trackingInteractionId));
        }
    }

    /**
     * Returns false only on overflow, which also ends buffering, so later events go straight out.
     */
    private boolean enqueueProviderEvent(ProviderEvent event) {
        if (!binding) {
            send(event);
            return true;
        }
        if (bindingEvents.size() >= MAX_BINDING_EVENTS) {
            // On overflow the buffered events are dropped and the core hears kind 13 with code -2
            // in their place.
            bindingEvents.clear();
            binding = false;
            send(ProviderEvent.failed(13, -2, "Reward provider event overflow"));
            return false;
        }
        bindingEvents.addLast(event);
        return true;
    }

    /** The core's instance and surface callbacks. */
    @Override
    public void onCallback(String event, String payloadJson) {
        // The release request is honoured even after dispose, and releaseProvider's own guard
        // keeps it to one release.
        if ("onProviderRewardRelease".equals(event)) {
            releaseProvider();
            return;
        }
        if (disposed.get()) {
            return;
        }
        JSONObject payload = json(payloadJson);
        switch (event) {
            case "onProviderRewardClickRequest" -> {
                int trigger = payload.optInt("trigger", 0);
                int interactionId = payload.optInt("interaction_id", 0);
                // A positive trigger is a motion request performed on the primary action and the
                // candidates; otherwise it is a plain click request with its source type.
                if (trigger > 0) {
                    intentAdapter.onProviderMotionRequest(interactionId, trigger,
                            () -> ProviderMotionAction.performReward(trigger, primaryActionView, providerClickCandidates));
                } else {
                    intentAdapter.onProviderClickRequest(interactionId, payload.optInt("source_type", 0),
                            primaryActionView, providerClickCandidates);
                }
            }
            case "onAdClick" -> hostEvents.onClick(latestClickView);
            case "onAdShow" -> {
                shown = true;
                hostEvents.onShow(latestClickView);
            }
            case "onRewardVerify" -> {
                // Set before calling the host, so a close arriving during settlement waits; the
                // host reports completion through onRewardSettled.
                rewardPending = true;
                hostEvents.onRewardVerified(payload.optBoolean("success", false), payload.optInt("amount", 0),
                        payload.optString("name", ""), payload.optInt("code", 0), payload.optString("message", ""),
                        facts.trackId(), this::onRewardSettled);
            }
            case "onProviderVideoMuteRequest" -> session.setRewardVideoMuted(payload.optBoolean("muted", false));
            case "onProviderVideoPauseRequest" ->
                    intentAdapter.onProviderVideoPauseRequest(payload.optBoolean("allow_focus_probe", true));
            case "onProviderVideoResumeRequest" -> intentAdapter.onProviderVideoResumeRequest();
            case "onAdClose" -> {
                // The close is deferred, so the host settles the reward before it hears onClose.
                if (rewardPending) {
                    closePending = true;
                } else {
                    closeFromCore();
                }
            }
            case "onError", "onVideoError" -> {
                if (!shown) {
                    startFixedFallback(payload.optString("message", "Core Reward error"));
                } else {
                    closeAfterCoreFailure();
                }
            }
            case "onFallbackTerminal" -> {
                // Outcome defaults to 2. Outcome 1 or 3, or any outcome once shown, closes the ad;
                // otherwise the shell is tried with the core's detail.
                int outcome = payload.optInt("outcome", 2);
                if (outcome == 1 || outcome == 3 || shown) {
                    closeAfterCoreFailure();
                } else {
                    startFixedFallback(payload.optString("detail", "Core fallback failed"));
                }
            }
            // Download fields pass through; a missing key gives 0 for optLong and an empty string
            // for optString.
            case "onProviderDownloadStart" -> hostEvents.onDownloadStart(payload.optLong("app_size"),
                    payload.optString("app_name"), payload.optString("file_name"));
            case "onProviderDownloadPause" -> hostEvents.onDownloadPause(payload.optLong("app_size"),
                    payload.optLong("total_bytes"), payload.optLong("current_bytes"),
                    payload.optString("app_name"), payload.optString("file_name"));
            case "onProviderDownloadError" -> hostEvents.onDownloadFailure(payload.optLong("app_size"),
                    payload.optLong("total_bytes"), payload.optLong("current_bytes"),
                    payload.optString("app_name"), payload.optString("file_name"),
                    payload.optInt("argument", -1), payload.optString("message"));
            case "onProviderDownloadComplete" -> hostEvents.onDownloadComplete(payload.optLong("app_size"),
                    payload.optLong("total_bytes"), payload.optString("app_name"), payload.optString("file_name"));
            case "onProviderInstalled" -> hostEvents.onInstalled(payload.optLong("app_size"),
                    payload.optString("app_name"), payload.optString("file_name"));
            case "onVideoPlay" -> hostEvents.onVideoStart();
            case "onVideoPrepared" -> hostEvents.onVideoPrepared();
            case "onVideoPause" -> hostEvents.onVideoPause();
            case "onVideoResume" -> hostEvents.onVideoResume();
            case "onVideoComplete" -> hostEvents.onVideoComplete(payload.optLong("argument", 0L));
            // Events not listed here are ignored.
            default -> {
            }
        }
    }

    /** The host has settled the reward; a close the core asked for meanwhile goes out now. */
    private void onRewardSettled() {
        // The host may settle off the main thread; the flags are read and written only on main.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::onRewardSettled);
            return;
        }
        rewardPending = false;
        if (closePending && !disposed.get()) {
            closeFromCore();
        }
    }

    private void closeFromCore() {
        try {
            // dispose runs even if the host's onClose throws.
            hostEvents.onClose();
        } finally {
            dispose();
        }
    }

    /** At most once, on the main thread, and never after show: the fixed shell replaces the core. */
    private void startFixedFallback(String detail) {
        // Posted, so the checks run at execution time, after any step queued earlier.
        mainHandler.post(() -> {
            // Once shown, a late core failure must not replace the visible ad, and a repeat call
            // while the shell is up is ignored.
            if (disposed.get() || fallbackActive || shown) {
                return;
            }
            Activity activity = activityRef.get();
            if (!isUsable(activity)) {
                failBeforeShow(detail);
                return;
            }
            // The core instance and the provider are released first, leaving the shell as the only
            // presentation; shown is set so later failures close.
            disposeCore();
            releaseProvider();
            fallbackActive = true;
            shown = true;
            reportPresentationOnce(activity);
            try {
                fallbackSession = AndroidInterstitialFallback.show(activity, new AndroidInterstitialFallback.Listener() {
                    @Override
                    public void onShow() {
                        hostEvents.onShow(null);
                    }

                    @Override
                    public void onValidShow() {
                    }

                    @Override
                    public void onClose() {
                        // Cleared before closeFromCore, which disposes everything.
                        fallbackActive = false;
                        closeFromCore();
                    }
                });
            } catch (RuntimeException failure) {
                // The shell failed to appear; since shown is already set, the ad closes rather
                // than retrying.
                fallbackActive = false;
                closeAfterCoreFailure();
            }
        });
    }

    /** Nothing is visible: the host hears a render failure, not a close. */
    private void failBeforeShow(String detail) {
        mainHandler.post(() -> {
            // dispose afterwards makes later posted terminal steps return early.
            if (!disposed.get()) {
                hostEvents.onRenderFailure(null, ErrorCodeEnum.LOAD_FAILED.getCode(), detail);
                dispose();
            }
        });
    }

    private void closeAfterCoreFailure() {
        mainHandler.post(() -> {
            if (!disposed.get()) {
                closeFromCore();
            }
        });
    }

    private void reportPresentationOnce(Activity activity) {
        if (!presentationReported) {
            presentationReported = true;
            hostEvents.onPresentationStarted(activity);
        }
    }

    public void dispose() {
        // compareAndSet makes the teardown run once, whichever path calls it first.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        bindingEvents.clear();
        // The field is cleared before release, so a second look finds nothing.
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
        // Cleared before the instance is disposed, so send finds no instance from here on.
        instanceRef = new WeakReference<>(null);
        if (instance != null) {
            instance.dispose();
        }
    }

    private void releaseProvider() {
        if (providerReleased.compareAndSet(false, true)) {
            intentAdapter.release();
            session.releaseRewardProvider();
        }
    }

    private void send(ProviderEvent event) {
        WasmAdInstance instance = instanceRef.get();
        if (instance != null && !instance.isDisposed() && event != null) {
            // Fire-and-forget: no result callback is passed.
            instance.module().callInt(FN_EVENT, null, instance.instanceId(), event.toJson());
        }
    }

    @Override
    public String ioniaTriggerCorrelationId() {
        // The request id correlates playback triggers for this ad.
        return facts.requestId();
    }

    @Override
    public String ioniaWindowKey() {
        // No request id means no window key; otherwise the track id keys the window.
        return facts.requestId().isEmpty() ? "" : facts.trackId();
    }
}
