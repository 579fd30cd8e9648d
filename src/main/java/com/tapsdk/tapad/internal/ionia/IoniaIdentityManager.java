package com.tapsdk.tapad.internal.ionia;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.internal.utils.FinstallIdManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONObject;

/**
 * Thin host shell for Ionia device identity management.
 * Delegates the identity work to the WASM security module: session init, EID resolution,
 * device token enrichment, and building sealed requests.
 *
 * Thread safety: startup transitions are serialized under an internal lock.
 * {@code getEid()} is lock-free (volatile).
 */
public final class IoniaIdentityManager {

    private static final String TAG = "IoniaIdentity";

    /**
     * Command codes handed unchanged to the module's exec entry points; each value selects one
     * module operation, so the playback and window-confirmation commands here are only meaningful
     * in the pairings used below.
     */
    private static final int CMD_RESOLVE = 16;
    private static final int CMD_ENRICH = 17;
    private static final int CMD_PENDING_BEHAVIOR_COUNT = 18;
    private static final int CMD_START_AD_PLAYBACK_WINDOW = 30;
    private static final int CMD_STOP_AD_PLAYBACK_WINDOW = 21;
    private static final int CMD_CONFIRM_AD_PLAYBACK_WINDOW = 22;
    private static final int CMD_RESTRICT_AD_PLAYBACK_WINDOW = 31;
    private static final int CMD_RECORD_AD_CLICK_MARKER = 28;
    private static final int CMD_LAST_SENSOR_WINDOW_IDS = 19;
    private static final int CMD_CONFIRM_SENSOR_WINDOWS = 145;

    /**
     * Signal profile, signal mask, session, EID and device token commands; CMD_SESSION_INIT must
     * succeed before the module is published, and CMD_SET_EID and CMD_SET_DEVICE_TOKEN push values
     * learned from the network into the module.
     */
    private static final int CMD_APPLY_SIGNAL_PROFILE = 24;
    private static final int CMD_LAST_MOTION_WINDOW_IDS = 25;
    private static final int CMD_LAST_SIGNAL_PROFILE_STATUS = 26;
    private static final int CMD_SET_SIGNAL_MASK = 27;
    private static final int CMD_SESSION_INIT = 1;
    private static final int CMD_SET_EID = 2;
    private static final int CMD_SET_DEVICE_TOKEN = 3;

    /** Click kind declared by the ad provider. */
    public static final int CLICK_KIND_PROVIDER_DECLARED = 1;

    /** Click kind declared by the ad provider on the creative. */
    public static final int CLICK_KIND_PROVIDER_DECLARED_CREATIVE = 2;

    /** Signal mask bit for the installed-app snapshot. */
    private static final long SIGNAL_INSTALLED_APPS = 0x200000L;

    /**
     * SIGNAL_BEHAVIOR_BASIC is the union of the two behavior bits: 0x40000 | 0x80000 = 0xC0000.
     * behaviorCollectionMask keeps only these bits, and motion sampling additionally needs the
     * micro-timing bit.
     */
    private static final long SIGNAL_BEHAVIOR_TIMING = 0x40000L;
    private static final long SIGNAL_BEHAVIOR_MICRO_TIMING = 0x80000L;
    private static final long SIGNAL_BEHAVIOR_BASIC = 0xC0000L;

    /**
     * Caps on get-ads enrich reservations per process. A slot is taken when the lane is reserved
     * and handed back by finishGetAdsEnrich only when no token was delivered, so the 10 baseline
     * and 200 behavior slots count successful uploads plus any that are still running.
     */
    private static final int MAX_BASELINE_GET_ADS_ENRICH_PER_PROCESS = 10;
    private static final int MAX_BEHAVIOR_GET_ADS_ENRICH_PER_PROCESS = 200;
    /**
     * Lower bound on the delay of behavior-priority enrich triggers; a new trigger cancels the old
     * one and restarts the timer, so bursts of closes collapse into one enrich about 2 s after the
     * last one.
     */
    private static final long BEHAVIOR_ENRICH_DEBOUNCE_MS = 2000L;

    private static final String SP_KEY_LAST_PROFILE_HASH = "last_profile_hash";

    /**
     * Counts only profiles the module accepted; a repeated identical profile neither counts nor is
     * resent.
     */
    private static final int MAX_SIGNAL_PROFILES_PER_PROCESS = 5;

    /**
     * Upper bound that awaitModule waits for each asynchronous load callback; a second fallback
     * load inside loadModuleBlocking waits its own 8 s.
     */
    private static final long MODULE_LOAD_TIMEOUT_MS = 8_000L;

    /**
     * Bounds host-side memory when reading a single security response body (16 MiB).
     */
    private static final long MAX_SECURITY_RESPONSE_BYTES = 16 * 1024 * 1024;

    /**
     * Retry delays used by drainPendingEnrich while a rendered surface is live: every 1 s at
     * first, then every 5 s once the request has waited 30 s or more.
     */
    private static final long ACTIVE_SURFACE_OVERDUE_MS = 30_000L;
    private static final long ACTIVE_SURFACE_OVERDUE_RETRY_MS = 5_000L;
    private static final long ACTIVE_SURFACE_RETRY_MS = 1_000L;
    private static final long IO_EXECUTOR_RETRY_MS = 1_000L;
    /**
     * Attempt counts for the resolve and enrich loops; the enrich attempt number is passed 1-based
     * into the request input, so a second try sends 2.
     */
    private static final int MAX_RESOLVE_RETRY = 3;
    private static final int MAX_ENRICH_RETRY = 2;
    /**
     * Reason codes written into the enrich input to tell a cold-start enrich from one triggered by
     * a get_ads request.
     */
    private static final int ENRICH_REASON_COLD_START = 1;
    private static final int ENRICH_REASON_GET_ADS = 2;

    /**
     * Lane a running enrich holds; COLD_START takes the shared in-flight flag but has no
     * per-process counter, while BASELINE and BEHAVIOR each consume a slot of their own cap.
     */
    public enum GetAdsEnrichLane {
        COLD_START,
        BASELINE,
        BEHAVIOR
    }

    /**
     * A loaded security module together with the candidate version awaiting activation (0 if none).
     */
    public static final class LoadedSecurityModule {
        /**
         * Module paired with the candidate slot version that becomes activated after session init
         * succeeds or rejected if it fails; 0 means no slot bookkeeping is needed.
         */
        final WasmModule module;
        final long pendingActivationVersion;

        public LoadedSecurityModule(WasmModule module, long pendingActivationVersion) {
            this.module = module;
            this.pendingActivationVersion = pendingActivationVersion;
        }

        /**
         * Returning null for a null module lets loadModuleBlocking wrap a failed or timed-out load
         * directly and have startInternal treat it as failure.
         */
        public static LoadedSecurityModule of(WasmModule module, long pendingActivationVersion) {
            if (module == null) {
                return null;
            }
            return new LoadedSecurityModule(module, pendingActivationVersion);
        }
    }

    // ==================== Core state machine fields ====================

    private static final IoniaIdentityManager INSTANCE = new IoniaIdentityManager();

    public static IoniaIdentityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Guards started, starting, pendingConfig and the deferred startup correlation ids, so
     * startup, resolve and deferral decisions see one consistent state.
     */
    private final Object lock = new Object();
    /**
     * Guards both window collections and the publication of activeModule, so a show event is
     * either queued before the module appears and replayed, or sees the module.
     */
    private final Object playbackWindowLock = new Object();
    /**
     * Ad ids shown while no module was published; insertion order is kept so replay starts windows
     * in show order, and duplicates collapse.
     */
    private final Set<String> pendingPlaybackWindows = new LinkedHashSet<>();
    /**
     * Ad id to the mask granted for its open window; the stored mask only ever narrows through
     * intersection or restriction.
     */
    private final Map<String, Long> activePlaybackWindows = new LinkedHashMap<>();
    private final AtomicBoolean playbackMotionBridgeFailureLogged = new AtomicBoolean();
    /**
     * One worker thread runs all show, close, click, motion and privacy tasks in submission order,
     * so a close queued after a show never overtakes it.
     */
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable,
            "TapAd-IoniaPlayback"));
    /**
     * Daemon scheduler for debounced enrich triggers and for retries after the IO executor refuses
     * work.
     */
    private final ScheduledExecutorService enrichTriggerExecutor =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "TapAd-IoniaEnrichTrigger");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Guards the pendingEnrich fields, scheduledEnrichTrigger and enrichTriggerGeneration.
     */
    private final Object enrichTriggerLock = new Object();
    /**
     * Set once by the first cold-start enrich attempt, whatever its outcome; only the module test
     * hook clears it, so cold start runs at most once per process otherwise.
     */
    private final AtomicBoolean coldStartEnrichAttempted = new AtomicBoolean();
    /**
     * Set while a cold-start dispatch is outstanding so concurrent schedule calls do not queue
     * duplicates.
     */
    private final AtomicBoolean coldStartEnrichScheduled = new AtomicBoolean();
    /**
     * resolveAttempted limits resolve to one run per process; resolveScheduled keeps at most one
     * resolve task queued.
     */
    private final AtomicBoolean resolveAttempted = new AtomicBoolean();
    private final AtomicBoolean resolveScheduled = new AtomicBoolean();
    /**
     * Bumped on every privacy, config or disable change; installed-app work captures it first and
     * returns DENIED if it has moved by the time results are ready.
     */
    private final AtomicLong installedAppsPrivacyGeneration = new AtomicLong();
    private final Object getAdsLimitLock = new Object();
    private final Object signalProfileLock = new Object();
    /**
     * Read through activeModule() where an unloaded module must count as absent; some paths read
     * the field directly.
     */
    private volatile WasmModule activeModule;
    private volatile IoniaIdentityConfig activeConfig;
    /**
     * Last mask the module acknowledged; null forces the next refresh to send CMD_SET_SIGNAL_MASK,
     * which is why it is cleared after session init.
     */
    private volatile Long appliedSignalMask;
    private volatile boolean globalConfigReady;
    private volatile boolean adRequestObserved;
    private volatile boolean coldStartLoadAccepted;
    /**
     * Latest debounced get-ads enrich request; behavior priority is sticky until
     * drainPendingEnrich takes it.
     */
    private String pendingEnrichCorrelationId;
    private String pendingEnrichAdId;
    private boolean pendingEnrichBehaviorPriority;
    private ScheduledFuture<?> scheduledEnrichTrigger;
    private volatile boolean started;
    private int baselineGetAdsEnrichUploadedCount;
    private int behaviorGetAdsEnrichUploadedCount;
    /**
     * Single-flight flag shared by all three lanes: while set, new get-ads requests are parked in
     * the deferred fields and cold start retries later.
     */
    private boolean getAdsEnrichInFlight;
    /**
     * Incremented for every scheduled trigger; a trigger whose captured value no longer matches
     * returns without work.
     */
    private long enrichTriggerGeneration;
    /**
     * Elapsed-realtime moment the current pending request first appeared, used to measure how long
     * a live surface has held it.
     */
    private long pendingEnrichSinceElapsedMs;
    private boolean pendingEnrichOverdueLogged;
    private volatile String eid;

    /** Device token returned by the last successful enrich. */
    private volatile String deviceToken;

    /**
     * Signal profile output waiting to be attached to the next enrich request.
     */
    private volatile byte[] pendingExtraData;
    /**
     * Also set while a resolve run is in progress, so get-ads enrich and config refresh defer
     * until finishStartupAttempt runs.
     */
    private volatile boolean starting;
    private volatile boolean remotelyDisabled;
    /**
     * Config that arrived while starting was true; finishStartupAttempt applies it once the
     * startup or resolve run ends.
     */
    private IoniaIdentityConfig pendingConfig;
    private volatile String pendingSignalProfileBase64;
    private volatile String lastAppliedProfileBase64;
    /**
     * Requests parked while an enrich was in flight; finishGetAdsEnrich reschedules one of them.
     */
    private String deferredBaselineCorrelationId;
    private String deferredBehaviorCorrelationId;
    private String deferredBehaviorAdId;
    /**
     * Requests parked while starting was true; finishStartupAttempt reschedules one of them.
     */
    private String deferredStartupBaselineCorrelationId;
    private String deferredStartupBehaviorCorrelationId;
    private String deferredStartupBehaviorAdId;
    private int signalProfileAppliedCount;
    /**
     * Call currently executing in sendRequest, kept so applyDisabled can cancel it from another
     * thread.
     */
    private volatile Call inFlightCall;

    /**
     * The listener registered here stays for the life of the process because the instance is a
     * static singleton.
     */
    private IoniaIdentityManager() {
        AndroidPrivacyPolicy.addListener(this::onPrivacyPolicyChanged);
    }

    /**
     * Treats an unloaded module as absent so callers skip exec calls on it.
     */
    private WasmModule activeModule() {
        WasmModule module = activeModule;
        return module != null && !module.isUnloaded() ? module : null;
    }

    /**
     * Installed apps are allowed only when all five conditions hold, including the signal mask bit
     * 0x200000 and the platform privacy policy.
     */
    private boolean allowsInstalledApps(IoniaIdentityConfig config) {
        return !remotelyDisabled
                && config != null
                && config.enabled
                && (config.signalMask & SIGNAL_INSTALLED_APPS) != 0L
                && AndroidPrivacyPolicy.allowsInstalledApps();
    }

    /**
     * No effect before start or when already disabled. The call cancel and generation bump happen
     * on the caller thread; the queued applyPrivacyPolicy then sees remotelyDisabled, so every
     * playback window is stopped and the module mask is set to 0.
     */
    private void applyDisabled() {
        if (!started || remotelyDisabled) return;
        remotelyDisabled = true;
        Call call = inFlightCall;
        if (call != null) call.cancel();
        installedAppsPrivacyGeneration.incrementAndGet();
        executePlaybackTask("disabled", this::applyPrivacyPolicy);
    }

    /**
     * Runs after startup for a config that arrived meanwhile; an enabled config clears the
     * disabled flag, republishes the config with device ids and then re-triggers resolve and cold
     * start.
     */
    private void applyPendingConfig(IoniaIdentityConfig config) {
        if (!config.enabled) {
            applyDisabled();
            return;
        }
        remotelyDisabled = false;
        Context context = AppContextHolder.get();
        if (context != null) {
            activeConfig = enrichConfig(context, config);
            installedAppsPrivacyGeneration.incrementAndGet();
        }
        executePlaybackTask("pending-privacy", this::applyPrivacyPolicy);
        scheduleResolve();
        scheduleColdStartEnrich();
    }

    /**
     * Narrows live windows to the current behavior mask first, then pushes the config mask to the
     * module, or 0 while remotely disabled.
     */
    private void applyPrivacyPolicy() {
        IoniaIdentityConfig config = activeConfig;
        restrictPlaybackWindows(behaviorCollectionMask());
        if (config != null) {
            refreshActiveSignalMask(remotelyDisabled ? 0L : config.signalMask);
        }
    }

    /**
     * Applies the pending framework signal profile synchronously, ahead of an enrich request.
     */
    private void applySignalProfileSync(String profileBase64) {
        // A profile is only applied once the module is ready and an ad request has been seen; a
        // trimmed empty profile is ignored.
        if (!globalConfigReady || !adRequestObserved || starting || remotelyDisabled || profileBase64 == null) return;
        String current = profileBase64.trim();
        if (current.isEmpty()) return;
        WasmModule module = activeModule;
        if (module == null) return;
        // The same profile is not resent; different profiles can be applied at most 5 times per process
        synchronized (signalProfileLock) {
            // Early exit before decoding and the module call; the same checks repeat after the
            // call because another thread may apply a profile meanwhile.
            if (current.equals(lastAppliedProfileBase64)) return;
            if (signalProfileAppliedCount >= MAX_SIGNAL_PROFILES_PER_PROCESS) return;
        }
        byte[] profile;
        try {
            profile = Base64.decode(current, Base64.NO_WRAP);
        } catch (IllegalArgumentException ignored) {
            Log.w(TAG, "Ionia signal profile is not valid Base64");
            return;
        }
        byte[] out;
        try {
            // The module's output becomes pendingExtraData and is carried by the next enrich
            // request.
            out = module.callSecurityExecSync(CMD_APPLY_SIGNAL_PROFILE, profile);
        } catch (Throwable t) {
            Log.w(TAG, "Ionia signal profile apply failed: " + t.getMessage());
            return;
        }
        // An empty reply is treated as rejection; the status query only feeds the log line and
        // nothing is remembered, so the same profile can be tried again.
        if (out == null || out.length == 0) {
            Log.w(TAG, "Ionia signal profile apply failed status=" + querySignalProfileStatusSync(module));
            return;
        }
        SignalProfileStatus status = querySignalProfileStatusSync(module);
        synchronized (signalProfileLock) {
            if (current.equals(lastAppliedProfileBase64)) return;
            if (signalProfileAppliedCount >= MAX_SIGNAL_PROFILES_PER_PROCESS) return;
            // Only successful applies are remembered, and only in memory.
            lastAppliedProfileBase64 = current;
            signalProfileAppliedCount++;
            pendingExtraData = out;
        }
        Log.i(TAG, "signal_profile_applied status=" + status);
    }

    /**
     * Needs a ready cold-start state, an EID and an enabled enrich config. The compareAndSet makes
     * the enrich run once; a returned token is stored, pushed into the module, and only then are
     * delivered windows confirmed.
     */
    private void attemptColdStartEnrich(Context context) {
        if (!coldStartReady()) return;
        IoniaIdentityConfig config = activeConfig;
        if (context == null || config == null || !config.enrichEnabled || TextUtils.isEmpty(eid)) return;
        WasmModule module = activeModule();
        if (module == null) return;
        IoniaIdentityConfig snapshot = enrichConfig(context, config);
        if (coldStartEnrichAttempted.compareAndSet(false, true)) {
            String token = doEnrich(module, snapshot);
            if (!TextUtils.isEmpty(token)) {
                deviceToken = token;
                module.callSecurityExecSync(CMD_SET_DEVICE_TOKEN, token.getBytes(StandardCharsets.UTF_8));
                confirmDeliveredWindows(module);
            }
        }
    }

    /**
     * Waits up to MODULE_LOAD_TIMEOUT_MS for an asynchronous module load; returns null on
     * timeout or interruption.
     */
    private WasmModule awaitModule(CountDownLatch latch, AtomicReference<WasmModule> module,
                                   AtomicReference<Throwable> error, String provider) {
        // Converts the asynchronous load into a blocking result. Interruption restores the
        // interrupt flag and returns null, as does a timeout.
        boolean completed;
        try {
            completed = latch.await(MODULE_LOAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "Ionia extension wait interrupted provider=" + provider);
            return null;
        }
        if (!completed) {
            Log.w(TAG, "Ionia extension timed out provider=" + provider);
            return null;
        }
        // A reported error is only logged; the reference set by onSuccess is returned either way,
        // so it stays null when only onError ran.
        Throwable failure = error.get();
        if (failure != null) {
            Log.w(TAG, "Ionia extension unavailable provider=" + provider
                    + " reason=" + failure.getMessage());
        }
        return module.get();
    }

    /**
     * Returns 0 unless config, ad request and enabled state all allow collection. Example: if
     * collectionMask yields 0x240000, the result is 0x240000 & 0xC0000 = 0x40000, timing only, so
     * motion sampling stays off.
     */
    private long behaviorCollectionMask() {
        IoniaIdentityConfig config = activeConfig;
        if (!globalConfigReady || !adRequestObserved || remotelyDisabled
                || config == null || !config.enabled) return 0L;
        return IoniaIdentityConfig.collectionMask(config.signalMask, true)
                & SIGNAL_BEHAVIOR_BASIC;
    }

    /**
     * Deliberately ignores adRequestObserved; onAdLoadRequested evaluates this before marking the
     * request, so the request that turns on cold start must arrive after startup, config, EID and
     * module are all in place.
     */
    private boolean coldStartPrerequisitesReady() {
        IoniaIdentityConfig config = activeConfig;
        return globalConfigReady && started && !starting && !remotelyDisabled
                && !coldStartEnrichAttempted.get()
                && config != null && config.enabled && config.enrichEnabled
                && eid != null && eid.length() != 0
                && activeModule != null;
    }

    /**
     * Confirms the delivered sensor and motion windows; only called after a device token
     * has been stored in the module.
     */
    private void confirmDeliveredWindows(WasmModule module) {
        // Routes the window confirmation through the module's plain exec entry point.
        confirmDeliveredWindows(module::callSecurityExecSync);
    }

    /**
     * When readiness was lost, releaseColdStartSchedule clears the flag and re-checks, which stops
     * there while still not ready; a refused IO submission is retried after 1 s.
     */
    private void dispatchColdStartEnrich() {
        if (!coldStartReady()) {
            releaseColdStartSchedule();
            return;
        }
        if (!AsyncExecutor.tryExecuteIO(this::runScheduledColdStartEnrich)) {
            retryScheduledColdStartEnrich();
        }
    }

    private String doEnrich(WasmModule module, IoniaIdentityConfig config) {
        return doEnrichWithReason(module, config, ENRICH_REASON_COLD_START, "", "");
    }

    /**
     * Builds the sealed ENRICH request in the module, sends it, and returns the device token
     * from the response, or an empty string.
     */
    private String doEnrichWithReason(
            WasmModule module,
            IoniaIdentityConfig config,
            int reason,
            String correlationId,
            String adId
    ) {
        // A fresh client per enrich run; its retries and redirects are off, so the attempt loop
        // below is the only retry.
        OkHttpClient http = newHttpClient();

        for (int attempt = 0; attempt < MAX_ENRICH_RETRY; attempt++) {
            try {
                // Checked before every attempt so a disable or a new startup during the loop stops
                // it with no token.
                if (!globalConfigReady || !adRequestObserved || starting || remotelyDisabled) {
                    return "";
                }
                // The module must acknowledge the mask before a request is sealed; a failed mask
                // update ends the whole loop rather than one attempt.
                if (!refreshActiveSignalMask(module::callSecurityExecSync, config.signalMask)) {
                    return "";
                }
                // Re-reads the OAID on each attempt so a value that arrived after the snapshot is
                // included.
                IoniaIdentityConfig enriched = withCurrentCachedOaid(config);
                // Extra data is only peeked here, so a failed attempt resends the same bytes on
                // the next attempt.
                byte[] input = enriched.toEnrichInput(
                        reason,
                        attempt + 1,
                        SystemClock.elapsedRealtime(),
                        peekPendingExtraData(),
                        correlationId,
                        System.currentTimeMillis(),
                        adId);
                Request sealedRequest = module.buildSecurityHttpRequestSync(
                        CMD_ENRICH,
                        input,
                        config.baseUrl,
                        config.enrichPath,
                        config.mediaId);
                // A null sealed request or empty body uses up an attempt; with 2 attempts, two
                // empty bodies return an empty token.
                if (sealedRequest == null) {
                    continue;
                }
                String body = sendRequest(http, sealedRequest, "enrich");
                if (TextUtils.isEmpty(body)) {
                    continue;
                }
                String token = new JSONObject(body).optString("device_token", "");
                if (!TextUtils.isEmpty(token)) {
                    // Extra data is only consumed once a token came back.
                    consumePendingExtraData();
                    return token;
                }
            } catch (Throwable ignored) {
                // enrich failure: device token stays empty
            }
        }
        return "";
    }

    /**
     * Same retry shape as enrich, with 3 attempts, and it ends with an empty string when no
     * attempt yields a non-empty "eid".
     */
    private String doResolve(WasmModule module, IoniaIdentityConfig config) {
        OkHttpClient http = newHttpClient();

        for (int attempt = 0; attempt < MAX_RESOLVE_RETRY; attempt++) {
            try {
                // Unlike enrich, the mask is computed with runtimeActive false here, even though
                // the flags checked just before are both true.
                if (!globalConfigReady || !adRequestObserved || remotelyDisabled
                        || !refreshActiveSignalMask(module::callSecurityExecSync, config.signalMask, false)) {
                    return "";
                }
                IoniaIdentityConfig enriched = withCurrentCachedOaid(config);
                byte[] payload = enriched.toResolveJson().getBytes(StandardCharsets.UTF_8);
                Request sealedRequest = module.buildSecurityHttpRequestSync(
                        CMD_RESOLVE, payload, config.baseUrl, config.resolvePath, config.mediaId);
                if (sealedRequest == null) {
                    continue;
                }
                String body = sendRequest(http, sealedRequest, "resolve");
                if (!TextUtils.isEmpty(body)) {
                    String resolvedEid = new JSONObject(body).optString("eid", "");
                    if (!TextUtils.isEmpty(resolvedEid)) {
                        return resolvedEid;
                    }
                }
            } catch (Throwable ignored) {
                // resolve failure: EID stays empty
            }
        }
        return "";
    }

    /**
     * Runs on the trigger executor. It either reschedules while a rendered surface is live or
     * takes the pending request and hands it to executeGetAdsEnrich outside the lock.
     */
    private void drainPendingEnrich(long generation) {
        String correlationId;
        String adId;
        boolean behaviorPriority;
        synchronized (enrichTriggerLock) {
            // A trigger superseded by a later schedule returns here, because cancel(false) does
            // not stop a run that has already begun.
            if (generation != enrichTriggerGeneration || TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                return;
            }
            scheduledEnrichTrigger = null;
            // Only baseline requests wait for a live surface; behavior requests go ahead. Example:
            // pending since 31 s with a live surface gives waitedMs 31000 ≥ 30000, so the next
            // check is in 5 s instead of 1 s.
            if (hasLiveRenderedSurface() && !pendingEnrichBehaviorPriority) {
                long waitedMs = Math.max(0L, SystemClock.elapsedRealtime() - pendingEnrichSinceElapsedMs);
                if (waitedMs >= ACTIVE_SURFACE_OVERDUE_MS && !pendingEnrichOverdueLogged) {
                    pendingEnrichOverdueLogged = true;
                }
                schedulePendingEnrichLocked(waitedMs >= ACTIVE_SURFACE_OVERDUE_MS
                        ? ACTIVE_SURFACE_OVERDUE_RETRY_MS : ACTIVE_SURFACE_RETRY_MS);
                return;
            }
            // The pending slot is cleared while still locked, so a schedule arriving after this
            // point starts a new request with a fresh wait clock.
            correlationId = pendingEnrichCorrelationId;
            adId = pendingEnrichAdId;
            behaviorPriority = pendingEnrichBehaviorPriority;
            pendingEnrichCorrelationId = null;
            pendingEnrichAdId = null;
            pendingEnrichBehaviorPriority = false;
            pendingEnrichSinceElapsedMs = 0L;
            pendingEnrichOverdueLogged = false;
        }
        executeGetAdsEnrich(correlationId, adId, behaviorPriority);
    }

    // ==================== Privacy / config ====================

    private void onPrivacyPolicyChanged() {
        // The generation moves even when nothing else needs updating, so installed-app results
        // already running become DENIED.
        installedAppsPrivacyGeneration.incrementAndGet();
        synchronized (playbackWindowLock) {
            if (activeModule == null && pendingPlaybackWindows.isEmpty() && activePlaybackWindows.isEmpty()) {
                return;
            }
        }
        // Sensor permission is read on the caller thread at the time of the change, not later on
        // the playback thread.
        boolean sensorDenied = !AndroidPrivacyPolicy.allowsSensor();
        executePlaybackTask("privacy", () -> {
            if (sensorDenied) {
                // With sensors denied, windows lose the timing bit before the general policy
                // narrows them further.
                restrictPlaybackWindows(behaviorCollectionMask() & ~SIGNAL_BEHAVIOR_TIMING);
            }
            applyPrivacyPolicy();
        });
    }

    /**
     * Each identifier lookup is isolated, so a failing source leaves only its own value empty; the
     * OAID status is "ok" only when an OAID was found.
     */
    private IoniaIdentityConfig enrichConfig(Context context, IoniaIdentityConfig config) {
        String oaid = "";
        String oaidStatus = "";
        try {
            oaid = OaidHelper.getInstance().getOaid();
            if (!TextUtils.isEmpty(oaid)) {
                oaidStatus = "ok";
            }
        } catch (Throwable ignored) {
        }

        String installId = "";
        try {
            installId = FinstallIdManager.getInstance(context).getFinstallId();
        } catch (Throwable ignored) {
        }

        String adnId = "";
        try {
            adnId = AdnDeviceManager.getInstance(context).getAdnDid();
        } catch (Throwable ignored) {
        }

        return config.withDeviceIds(oaid, oaidStatus, installId, adnId);
    }

    // ==================== Public API ====================

    /**
     * Called when an ad load is requested: marks the ad request as observed and schedules
     * resolve and, when ready, the cold-start enrich.
     */
    public void onAdLoadRequested() {
        // Captured before adRequestObserved is set; only a request made while cold-start
        // prerequisites already hold sets coldStartLoadAccepted, which then stays true.
        boolean behaviorReadyBeforeRequest = coldStartPrerequisitesReady();
        // Refresh the cached ad request identifiers before they are snapshotted into enrich
        try {
            // The identifier cache must be fresh before the resolve and enrich runs scheduled
            // below snapshot it; a failure here does not block them.
            AndroidEnvironmentHost.refreshAdRequestIdentifierCache(AppContextHolder.get());
        } catch (Throwable ignored) {
        }
        adRequestObserved = true;
        scheduleResolve();
        if (behaviorReadyBeforeRequest) {
            coldStartLoadAccepted = true;
            scheduleColdStartEnrich();
        }
    }

    /**
     * Baseline request with no ad id, subject to the surface wait and the baseline cap.
     */
    public void enrichAfterGetAds(String correlationId) {
        scheduleGetAdsEnrich(correlationId, false);
    }

    /**
     * Opens a playback window for the shown ad, or queues it until the module is published.
     */
    public void onAdPlaybackShow(String adId, String correlationId) {
        // Runs under the window lock so it cannot interleave with module publication or privacy
        // narrowing.
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)) {
            return;
        }
        synchronized (playbackWindowLock) {
            if (!allowsBehaviorCollection()) {
                revokePlaybackWindows();
                return;
            }
            WasmModule module = activeModule();
            if (module == null) {
                // The window starts during publishActiveModuleAndReplayWindows once the module is
                // ready.
                pendingPlaybackWindows.add(adId);
                return;
            }
            // The module runs the guard before acting: the payload must still carry 1 as its
            // leading u32 and, read little-endian at byte offset 4, exactly the current behavior
            // mask.
            startPlaybackWindow((command, input) -> module.callGuardedSecurityExecSync(command, input,
                    () -> allowsBehaviorCollection()
                            && new Codec.Reader(input).readU32() == 1
                            && ByteBuffer.wrap(input)
                            .order(ByteOrder.LITTLE_ENDIAN)
                            .getLong(4) == behaviorCollectionMask()), adId);
        }
    }

    /**
     * Closes the ad's playback window and schedules a behavior enrich for it.
     */
    public void onAdPlaybackClose(String adId, String correlationId) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)) {
            return;
        }
        synchronized (playbackWindowLock) {
            // The ad leaves the pending queue even when no window was started, so a later replay
            // cannot open it.
            pendingPlaybackWindows.remove(adId);
            if (!allowsBehaviorCollection()) {
                revokePlaybackWindows();
                return;
            }
            WasmModule module = activeModule();
            // Without an open window nothing is stopped and no behavior enrich is scheduled.
            if (module == null || !activePlaybackWindows.containsKey(adId)) {
                return;
            }
            module.callSecurityExecSync(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(adId));
            activePlaybackWindows.remove(adId);
        }
        // Scheduled outside the window lock; behavior priority sets a delay of at least 2 s.
        enrichAfterBehaviorWindow(correlationId, adId);
    }


    /** Records a click marker of the given kind while the ad's playback window is active. */
    public void recordAdClickMarker(String adId, String correlationId, int clickKind) {
        // Cheap checks before taking the lock; the marker is recorded only for an ad with an open
        // window.
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)
                || !isProviderClickMarkerEnabled()) {
            return;
        }
        synchronized (playbackWindowLock) {
            if (!allowsBehaviorCollection() || !activePlaybackWindows.containsKey(adId)) return;
            WasmModule module = activeModule();
            if (module == null) {
                return;
            }
            module.callSecurityExecSync(CMD_RECORD_AD_CLICK_MARKER, clickMarkerPayload(adId, clickKind));
        }
    }

    /**
     * Checks repeat on the caller thread so disabled markers never occupy the playback queue.
     */
    public void recordAdClickMarkerAsync(String adId, String correlationId, int clickKind) {
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)
                || !isProviderClickMarkerEnabled()) {
            return;
        }
        executePlaybackTask("click-marker", () -> recordAdClickMarker(adId, correlationId, clickKind));
    }

    /**
     * Passes a sampled MotionEvent to the module, only while motion collection is allowed and the
     * ad's playback window is active.
     */
    public void recordAdPlaybackMotionEvent(String adId, String correlationId, MotionEvent event) {
        // Losing motion permission stops every open window and clears the pending queue, not only
        // motion data.
        if (!allowsMotionCollection()) {
            revokePlaybackWindows();
            return;
        }
        if (TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId) || event == null) return;
        // Only down, up, cancel and pointer down/up actions are sampled; moves are dropped.
        int action = event.getActionMasked();
        if (!shouldSampleMotionAction(action)) return;
        synchronized (playbackWindowLock) {
            if (!allowsMotionCollection() || !activePlaybackWindows.containsKey(adId)) return;
            WasmModule module = activeModule();
            if (module == null) return;
            // The failure line is written at most once per process.
            if (!module.recordSecurityMotionEvent(adId, event)) {
                if (playbackMotionBridgeFailureLogged.compareAndSet(false, true)) {
                    Log.w(TAG, "Ionia motion bridge failed without exposing input payload");
                }
            }
        }
    }

    /**
     * Copies the MotionEvent and records the copy on the playback executor.
     */
    public void recordAdPlaybackMotionEventAsync(String adId, String correlationId, MotionEvent event) {
        // Filters on the caller thread before making the copy, so rejected events cost no
        // allocation.
        if (!allowsMotionCollection() || TextUtils.isEmpty(correlationId) || TextUtils.isEmpty(adId)
                || event == null || !shouldSampleMotionAction(event.getActionMasked())) return;
        // The copy is needed because the caller's event may be recycled once dispatch returns;
        // whichever path runs, the copy is recycled exactly once, in the task's finally block or
        // on rejection.
        MotionEvent snapshot = MotionEvent.obtain(event);
        try {
            playbackExecutor.execute(() -> {
                try {
                    recordAdPlaybackMotionEvent(adId, correlationId, snapshot);
                } catch (Throwable t) {
                    Log.w(TAG, "Ionia motion event failed: " + t.getMessage());
                } finally {
                    snapshot.recycle();
                }
            });
        } catch (RejectedExecutionException t) {
            snapshot.recycle();
            Log.w(TAG, "Ionia motion event failed: " + t.getMessage());
        }
    }

    private static boolean shouldSampleMotionAction(int action) {
        return action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN
                    || action == MotionEvent.ACTION_POINTER_UP;
    }

    private boolean allowsBehaviorCollection() {
        return behaviorCollectionMask() != 0L;
    }

    private boolean allowsMotionCollection() {
        return (behaviorCollectionMask() & SIGNAL_BEHAVIOR_MICRO_TIMING) != 0L;
    }

    public void onAdPlaybackShowAsync(String adId, String correlationId) {
        executePlaybackTask("show", () -> onAdPlaybackShow(adId, correlationId));
    }

    public void onAdPlaybackCloseAsync(String adId, String correlationId) {
        executePlaybackTask("close", () -> onAdPlaybackClose(adId, correlationId));
    }

    /**
     * Task failures are logged and swallowed so one failing task does not kill the shared thread;
     * a rejected task is dropped after logging.
     */
    private void executePlaybackTask(String action, Runnable task) {
        try {
            playbackExecutor.execute(() -> {
                try {
                    task.run();
                } catch (Throwable throwable) {
                    Log.w(TAG, "Ionia playback " + action + " failed: " + throwable.getMessage());
                }
            });
        } catch (RejectedExecutionException throwable) {
            Log.w(TAG, "Ionia playback " + action + " rejected: " + throwable.getMessage());
        }
    }

    /**
     * Marks config as ready before refreshing, so the startup and resolve checks triggered by the
     * refresh see it.
     */
    public void onGlobalConfigReady(Context context, long timeSeconds) {
        globalConfigReady = true;
        refreshFromPlatformState(context, timeSeconds);
    }

    /**
     * Drops any remaining debounce or surface wait, including the 2 s behavior delay, and checks
     * the pending request now.
     */
    public void onSelfRenderedSurfaceClosed() {
        synchronized (enrichTriggerLock) {
            if (!TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                schedulePendingEnrichLocked(0L);
            }
        }
    }

    /**
     * Schedules a behavior-priority enrich after an ad's playback window has closed.
     */
    private void enrichAfterBehaviorWindow(String correlationId, String adId) {
        scheduleGetAdsEnrich(correlationId, adId, true, 0L);
    }

    private void scheduleGetAdsEnrich(String correlationId, boolean behaviorPriority) {
        scheduleGetAdsEnrich(correlationId, "", behaviorPriority, 0L);
    }

    private void scheduleGetAdsEnrich(String correlationId, boolean behaviorPriority, long delayMs) {
        scheduleGetAdsEnrich(correlationId, "", behaviorPriority, delayMs);
    }

    /**
     * Example: a behavior request with delayMs 0 waits max(2000, 0) = 2000 ms; a baseline request
     * with delayMs 1000 waits 1000 ms.
     */
    private void scheduleGetAdsEnrich(String correlationId, String adId, boolean behaviorPriority, long delayMs) {
        if (TextUtils.isEmpty(correlationId)) {
            return;
        }
        long effectiveDelay = Math.max(behaviorPriority ? BEHAVIOR_ENRICH_DEBOUNCE_MS : 0L, Math.max(0L, delayMs));
        synchronized (enrichTriggerLock) {
            long now = SystemClock.elapsedRealtime();
            // The wait clock starts only with the first request of a pending batch, so later
            // replacements do not reset the 30 s overdue threshold.
            if (TextUtils.isEmpty(pendingEnrichCorrelationId)) {
                pendingEnrichSinceElapsedMs = now;
                pendingEnrichOverdueLogged = false;
            }
            // A behavior request always replaces the pending one; a baseline request replaces only
            // a baseline one, so a pending behavior request is never downgraded.
            if (behaviorPriority || !pendingEnrichBehaviorPriority) {
                pendingEnrichCorrelationId = correlationId;
                // The ad id is kept only for behavior requests; baseline enrich always sends an
                // empty ad id.
                pendingEnrichAdId = !behaviorPriority || adId == null ? "" : adId;
            }
            pendingEnrichBehaviorPriority = pendingEnrichBehaviorPriority || behaviorPriority;
            schedulePendingEnrichLocked(effectiveDelay);
        }
    }

    /**
     * Any failure to query surface sessions counts as no live surface, so enrich is not held back.
     */
    private static boolean hasLiveRenderedSurface() {
        try {
            return DirichletRuntime.getInstance().surfaceSessions().hasLiveRenderedSurface();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Caller must hold enrichTriggerLock. The previous trigger is cancelled without interruption
     * and the generation moves, so only the newest trigger can drain.
     */
    private void schedulePendingEnrichLocked(long effectiveDelay) {
        ScheduledFuture<?> previous = scheduledEnrichTrigger;
        if (previous != null) {
            previous.cancel(false);
        }
        long generation = ++enrichTriggerGeneration;
        scheduledEnrichTrigger = enrichTriggerExecutor.schedule(
                () -> drainPendingEnrich(generation),
                Math.max(0L, effectiveDelay),
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * During startup or resolve the request is parked per lane, the latest id per lane replacing
     * an earlier one, and is rescheduled by finishStartupAttempt.
     */
    private void executeGetAdsEnrich(String correlationId, String adId, boolean behaviorPriority) {
        synchronized (lock) {
            if (starting) {
                if (behaviorPriority) {
                    deferredStartupBehaviorCorrelationId = correlationId;
                    deferredStartupBehaviorAdId = adId;
                } else {
                    deferredStartupBaselineCorrelationId = correlationId;
                }
                return;
            }
        }
        // A missing EID silently drops the request; it is not deferred.
        if (remotelyDisabled) return;
        IoniaIdentityConfig config = activeConfig;
        if (config == null || !config.enrichEnabled || TextUtils.isEmpty(eid)) {
            return;
        }
        if (!AsyncExecutor.tryExecuteIO(() -> {
            GetAdsEnrichLane reservedLane = null;
            boolean delivered = false;
            try {
                // The surface may have come back between drain and this IO task; baseline work
                // then goes back to the pending slot.
                if (hasLiveRenderedSurface() && !behaviorPriority) {
                    scheduleGetAdsEnrich(correlationId, adId, behaviorPriority, 0L);
                    return;
                }
                WasmModule module = activeModule();
                if (module == null) {
                    return;
                }
                // May park the request and return null when another enrich is running or the lane
                // cap is reached.
                reservedLane = inspectAndReserveGetAdsEnrich(
                        module, behaviorPriority, correlationId, adId);
                if (reservedLane == null) {
                    return;
                }
                Context context = AppContextHolder.get();
                if (context != null) {
                    IoniaIdentityConfig snapshot = enrichConfig(context, config);
                    // Apply the pending profile first so its extra data rides on this enrich request
                    applySignalProfileSync(pendingSignalProfileBase64);
                    attemptColdStartEnrich(context);
                    String token = doGetAdsEnrich(module, snapshot, correlationId, adId);
                    if (!TextUtils.isEmpty(token)) {
                        deviceToken = token;
                        module.callSecurityExecSync(CMD_SET_DEVICE_TOKEN, token.getBytes(StandardCharsets.UTF_8));
                        confirmDeliveredWindows(module);
                        delivered = true;
                    }
                }
            } catch (Throwable ignored) {
                if (reservedLane != null) {
                    finishGetAdsEnrich(reservedLane, false);
                }
                return;
            }
            finishGetAdsEnrich(reservedLane, delivered);
        })) {
            // The IO executor refused the task: the request returns to the pending slot with a 1 s
            // delay.
            scheduleGetAdsEnrich(correlationId, adId, behaviorPriority, IO_EXECUTOR_RETRY_MS);
        }
    }

    /**
     * Enrich triggered by a get_ads request.
     */
    private String doGetAdsEnrich(
            WasmModule module,
            IoniaIdentityConfig config,
            String correlationId,
            String adId
    ) {
        return doEnrichWithReason(module, config, ENRICH_REASON_GET_ADS, correlationId, adId);
    }

    /**
     * Parks the request when another enrich holds the flag: a behavior request only with a
     * correlation id, a baseline one always. A module count of -1 (unknown) does not promote to
     * the behavior lane.
     */
    private GetAdsEnrichLane inspectAndReserveGetAdsEnrich(WasmModule module, boolean behaviorNetworkSignal,
                                                           String correlationId, String adId) {
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                if (behaviorNetworkSignal && !TextUtils.isEmpty(correlationId)) {
                    deferredBehaviorCorrelationId = correlationId;
                    deferredBehaviorAdId = adId;
                } else if (!behaviorNetworkSignal) {
                    deferredBaselineCorrelationId = correlationId;
                }
                return null;
            }
            int pendingWindows = pendingBehaviorWindowCount(module::callSecurityExecSync);
            // Pending behavior windows in the module promote the request to the behavior lane
            return tryReserveGetAdsEnrich(behaviorNetworkSignal || pendingWindows > 0, correlationId, adId);
        }
    }

    /**
     * Also called by the test hooks without the inspect step. Example: with 9 baseline slots used,
     * the next reservation returns BASELINE and the one after that returns null until a failed
     * enrich gives a slot back.
     */
    private GetAdsEnrichLane tryReserveGetAdsEnrich(boolean behaviorNetworkSignal, String correlationId, String adId) {
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                if (behaviorNetworkSignal && !TextUtils.isEmpty(correlationId)) {
                    deferredBehaviorCorrelationId = correlationId;
                    deferredBehaviorAdId = adId;
                }
                return null;
            }
            if (behaviorNetworkSignal) {
                if (behaviorGetAdsEnrichUploadedCount >= MAX_BEHAVIOR_GET_ADS_ENRICH_PER_PROCESS) {
                    return null;
                }
                behaviorGetAdsEnrichUploadedCount++;
                getAdsEnrichInFlight = true;
                return GetAdsEnrichLane.BEHAVIOR;
            }
            if (baselineGetAdsEnrichUploadedCount >= MAX_BASELINE_GET_ADS_ENRICH_PER_PROCESS) {
                return null;
            }
            baselineGetAdsEnrichUploadedCount++;
            getAdsEnrichInFlight = true;
            return GetAdsEnrichLane.BASELINE;
        }
    }

    /**
     * Number of pending behavior windows reported by the module, or -1 if unknown.
     */
    private static int pendingBehaviorWindowCount(ExecFn exec) {
        // The module replies with the count as decimal text; an empty reply, a parse failure or
        // any exception gives -1.
        try {
            byte[] out = exec.exec(CMD_PENDING_BEHAVIOR_COUNT, new byte[0]);
            if (out == null || out.length == 0) {
                return -1;
            }
            return Integer.parseInt(new String(out, StandardCharsets.UTF_8).trim());
        } catch (Throwable ignored) {
            return -1;
        }
    }

    // ==================== Cold-start enrich ====================

    private void finishGetAdsEnrich(GetAdsEnrichLane lane, boolean delivered) {
        // Releases the single-flight flag and reschedules at most one parked request. When both
        // are parked the behavior one wins and the baseline one is dropped; cold start is
        // re-checked first.
        String deferredBehavior;
        String deferredBehaviorAdId;
        String deferredBaseline;
        synchronized (getAdsLimitLock) {
            if (!delivered) {
                if (lane == GetAdsEnrichLane.BEHAVIOR && behaviorGetAdsEnrichUploadedCount > 0) {
                    behaviorGetAdsEnrichUploadedCount--;
                } else if (lane == GetAdsEnrichLane.BASELINE && baselineGetAdsEnrichUploadedCount > 0) {
                    baselineGetAdsEnrichUploadedCount--;
                }
            }
            // The cold-start lane has no per-process counter to give back.
            getAdsEnrichInFlight = false;
            deferredBehavior = deferredBehaviorCorrelationId;
            deferredBehaviorAdId = this.deferredBehaviorAdId;
            deferredBehaviorCorrelationId = null;
            this.deferredBehaviorAdId = null;
            deferredBaseline = deferredBaselineCorrelationId;
            deferredBaselineCorrelationId = null;
        }
        scheduleColdStartEnrich();
        if (!TextUtils.isEmpty(deferredBehavior)) {
            enrichAfterBehaviorWindow(deferredBehavior, deferredBehaviorAdId);
        } else if (!TextUtils.isEmpty(deferredBaseline)) {
            scheduleGetAdsEnrich(deferredBaseline, false);
        }
    }

    /**
     * Replaces only the OAID and its status; the install and ADN ids of the snapshot are kept.
     */
    private IoniaIdentityConfig withCurrentCachedOaid(IoniaIdentityConfig config) {
        String oaid = OaidHelper.getInstance().getOaid();
        return config.withDeviceIds(
                oaid,
                oaid == null || oaid.isEmpty() ? "" : "ok",
                config.installId,
                config.adnId);
    }

    /**
     * Returns the pending extra data and clears it.
     */
    public byte[] consumePendingExtraData() {
        // Read and clear happen under one lock so a profile applied concurrently is either
        // returned here or kept for the next enrich.
        synchronized (signalProfileLock) {
            byte[] snapshot = pendingExtraData;
            pendingExtraData = null;
            return snapshot;
        }
    }

    /**
     * Lock-free read of the volatile field; the array is returned without a copy.
     */
    public byte[] peekPendingExtraData() {
        return pendingExtraData;
    }

    /**
     * Falls back to the persisted EID and caches whatever it returns; an empty value is read again
     * from storage on the next call.
     */
    public String getEid(Context context) {
        if (!TextUtils.isEmpty(eid)) return eid;
        if (context == null) return "";
        String localEid = AdnDeviceManager.getInstance(context.getApplicationContext()).getEid();
        eid = localEid;
        return localEid;
    }

    /**
     * Stores a Base64 framework signal profile; it is applied to the module before the next enrich.
     */
    public void applySignalProfile(String base64) {
        // Only stores the trimmed profile; a later call replaces an unapplied one, and
        // applySignalProfileSync applies it before the next enrich.
        if (base64 == null || base64.trim().isEmpty()) return;
        pendingSignalProfileBase64 = base64.trim();
    }

    public void collectInstalledApps(IoniaInstalledApps.Callback callback) {
        collectInstalledApps(() -> true, callback);
    }

    /**
     * The generation is captured on the caller thread; the result is replaced by DENIED if
     * permission, generation or config no longer allow it at delivery, which runs on the IO
     * executor or inline when that refuses.
     */
    public void collectInstalledApps(WasmModule.SecurityExecPermission permission, IoniaInstalledApps.Callback callback) {
        if (callback == null) return;
        long generation = installedAppsPrivacyGeneration.get();
        boolean submitted = DirichletRuntime.getInstance().runOnRuntimeQueue(() -> {
            IoniaInstalledApps.Result result = collectInstalledAppsNow(generation, permission);
            Runnable deliver = () -> callback.onResult(!permission.isAllowed()
                    || generation != installedAppsPrivacyGeneration.get()
                    || !allowsInstalledApps(activeConfig)
                            ? IoniaInstalledApps.empty(IoniaInstalledApps.Status.DENIED)
                            : result);
            if (!AsyncExecutor.tryExecuteIO(deliver)) deliver.run();
        });
        // When the runtime queue refuses the task, the callback runs synchronously on the caller
        // thread with UNAVAILABLE.
        if (!submitted) {
            callback.onResult(IoniaInstalledApps.empty(IoniaInstalledApps.Status.UNAVAILABLE));
        }
    }

    public IoniaInstalledApps.Result collectInstalledAppsNow(long inappAccessVersion) {
        return collectInstalledAppsNow(inappAccessVersion, () -> true);
    }

    /** Collects the installed-app listing from the module while privacy and the access version still allow it. */
    public IoniaInstalledApps.Result collectInstalledAppsNow(
            long inappAccessVersion, WasmModule.SecurityExecPermission permission) {
        // DENIED means privacy or permission forbid the listing; UNAVAILABLE below means it is
        // allowed but the module or ad state is not ready.
        IoniaIdentityConfig config = activeConfig;
        if (!permission.isAllowed()
                || inappAccessVersion != installedAppsPrivacyGeneration.get()
                || !allowsInstalledApps(config)) {
            return IoniaInstalledApps.empty(IoniaInstalledApps.Status.DENIED);
        }
        WasmModule module = activeModule;
        if (!globalConfigReady || !adRequestObserved || starting || module == null) {
            return IoniaInstalledApps.empty(IoniaInstalledApps.Status.UNAVAILABLE);
        }
        IoniaInstalledApps.Result result;
        try {
            // The payload is a leading u32 of 1 followed by the installed-apps bit; the module
            // re-evaluates the guard, including identity of the config snapshot, before running
            // command 29.
            Codec.Writer payload = new Codec.Writer().writeU32(1).writeU64(SIGNAL_INSTALLED_APPS);
            byte[] encoded = module.callGuardedSecurityExecSync(29, payload.finish(),
                    () -> permission.isAllowed()
                            && inappAccessVersion == installedAppsPrivacyGeneration.get()
                            && config == activeConfig && allowsInstalledApps(config)
                            && globalConfigReady && adRequestObserved && !starting);
            result = IoniaInstalledApps.decode(encoded);
        } catch (Throwable failure) {
            result = IoniaInstalledApps.empty(IoniaInstalledApps.Status.UNAVAILABLE);
        }
        // Re-checked after the module call, so a privacy change during collection turns even a
        // successful result into DENIED.
        return permission.isAllowed()
                && inappAccessVersion == installedAppsPrivacyGeneration.get()
                && config == activeConfig
                && allowsInstalledApps(config)
                        ? result : IoniaInstalledApps.empty(IoniaInstalledApps.Status.DENIED);
    }

    /**
     * Every config refresh also offers the platform's update data to the security updater before
     * any startup decision.
     */
    private void refreshFromPlatformState(Context context, long timeSeconds) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            return;
        }
        AdnPlatformStateStore store = AdnPlatformStateStore.get();
        store.init(appContext);
        IoniaIdentityConfig config = IoniaIdentityConfig.fromPlatformState(
                timeSeconds,
                store.ioniaState());
        IoniaSecurityUpdater.get(appContext)
                .maybeUpdate(IoniaSecurityUpdate.fromPlatformState(store.ioniaState()));
        boolean alreadyStarted;
        // While a startup or resolve run holds starting, the newest config replaces any earlier
        // pending one and is applied when that run finishes.
        synchronized (lock) {
            if (starting) {
                pendingConfig = config;
                return;
            }
            alreadyStarted = config.enabled && started;
            if (config.enabled && !alreadyStarted) {
                starting = true;
            }
        }
        if (!config.enabled) {
            applyDisabled();
            return;
        }
        remotelyDisabled = false;
        // Already running: only the config, the privacy generation and the module mask are
        // refreshed; resolve and cold start are re-checked.
        if (alreadyStarted) {
            activeConfig = enrichConfig(appContext, config);
            installedAppsPrivacyGeneration.incrementAndGet();
            executePlaybackTask("signal-mask", this::applyPrivacyPolicy);
            scheduleResolve();
            scheduleColdStartEnrich();
            return;
        }
        // finishStartupAttempt always runs, with false after an exception, so starting never stays
        // set.
        if (!AsyncExecutor.tryExecuteIO(() -> {
            boolean startupSucceeded = false;
            try {
                startupSucceeded = startInternal(appContext, enrichConfig(appContext, config));
            } catch (Throwable t) {
                Log.e(TAG, "Ionia start failed: " + t.getMessage(), t);
            } finally {
                finishStartupAttempt(startupSucceeded);
            }
        })) {
            // The IO executor refused the task: starting is released and the refresh is retried
            // after 1 s unless another path started it meanwhile.
            finishStartupAttempt(false);
            enrichTriggerExecutor.schedule(() -> {
                if (!started && !starting) {
                    refreshFromPlatformState(appContext, timeSeconds);
                }
            }, IO_EXECUTOR_RETRY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private boolean startInternal(Context context, IoniaIdentityConfig config) {
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        IoniaSecurityStore securityStore = new IoniaSecurityStore(context);
        // Prefer the stored security package; a candidate that fails to extract is rejected
        // and the current slot is used instead.
        IoniaSecurityStore.Slot activeStageSlot = securityStore.selectForLoad();
        DirichletRuntime.IoniaSecurityPackage securityPackage = null;
        if (activeStageSlot != null) {
            securityPackage = runtime.extractIoniaSecurityPackage(
                    activeStageSlot.bytes, securityStore.rollbackFloor());
            // A bad candidate is rejected and the current slot is tried; a mismatch on a
            // non-candidate slot fails startup below.
            if ((securityPackage == null || securityPackage.version != activeStageSlot.version)
                    && activeStageSlot.candidate) {
                securityStore.rejectCandidate(activeStageSlot.version);
                activeStageSlot = securityStore.currentForLoad();
                securityPackage = activeStageSlot == null ? null
                        : runtime.extractIoniaSecurityPackage(activeStageSlot.bytes, securityStore.rollbackFloor());
            }
            if (activeStageSlot != null && (securityPackage == null
                    || securityPackage.version != activeStageSlot.version)) {
                return false;
            }
        }
        if (securityPackage != null) {
            // Initialize the runtime with the package's dex; if a candidate fails, fall back to
            // the current slot or to the built-in security host.
            if (!runtime.initRuntimeOnly(context, securityPackage.dex)) {
                if (activeStageSlot == null || !activeStageSlot.candidate) {
                    Log.w(TAG, "Ionia security host initialization failed");
                    return false;
                }
                securityStore.rejectCandidate(activeStageSlot.version);
                activeStageSlot = securityStore.currentForLoad();
                securityPackage = activeStageSlot == null ? null
                        : runtime.extractIoniaSecurityPackage(activeStageSlot.bytes, securityStore.rollbackFloor());
                if (securityPackage == null || securityPackage.version != activeStageSlot.version) {
                    // A non-zero rollback floor forbids falling back to the built-in host when no
                    // valid current slot remains.
                    if (securityStore.rollbackFloor() != 0L) {
                        return false;
                    }
                    if (!runtime.reinitializeSecurityHost(null)) {
                        Log.w(TAG, "Ionia security host initialization failed");
                        return false;
                    }
                    activeStageSlot = null;
                    securityPackage = null;
                } else if (!runtime.reinitializeSecurityHost(securityPackage.dex)) {
                    Log.w(TAG, "Ionia security host initialization failed");
                    return false;
                }
            }
        } else {
            // With no stored package, the bundled module is only allowed while no rollback floor
            // has been set.
            if (securityStore.rollbackFloor() > 0L) {
                Log.w(TAG, "Ionia rollback floor requires a verified local security artifact");
                return false;
            }
            runtime.initRuntimeOnly(context);
        }

        if (!runtime.isInitialized()) {
            Log.w(TAG, "Ionia security host initialization failed");
            return false;
        }

        if (!runtime.isSecurityHostInitialized()) {
            Log.w(TAG, "Ionia security native host initialization failed");
            return false;
        }

        LoadedSecurityModule loadedModule = loadModuleBlocking(
                runtime, config, securityStore, activeStageSlot, securityPackage);
        if (loadedModule == null) {
            return false;
        }
        WasmModule localModule = loadedModule.module;
        // Publish the config and bump the privacy generation before session init.
        activeConfig = config;
        installedAppsPrivacyGeneration.incrementAndGet();
        byte[] out = localModule.callSecurityExecSync(CMD_SESSION_INIT, config.toInitBytes());
        // Cleared so the first refreshActiveSignalMask after session init resends the mask to the
        // fresh session.
        appliedSignalMask = null;
        // A failed session init rejects the candidate version, if any, and leaves activeModule
        // unset, so nothing can use the module.
        if (out == null || out.length == 0) {
            long pendingVersion = loadedModule.pendingActivationVersion;
            if (pendingVersion > 0L) {
                securityStore.rejectCandidate(pendingVersion);
            }
            Log.w(TAG, "Ionia native session init failed");
            return false;
        }
        long pendingActivationVersion = loadedModule.pendingActivationVersion;
        if (pendingActivationVersion > 0L) {
            // The candidate is marked activated only after the session answered.
            securityStore.markActivated(pendingActivationVersion);
        }
        // Publish the module and replay playback windows queued before it was ready.
        publishActiveModuleAndReplayWindows(localModule);
        // The framework profile may have arrived before session init.
        String profile = AdnPlatformStateStore.get().frameworkProfile();
        applySignalProfile(profile);
        // A persisted EID is pushed into the module, which then lets resolveReady stay false and
        // skip the network resolve.
        String localEid = AdnDeviceManager.getInstance(context).getEid();
        if (!TextUtils.isEmpty(localEid)) {
            eid = localEid;
            localModule.callSecurityExecSync(CMD_SET_EID, localEid.getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private LoadedSecurityModule loadModuleBlocking(DirichletRuntime runtime, IoniaIdentityConfig config,
                                                    IoniaSecurityStore securityStore, IoniaSecurityStore.Slot slot,
                                                    DirichletRuntime.IoniaSecurityPackage securityPackage) {
        // A module already registered under the config's name is reused with version 0, so no slot
        // is activated or rejected for it.
        WasmModule existing = runtime.getModule(config.moduleName);
        if (existing != null) {
            return LoadedSecurityModule.of(existing, 0L);
        }
        if (slot != null && securityPackage != null) {
            WasmModule updated = loadModuleFromBytes(runtime, securityPackage.wasm, config.moduleName,
                    "ionia-update/" + slot.version);
            if (updated != null) {
                // Only a candidate slot carries its version forward for activation; a current slot
                // passes 0.
                return LoadedSecurityModule.of(updated, slot.candidate ? slot.version : 0L);
            }
            if (!slot.candidate) {
                return null;
            }
            // The candidate failed to load: fall back to the current slot, or to the bundled asset.
            securityStore.rejectCandidate(slot.version);
            IoniaSecurityStore.Slot currentSlot = securityStore.currentForLoad();
            if (currentSlot != null) {
                DirichletRuntime.IoniaSecurityPackage currentPackage = runtime.extractIoniaSecurityPackage(
                        currentSlot.bytes, securityStore.rollbackFloor());
                if (currentPackage != null && currentPackage.version == currentSlot.version
                        && runtime.reinitializeSecurityHost(currentPackage.dex)) {
                    return LoadedSecurityModule.of(loadModuleFromBytes(runtime, currentPackage.wasm,
                            config.moduleName, "ionia-current/" + currentSlot.version), 0L);
                }
                return null;
            }
            // No current slot: the bundled asset is loaded only when no rollback floor exists and
            // the default host reinitializes.
            if (securityStore.rollbackFloor() <= 0L && runtime.reinitializeSecurityHost(null)) {
                return LoadedSecurityModule.of(loadModuleFromAsset(runtime, config.assetPath, config.moduleName), 0L);
            }
            return null;
        }
        if (securityStore.rollbackFloor() > 0L) {
            return null;
        }
        return LoadedSecurityModule.of(loadModuleFromAsset(runtime, config.assetPath, config.moduleName), 0L);
    }

    /**
     * Bridges the callback load to a blocking call; both callbacks count the latch down, so
     * awaitModule returns as soon as either fires.
     */
    private WasmModule loadModuleFromAsset(DirichletRuntime runtime, String assetPath, String moduleName) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<WasmModule> moduleRef = new AtomicReference<>();
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        runtime.loadSecurityModuleFromAsset(assetPath, moduleName, new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                moduleRef.set(module);
                latch.countDown();
            }

            @Override
            public void onError(Exception error) {
                errorRef.set(error);
                latch.countDown();
            }
        });
        return awaitModule(latch, moduleRef, errorRef, assetPath);
    }

    private WasmModule loadModuleFromBytes(DirichletRuntime runtime, byte[] wasm, String moduleName, String source) {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<WasmModule> moduleRef = new AtomicReference<>();
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        runtime.loadSecurityModule(wasm, moduleName, source, new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                moduleRef.set(module);
                latch.countDown();
            }

            @Override
            public void onError(Exception error) {
                errorRef.set(error);
                latch.countDown();
            }
        });
        return awaitModule(latch, moduleRef, errorRef, source);
    }

    /**
     * Publishes the module and starts the playback windows queued before it was ready,
     * under the playback window lock.
     */
    private void publishActiveModuleAndReplayWindows(WasmModule module) {
        // Publishing under the window lock makes show events either queue before this point and
        // get replayed, or see the module directly.
        synchronized (playbackWindowLock) {
            activeModule = module;
            if (!allowsBehaviorCollection()) {
                revokePlaybackWindows();
                return;
            }
            // The replay guard checks only the mask at offset 4, not the leading u32 that the live
            // show path also checks.
            for (String adId : pendingPlaybackWindows) {
                try {
                    startPlaybackWindow((command, payload) -> module.callGuardedSecurityExecSync(command, payload,
                            () -> allowsBehaviorCollection()
                                    && ByteBuffer.wrap(payload)
                                    .order(ByteOrder.LITTLE_ENDIAN)
                                    .getLong(4) == behaviorCollectionMask()), adId);
                } catch (Throwable throwable) {
                    Log.w(TAG, "Ionia playback replay failed: " + throwable.getMessage());
                }
            }
            // Cleared after the loop, so an ad whose replay failed is dropped rather than retried.
            pendingPlaybackWindows.clear();
        }
    }

    /**
     * Example: a window granted 0xC0000 with a live mask of 0x40000 gives restricted 0x40000, so
     * the module gets a restrict command; a live mask sharing no bit with the window's mask stops
     * that window outright.
     */
    private void restrictPlaybackWindows(long liveBehaviorCollectionMask) {
        synchronized (playbackWindowLock) {
            if (liveBehaviorCollectionMask == 0L) {
                revokePlaybackWindows();
                return;
            }
            WasmModule module = activeModule();
            if (module == null) return;
            // Iterates over a copy because entries are removed or replaced during the loop.
            for (Map.Entry<String, Long> entry : new LinkedHashMap<>(activePlaybackWindows).entrySet()) {
                long restricted = entry.getValue() & liveBehaviorCollectionMask;
                if (restricted == entry.getValue()) {
                    continue;
                }
                try {
                    if (restricted == 0L) {
                        module.callSecurityExecSync(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(entry.getKey()));
                        activePlaybackWindows.remove(entry.getKey());
                        continue;
                    }
                    Codec.Writer payload = new Codec.Writer().writeU32(1).writeU64(restricted).writeStr(entry.getKey());
                    byte[] reply = module.callGuardedSecurityExecSync(CMD_RESTRICT_AD_PLAYBACK_WINDOW, payload.finish(),
                            () -> (restricted & ~behaviorCollectionMask()) == 0L);
                    if (reply == null || reply.length == 0) {
                        module.callSecurityExecSync(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(entry.getKey()));
                        activePlaybackWindows.remove(entry.getKey());
                    } else {
                        activePlaybackWindows.put(entry.getKey(), restricted);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Ionia live collection boundary enforcement failed: " + t.getMessage());
                }
            }
        }
    }

    private void revokePlaybackWindows() {
        synchronized (playbackWindowLock) {
            WasmModule module = activeModule();
            revokePlaybackWindows(module == null ? null : module::callSecurityExecSync);
        }
    }

    /**
     * Caller must hold playbackWindowLock. The granted mask is read back from byte offset 4 of the
     * sent payload, and intersecting with a stored mask keeps re-shows from widening it: stored
     * 0x40000 with a new 0xC0000 stays 0x40000.
     */
    private void startPlaybackWindow(ExecFn exec, String adId) {
        if (!allowsBehaviorCollection()) return;
        byte[] payload = new Codec.Writer().writeU32(1)
                .writeU64(behaviorCollectionMask()).writeStr(adId).finish();
        byte[] out = exec.exec(CMD_START_AD_PLAYBACK_WINDOW, payload);
        if (out == null || out.length == 0) return;
        long granted = ByteBuffer.wrap(payload)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getLong(4);
        Long current = activePlaybackWindows.get(adId);
        // Keep the intersection with any mask already stored for this window.
        activePlaybackWindows.put(adId, current == null ? granted : granted & current);
    }

    /**
     * The pending queue is cleared even without a module; a window is forgotten only when its stop
     * call did not throw, so failed ones stay listed for the next revoke.
     */
    private void revokePlaybackWindows(ExecFn exec) {
        pendingPlaybackWindows.clear();
        if (exec == null) return;
        for (String adId : new LinkedHashSet<>(activePlaybackWindows.keySet())) {
            try {
                exec.exec(CMD_STOP_AD_PLAYBACK_WINDOW, playbackWindowPayload(adId));
                activePlaybackWindows.remove(adId);
            } catch (Throwable throwable) {
                Log.w(TAG, "Ionia playback stop failed: " + throwable.getMessage());
            }
        }
    }

    /**
     * Also used by the resolve run with true. A pending config is applied first, then resolve and
     * cold start are re-checked, and one parked startup request is rescheduled, behavior ahead of
     * baseline.
     */
    private void finishStartupAttempt(boolean started) {
        IoniaIdentityConfig deferred;
        String deferredBaseline;
        String deferredBehavior;
        String deferredBehaviorAdId;
        synchronized (lock) {
            this.started = started;
            starting = false;
            deferred = pendingConfig;
            pendingConfig = null;
            deferredBaseline = deferredStartupBaselineCorrelationId;
            deferredBehavior = deferredStartupBehaviorCorrelationId;
            deferredBehaviorAdId = deferredStartupBehaviorAdId;
            deferredStartupBaselineCorrelationId = null;
            deferredStartupBehaviorCorrelationId = null;
            deferredStartupBehaviorAdId = null;
        }
        if (deferred != null) {
            applyPendingConfig(deferred);
        }
        scheduleResolve();
        scheduleColdStartEnrich();
        if (!TextUtils.isEmpty(deferredBehavior)) {
            scheduleGetAdsEnrich(deferredBehavior, deferredBehaviorAdId, true, 0L);
        } else if (!TextUtils.isEmpty(deferredBaseline)) {
            scheduleGetAdsEnrich(deferredBaseline, false);
        }
    }

    /**
     * The compareAndSet keeps one resolve queued. When the IO executor refuses, the flag is
     * cleared and the whole check runs again after 1 s.
     */
    private void scheduleResolve() {
        Context context = AppContextHolder.get();
        if (context == null || !resolveReady()
                || !resolveScheduled.compareAndSet(false, true)) return;
        if (!AsyncExecutor.tryExecuteIO(() -> runScheduledResolve(context))) {
            enrichTriggerExecutor.schedule(() -> {
                resolveScheduled.set(false);
                scheduleResolve();
            }, IO_EXECUTOR_RETRY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Claims starting under the lock so startup transitions and get-ads enrich defer until it
     * ends; resolveAttempted is set here, so the follow-up scheduleResolve in finally finds
     * nothing to do.
     */
    private void runScheduledResolve(Context context) {
        boolean ownedStartup = false;
        try {
            synchronized (lock) {
                if (!resolveReady()) return;
                starting = true;
                ownedStartup = true;
                resolveAttempted.set(true);
            }
            WasmModule module = activeModule();
            if (module == null) return;
            String resolved = doResolve(module, enrichConfig(context, activeConfig));
            // The resolved EID is pushed into the module and persisted before the volatile field
            // is set, so a reader seeing eid can assume the module has it.
            if (resolved != null && !resolved.isEmpty()) {
                module.callSecurityExecSync(CMD_SET_EID, resolved.getBytes(StandardCharsets.UTF_8));
                AdnDeviceManager.getInstance(context).saveEid(resolved);
                eid = resolved;
            }
        } catch (Throwable ignored) {
        } finally {
            if (ownedStartup) finishStartupAttempt(true);
            resolveScheduled.set(false);
            scheduleResolve();
        }
    }

    private boolean resolveReady() {
        IoniaIdentityConfig config = activeConfig;
        // Resolve runs only when no EID is known, after config, start and an ad request, and at
        // most once per process.
        return globalConfigReady && adRequestObserved && started && !starting && !remotelyDisabled
                && !resolveAttempted.get() && config != null && config.enabled
                && config.resolveEnabled && (eid == null || eid.isEmpty()) && activeModule() != null;
    }

    private void scheduleColdStartEnrich() {
        if (!coldStartReady()) return;
        if (coldStartEnrichScheduled.compareAndSet(false, true)) {
            dispatchColdStartEnrich();
        }
    }

    /**
     * Holds the single-flight flag like a get-ads enrich, retrying in 1 s while a surface is live
     * or another enrich runs. Without an app context the schedule is released with no retry.
     */
    private void runScheduledColdStartEnrich() {
        if (!coldStartReady()) {
            releaseColdStartSchedule();
            return;
        }
        if (AppContextHolder.get() == null) {
            coldStartEnrichScheduled.set(false);
            return;
        }
        if (hasLiveRenderedSurface()) {
            retryScheduledColdStartEnrich();
            return;
        }
        synchronized (getAdsLimitLock) {
            if (getAdsEnrichInFlight) {
                retryScheduledColdStartEnrich();
                return;
            }
            getAdsEnrichInFlight = true;
        }
        try {
            applySignalProfileSync(pendingSignalProfileBase64);
            attemptColdStartEnrich(AppContextHolder.get());
        } catch (Throwable t) {
            Log.w(TAG, "Ionia cold-start enrich failed: " + t.getMessage());
        } finally {
            // finishGetAdsEnrich with COLD_START touches no counter; it releases the flag,
            // reschedules a parked get-ads request and re-checks cold start, which then stops
            // because the attempt flag is set.
            coldStartEnrichScheduled.set(false);
            finishGetAdsEnrich(GetAdsEnrichLane.COLD_START, true);
        }
    }

    private void retryScheduledColdStartEnrich() {
        enrichTriggerExecutor.schedule(
                this::dispatchColdStartEnrich, ACTIVE_SURFACE_RETRY_MS, TimeUnit.MILLISECONDS);
    }

    private void releaseColdStartSchedule() {
        coldStartEnrichScheduled.set(false);
        scheduleColdStartEnrich();
    }

    private boolean coldStartReady() {
        return coldStartLoadAccepted && coldStartPrerequisitesReady();
    }

    // ==================== HTTP helper ====================

    public static OkHttpClient newHttpClient() {
        // No automatic retries or redirects; timeouts are 12 s to connect and 25 s to read or
        // write, so one attempt can take close to a minute.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(12L, TimeUnit.SECONDS)
                .readTimeout(25L, TimeUnit.SECONDS)
                .writeTimeout(25L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Executes the sealed request and returns the response body as a string, or an empty
     * string when the response is not successful.
     */
    private String sendRequest(OkHttpClient http, Request request, String label) throws IOException {
        // The call is published before the disabled check, so a disable racing with this line
        // either cancels the call through inFlightCall or is caught by the check; a cancelled call
        // makes execute throw.
        Call call = http.newCall(request);
        inFlightCall = call;
        if (remotelyDisabled) call.cancel();
        try (Response resp = call.execute()) {
            if (resp.isSuccessful()) {
                return readPlaintextResponse(resp.body());
            }
            Log.w(TAG, "Ionia " + label + " request failed: HTTP " + resp.code());
        } finally {
            // Cleared only if still ours, so a newer call published by another thread is left in
            // place.
            if (inFlightCall == call) inFlightCall = null;
        }
        return "";
    }

    /**
     * A declared length over the limit fails at once; an unknown length reports -1 and passes.
     * request(limit + 1) returning true means more than 16,777,216 bytes are available, so a body
     * of exactly 16 MiB is accepted and one byte more throws.
     */
    public static String readPlaintextResponse(ResponseBody body) throws IOException {
        if (body == null) {
            return "";
        }
        if (body.contentLength() > MAX_SECURITY_RESPONSE_BYTES) {
            throw new IOException("Ionia response exceeds size limit");
        }
        BufferedSource source = body.source();
        if (source.request(MAX_SECURITY_RESPONSE_BYTES + 1)) {
            throw new IOException("Ionia response exceeds size limit");
        }
        return new String(source.readByteArray(), StandardCharsets.UTF_8);
    }

    // ==================== Test hooks ====================

    public interface ExecFn {
        byte[] exec(int command, byte[] input);
    }

    public void setActiveConfigForTest(IoniaIdentityConfig config) {
        activeConfig = config;
        installedAppsPrivacyGeneration.incrementAndGet();
        appliedSignalMask = null;
    }

    public void resetPendingExtraDataForTest() {
        synchronized (signalProfileLock) {
            pendingExtraData = null;
            lastAppliedProfileBase64 = null;
            signalProfileAppliedCount = 0;
        }
    }

    public IoniaIdentityConfig activeConfigForTest() {
        return activeConfig;
    }

    public void setPendingExtraDataForTest(byte[] data) {
        synchronized (signalProfileLock) {
            pendingExtraData = data;
        }
    }

    /**
     * Resets the readiness flags and one-shot attempt flags along with the windows, so a later
     * test starts from pre-config state.
     */
    public void setActiveModuleForTest(WasmModule module) {
        adRequestObserved = false;
        coldStartLoadAccepted = false;
        globalConfigReady = false;
        coldStartEnrichAttempted.set(false);
        resolveAttempted.set(false);
        resolveScheduled.set(false);
        synchronized (playbackWindowLock) {
            activeModule = module;
            pendingPlaybackWindows.clear();
            activePlaybackWindows.clear();
        }
    }

    public static void confirmDeliveredWindowsForTest(ExecFn exec) {
        confirmDeliveredWindows(exec);
    }

    public int activePlaybackWindowCountForTest() {
        synchronized (playbackWindowLock) {
            return activePlaybackWindows.size();
        }
    }

    public Long appliedSignalMaskForTest() {
        return appliedSignalMask;
    }

    public static int pendingBehaviorWindowCountForTest(ExecFn exec) {
        return pendingBehaviorWindowCount(exec);
    }

    public static byte[] playbackWindowPayloadForTest(String adId) {
        return playbackWindowPayload(adId);
    }

    public static byte[] clickMarkerPayloadForTest(String adId, int clickKind) {
        return clickMarkerPayload(adId, clickKind);
    }

    public static boolean shouldSampleMotionActionForTest(int action) {
        return shouldSampleMotionAction(action);
    }

    public void startPlaybackWindowForTest(ExecFn exec, String adId) {
        synchronized (playbackWindowLock) {
            startPlaybackWindow(exec, adId);
        }
    }

    public void revokePlaybackWindowsForTest(ExecFn exec) {
        synchronized (playbackWindowLock) {
            revokePlaybackWindows(exec);
        }
    }

    public void awaitPlaybackForTest() throws InterruptedException, ExecutionException,
            TimeoutException {
        // An empty task on the single playback thread finishes only after every task submitted
        // earlier, up to 5 s.
        playbackExecutor.submit(() -> {}).get(5, TimeUnit.SECONDS);
    }

    public boolean tryReserveBaselineGetAdsEnrichForTest() {
        return tryReserveGetAdsEnrich(false, "baseline", "") != null;
    }

    public void refreshActiveSignalMaskForTest(ExecFn exec, long signalMask) {
        refreshActiveSignalMask(exec, signalMask);
    }

    public boolean tryReserveBehaviorGetAdsEnrichForTest(String correlationId) {
        return tryReserveGetAdsEnrich(true, correlationId, correlationId) != null;
    }

    public void finishBaselineGetAdsEnrichForTest(boolean delivered) {
        finishGetAdsEnrich(GetAdsEnrichLane.BASELINE, delivered);
    }

    public void finishBehaviorGetAdsEnrichForTest(boolean delivered) {
        finishGetAdsEnrich(GetAdsEnrichLane.BEHAVIOR, delivered);
    }

    public void resetGetAdsUploadCountForTest() {
        synchronized (getAdsLimitLock) {
            baselineGetAdsEnrichUploadedCount = 0;
            behaviorGetAdsEnrichUploadedCount = 0;
            getAdsEnrichInFlight = false;
            deferredBaselineCorrelationId = null;
            deferredBehaviorCorrelationId = null;
            deferredBehaviorAdId = null;
        }
    }

    /**
     * Reads the raw field, so an unloaded but still published module is used.
     */
    private void refreshActiveSignalMask(long signalMask) {
        WasmModule module = activeModule;
        if (module == null) {
            return;
        }
        refreshActiveSignalMask(module::callSecurityExecSync, signalMask);
    }

    /**
     * The runtime counts as active only after both global config and an ad request were seen.
     */
    private boolean refreshActiveSignalMask(ExecFn exec, long desiredMask) {
        return refreshActiveSignalMask(
                exec,
                desiredMask,
                globalConfigReady && adRequestObserved);
    }

    /**
     * Skips the module when the effective mask equals the acknowledged one; a throw or empty reply
     * leaves the cache unchanged so the next call retries.
     */
    private boolean refreshActiveSignalMask(
            ExecFn exec,
            long desiredMask,
            boolean runtimeActive
    ) {
        long effectiveMask = IoniaIdentityConfig.collectionMask(
                desiredMask,
                runtimeActive);
        Long applied = appliedSignalMask;
        if (applied != null && applied == effectiveMask) {
            return true;
        }
        byte[] payload;
        try {
            payload = exec.exec(CMD_SET_SIGNAL_MASK, signalMaskPayload(effectiveMask));
        } catch (Throwable t) {
            Log.w(TAG, "Ionia signal mask apply failed: " + t.getMessage());
            return false;
        }
        if (payload == null || payload.length == 0) {
            return false;
        }
        appliedSignalMask = effectiveMask;
        return true;
    }

    /**
     * Example: 0x40000 encodes as the eight little-endian bytes 00 00 04 00 00 00 00 00.
     */
    private static byte[] signalMaskPayload(long signalMask) {
        return ByteBuffer.allocate(Long.BYTES)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putLong(signalMask)
                .array();
    }

    /**
     * Plain UTF-8 of the ad id with no length prefix; null or empty ids give an empty payload.
     */
    private static byte[] playbackWindowPayload(String adId) {
        if (adId == null || adId.length() == 0) return new byte[0];
        return adId.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Ad id string first, then the click kind as u32, as encoded by the module codec.
     */
    private static byte[] clickMarkerPayload(String adId, int clickKind) {
        return new Codec.Writer().writeStr(adId)
                .writeU32(clickKind).finish();
    }

    /**
     * Needs a started manager, a non-zero behavior mask and the provider sensor window flag on an
     * enabled config.
     */
    public boolean isProviderSensorWindowEnabled() {
        if (!started || !allowsBehaviorCollection()) return false;
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.enabled && config.providerSensorWindowEnabled;
    }

    /**
     * Click markers additionally require the provider click marker flag on top of the sensor
     * window checks.
     */
    public boolean isProviderClickMarkerEnabled() {
        if (!isProviderSensorWindowEnabled()) return false;
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.providerClickMarkerEnabled;
    }

    /**
     * Touch observation needs the micro-timing motion bit as well as the sensor window and touch
     * flags.
     */
    public boolean isProviderTouchObservationEnabled() {
        if (!started || !allowsBehaviorCollection()) return false;
        IoniaIdentityConfig config = activeConfig;
        return config != null && config.enabled && allowsMotionCollection()
                && config.providerSensorWindowEnabled
                && config.providerTouchEnabled;
    }

    /**
     * Reads the ids of the last sensor and motion windows and passes them back unchanged to the
     * matching confirm command; an empty reply skips that confirm, and exceptions reach the
     * caller.
     */
    private static void confirmDeliveredWindows(ExecFn exec) {
        byte[] sensorWindows = exec.exec(CMD_LAST_SENSOR_WINDOW_IDS, new byte[0]);
        if (sensorWindows != null && sensorWindows.length > 0) {
            exec.exec(CMD_CONFIRM_SENSOR_WINDOWS, sensorWindows);
        }
        byte[] motionWindows = exec.exec(CMD_LAST_MOTION_WINDOW_IDS, new byte[0]);
        if (motionWindows != null && motionWindows.length > 0) {
            exec.exec(CMD_CONFIRM_AD_PLAYBACK_WINDOW, motionWindows);
        }
    }

    /**
     * The first reply byte is read unsigned; an empty reply or any failure gives UNKNOWN.
     */
    private SignalProfileStatus querySignalProfileStatusSync(WasmModule module) {
        try {
            byte[] out = module.callSecurityExecSync(CMD_LAST_SIGNAL_PROFILE_STATUS, new byte[0]);
            return out == null || out.length == 0
                    ? SignalProfileStatus.UNKNOWN : SignalProfileStatus.fromCode(out[0] & 0xFF);
        } catch (Throwable ignored) {
            return SignalProfileStatus.UNKNOWN;
        }
    }

    public enum SignalProfileStatus {
        OK(0), DECODE_ERROR(1), SCHEMA_MISMATCH(2), TTL_EXPIRED(3), AGE_CAP_EXCEEDED(4),
        TOO_MANY_PROBES(5), SIGNATURE_INVALID(6), OUTPUT_TOO_SMALL(7), REPLAY_CAP_EXCEEDED(8),
        PROBE_ISSUE(9), CLOCK_UNAVAILABLE(10), UNKNOWN(-1);

        final int code;

        SignalProfileStatus(int code) { this.code = code; }

        /**
         * Linear search over all values; a code with no match, such as 11, yields UNKNOWN.
         */
        public static SignalProfileStatus fromCode(int code) {
            for (SignalProfileStatus status : values()) if (status.code == code) return status;
            return UNKNOWN;
        }
    }

}
