/*
 * Wires up the mediation SDK's start-up and load path as a single shared instance. init starts a
 * new origin epoch, asks the control bridge for a projection and, when it allows deferred start,
 * registers only the direct network in the initial adapter registry. prepareLoad then uses the
 * ready adapters to plan a load and, each time, tries to start the third-party adapters in three
 * hops: the runtime queue, then the IO executor, then the runtime queue again. Each callback
 * compares its epoch with the current origin and registry epochs, so work from a superseded init
 * is dropped.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.platform.AndroidLifecycleHost;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationPlatformEffects;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsBridge;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.internal.utils.AndroidUserAgent;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;
import com.tapsdk.tapad.log.TapADLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two adapter registries, one for the direct network and one for deferred third-party
 * networks, plus the epoch state that decides which callbacks still count.
 */
public final class MediationCompositionRoot {
    /**
     * Projection key for the version-mismatch toast flag; buildBindings treats a missing key as
     * true.
     */
    private static final String SHOW_ADN_VERSION_MISMATCH_TOAST = "show_adn_version_mismatch_toast";

    /**
     * Registry for the direct binding; it is created lazily and reused across origins, and replace
     * or cancel switches its contents.
     */
    private volatile AdapterRegistryCoordinator adapterRegistryCoordinator;
    /**
     * Registry for deferred third-party bindings; its completions only emit diagnostics and never
     * reach the init listener.
     */
    private volatile AdapterRegistryCoordinator thirdPartyRegistryCoordinator;
    /**
     * Config of the live origin; it is set when the initial registry starts and cleared by a new
     * origin or a failure, and startDeferredAdapters stops if it is null.
     */
    private volatile DirichletAdConfig originConfig;
    /**
     * Consumed at most once by onAdapterRegistryComplete, then nulled so success or failure is
     * reported only once.
     */
    private volatile DirichletSdk.InitListener adapterRegistryInitListener;
    /**
     * Zero means no live registry; otherwise it equals the origin epoch whose bindings were handed
     * to the initial registry.
     */
    private volatile long adapterRegistryEpoch;
    /**
     * Incremented once per init; the first origin is 1, so 0 never matches isCurrentOrigin.
     */
    private final AtomicLong originEpoch = new AtomicLong();

    /**
     * Double-checked lazy creation: the volatile read avoids locking once the field is set, and
     * the re-read under the lock stops two threads building two coordinators.
     */
    private AdapterRegistryCoordinator ensureAdapterRegistry(final Context context) {
        AdapterRegistryCoordinator coordinator = adapterRegistryCoordinator;
        if (coordinator != null) {
            return coordinator;
        }
        synchronized (this) {
            coordinator = adapterRegistryCoordinator;
            if (coordinator == null) {
                coordinator = new AdapterRegistryCoordinator(
                        context,
                        this::onAdapterRegistryComplete
                );
                adapterRegistryCoordinator = coordinator;
            }
        }
        return coordinator;
    }

    /**
     * Same lazy pattern as ensureAdapterRegistry, but the completion handler ignores successes and
     * stale epochs and turns a current failure into a diagnostic event only.
     */
    private AdapterRegistryCoordinator ensureThirdPartyRegistry(final Context context) {
        AdapterRegistryCoordinator coordinator = thirdPartyRegistryCoordinator;
        if (coordinator != null) {
            return coordinator;
        }
        synchronized (this) {
            coordinator = thirdPartyRegistryCoordinator;
            if (coordinator == null) {
                coordinator = new AdapterRegistryCoordinator(
                        context,
                        (epoch, success, status, message) -> {
                            if (!isCurrentAdapterRegistry(epoch) || success) {
                                return;
                            }
                            deferredFailure(epoch, status);
                        }
                );
                thirdPartyRegistryCoordinator = coordinator;
            }
        }
        return coordinator;
    }

    /**
     * Resets the registry state of the current origin, cancels both registries
     * and reports the failure to the listener.
     */
    private synchronized void failInitialization(
            final long epoch,
            final DirichletSdk.InitListener listener,
            final int status,
            final String message
    ) {
        // A failure from an older init must not wipe the state of a newer one.
        if (!isCurrentOrigin(epoch)) {
            return;
        }
        // Clearing the epoch first makes isCurrentAdapterRegistry false, so completions from the
        // cancelled registries below are ignored.
        adapterRegistryEpoch = 0L;
        adapterRegistryInitListener = null;
        originConfig = null;
        final AdapterRegistryCoordinator initial = adapterRegistryCoordinator;
        if (initial != null) {
            initial.cancel();
        }
        final AdapterRegistryCoordinator deferred = thirdPartyRegistryCoordinator;
        if (deferred != null) {
            deferred.cancel();
        }
        // When the bridge gives no message, a fixed default text is reported instead.
        if (listener != null) {
            final String effectiveMessage = TextUtils.isEmpty(message)
                    ? "\u5171\u4eab Rust mediation control \u4e0d\u53ef\u7528"
                    : message;
            listener.onInitFail(
                    status,
                    effectiveMessage
            );
        }
    }

    /**
     * Synchronized with onAdapterRegistryComplete and failInitialization, so listener, epoch and
     * config change together.
     */
    private synchronized void initializeAdapterRegistry(
            final long epoch,
            final Context context,
            final DirichletAdConfig config,
            final List<AdapterRegistryCoordinator.Binding> bindings,
            final DirichletSdk.InitListener listener
    ) {
        if (!isCurrentOrigin(epoch)) {
            return;
        }
        originConfig = config;
        // Sorts a copy so the caller's list is untouched; ascending network value, e.g. bindings
        // with values 3 and 1 are replaced in order 1, 3.
        final List<AdapterRegistryCoordinator.Binding> orderedBindings = new ArrayList<>(bindings);
        Collections.sort(
                orderedBindings,
                new Comparator<AdapterRegistryCoordinator.Binding>() {
                    @Override
                    public int compare(
                            final AdapterRegistryCoordinator.Binding left,
                            final AdapterRegistryCoordinator.Binding right) {
                        return Integer.compare(left.networkType.getValue(), right.networkType.getValue());
                    }
                }
        );
        // Listener and epoch are set before replace, so any completion reported for this epoch
        // passes isCurrentAdapterRegistry and finds the listener.
        adapterRegistryInitListener = listener;
        adapterRegistryEpoch = epoch;
        ensureAdapterRegistry(context).replace(epoch, orderedBindings);
    }

    /**
     * Only called from the synchronized init, which serialises the epoch bump and the reset of
     * shared state.
     */
    private void initializeOrigin(
            final Context context,
            final DirichletAdConfig config,
            final DirichletSdk.InitListener listener
    ) {
        // A new epoch, e.g. 2, turns every pending callback carrying epoch 1 into a no-op.
        final long epoch = originEpoch.incrementAndGet();
        adapterRegistryEpoch = 0L;
        adapterRegistryInitListener = null;
        originConfig = null;
        // Cancels adapters from the previous origin before the new projection arrives; ensure
        // creates the registries if this is the first init.
        ensureAdapterRegistry(context).cancel();
        ensureThirdPartyRegistry(context).cancel();
        MediationControlBridge.initializeOrigin(context, epoch, config,
                new MediationControlBridge.Callback() {
            @Override
            public void onReady(final JSONObject projection) {
                if (!isCurrentOrigin(epoch)) {
                    return;
                }
                // A projection that does not allow deferred start is reported through onError, so
                // the listener gets onInitFail with -9606.
                if (!supportsDeferredInitialization(projection)) {
                    onError(
                            -9606,
                            "deferred initialization requires matching Core",
                            null
                    );
                    return;
                }
                MediationTelemetryHost.onOriginReady();
                AdnPlatformStateStore.get().init(context);
                AdnPlatformStateStore.get().update(projection.optJSONObject("platform_state"));
                // The global-config timestamp is passed in whole seconds since the epoch.
                IoniaIdentityManager.getInstance().onGlobalConfigReady(context, System.currentTimeMillis() / 1000L);
                final List<AdapterRegistryCoordinator.Binding> bindings;
                // A failed publisher-settings projection is thrown so that it and any JSON error
                // from buildBindings end in the same -9606 report.
                try {
                    final MediationRuntimeCoreBridge.Result publisherSettings =
                            MediationRuntimeCoreBridge.projectPublisherSettings(config.data);
                    if (!publisherSettings.isSuccess()) {
                        throw new IllegalStateException(
                                "shared Rust publisher settings projection unavailable");
                    }
                    // Passing null capabilities means only the direct binding can be built here;
                    // any entry in adapter_commands throws, which supportsDeferredInitialization
                    // has already ruled out.
                    bindings = buildBindings(projection, config, publisherSettings.output, null);
                } catch (Exception e) {
                    onError(
                            -9606,
                            "invalid adapter init command",
                            e
                    );
                    return;
                }
                initializeAdapterRegistry(epoch, context, config, bindings, listener);
            }

            @Override
            public void onError(
                    final int status,
                    final String message,
                    final Throwable error
            ) {
                failInitialization(epoch, listener, status, message);
            }
        });
    }

    /**
     * Requires a live registry and a live origin, e.g. registry epoch 2 with origin epoch 3 is
     * stale after a re-init even before the reset runs.
     */
    private boolean isCurrentAdapterRegistry(final long epoch) {
        return epoch > 0L && adapterRegistryEpoch == epoch
                && isCurrentOrigin(epoch);
    }

    /**
     * Completions from an older origin or registry are ignored.
     */
    private synchronized void onAdapterRegistryComplete(
            final long epoch,
            final boolean success,
            final int status,
            final String message
    ) {
        if (!isCurrentAdapterRegistry(epoch)) {
            return;
        }
        // The listener is taken and cleared before it is called, so a second completion for the
        // same epoch reports nothing.
        final DirichletSdk.InitListener listener = adapterRegistryInitListener;
        adapterRegistryInitListener = null;
        // A failed registry drops its epoch, so prepareLoad reports sdk_not_initialized and
        // deferred start stops; on success the epoch stays live.
        if (!success) {
            adapterRegistryEpoch = 0L;
        }
        if (listener != null) {
            if (success) {
                listener.onInitSuccess();
            } else {
                listener.onInitFail(status, message);
            }
        }
    }

    /**
     * Claims the deferred adapters on the runtime queue, detects their
     * capabilities on the IO executor and binds them back on the runtime queue.
     */
    private void startDeferredAdapters(final Context appContext, final long epoch) {
        // Prefers the application context so the deferred registry does not keep the caller's
        // context.
        final Context safeContext =
                appContext.getApplicationContext() == null
                        ? appContext
                        : appContext.getApplicationContext();
        final DirichletRuntime core = DirichletRuntime.getInstance();
        // First hop: claiming runs on the runtime queue; if the queue rejects the task, -9502 is
        // emitted at the end.
        if (!core.runOnRuntimeQueue(() -> {
            if (!isCurrentAdapterRegistry(epoch)) {
                return;
            }
            final DirichletAdConfig config = originConfig;
            if (config == null) {
                return;
            }
            // The core decides whether this call gets the deferred adapters; a failed call emits
            // its status.
            final MediationRuntimeCoreBridge.Result coreClaim =
                    MediationRuntimeCoreBridge.claimDeferredAdapters(epoch);
            if (!coreClaim.isSuccess()) {
                deferredFailure(epoch, coreClaim.status);
                return;
            }
            // An unclaimed result ends the work quietly, so repeated prepareLoad calls only
            // continue when the core grants a claim.
            if (!coreClaim.output.optBoolean("claimed", false)) {
                return;
            }
            // Second hop: capability detection runs on the IO executor; a rejected submit emits
            // -9505.
            if (!AsyncExecutor.tryExecuteIO(() -> {
                if (!isCurrentAdapterRegistry(epoch)) {
                    return;
                }
                final Map<AdNetworkType, AdNetworkCapabilityDetector.Capability> capabilities =
                        new EnumMap<>(AdNetworkType.class);
                try {
                    final JSONArray bindings = coreClaim.output.getJSONArray(
                            "adapter_commands");
                    // The epoch is checked again for each network, so a re-init during slow
                    // detection stops the loop early.
                    for (int index = 0; index < bindings.length(); index++) {
                        if (!isCurrentAdapterRegistry(epoch)) {
                            return;
                        }
                        final AdNetworkType networkType =
                                AdNetworkType.getAdNetworkForValue(
                                        bindings.getJSONObject(index).getInt("network_type"));
                        // The unknown and direct networks cannot be deferred; throwing sends the
                        // whole batch to the -9606 report below.
                        if (networkType == AdNetworkType.AD_UNKOWN
                                || networkType == AdNetworkType.AD_TAP) {
                            throw new IllegalArgumentException("invalid deferred network");
                        }
                        capabilities.put(networkType, AdNetworkCapabilityDetector.detect(networkType));
                    }
                } catch (Throwable ignored) {
                    deferredFailure(
                            epoch,
                            -9606
                    );
                    return;
                }
                // Third hop: the core is updated and bindings are built back on the runtime queue;
                // a rejected post emits -9502.
                if (!core.runOnRuntimeQueue(() -> {
                    if (!isCurrentAdapterRegistry(epoch)) {
                        return;
                    }
                    try {
                        final MediationRuntimeCoreBridge.Result facts =
                                MediationRuntimeCoreBridge.updateDeferredAdapterFacts(
                                        epoch,
                                        MediationControlBridge.collectAdapterCapabilityFacts(
                                                capabilities
                                        ),
                                        MediationControlBridge.collectDeferredSdkInfo(
                                                capabilities
                                        )
                                );
                        final MediationRuntimeCoreBridge.Result publisherSettings =
                                MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
                        // If both calls fail, the facts status is the one reported.
                        if (!facts.isSuccess() || !publisherSettings.isSuccess()) {
                            deferredFailure(
                                    epoch,
                                    !facts.isSuccess() ? facts.status : publisherSettings.status
                            );
                            return;
                        }
                        // The claim output is used as the projection, so a missing
                        // initialize_direct or adapter_commands key throws and ends in -9606
                        // below; every listed network must have a detected capability.
                        final List<AdapterRegistryCoordinator.Binding> bindings =
                                buildBindings(
                                        coreClaim.output,
                                        config,
                                        publisherSettings.output,
                                        capabilities
                                );
                        // The lock is the root itself, so the check and replace cannot interleave
                        // with init, failure or completion handling.
                        synchronized (this) {
                            if (!isCurrentAdapterRegistry(epoch)) {
                                return;
                            }
                            ensureThirdPartyRegistry(safeContext).replace(epoch, bindings);
                        }
                    } catch (Throwable ignored) {
                        deferredFailure(
                                epoch,
                                -9606
                        );
                    }
                })) {
                    deferredFailure(
                            epoch,
                            -9502
                    );
                }
            })) {
                deferredFailure(
                        epoch,
                        -9505
                );
            }
        })) {
            deferredFailure(epoch, -9502);
        }
    }

    /**
     * Reports a deferred start failure as a diagnostic event keyed by the epoch; the other numeric
     * fields are fixed at zero and no listener is called.
     */
    private static void deferredFailure(final long generation, final int status) {
        SdkDiagnostics.emit(
                SdkDiagnostics.Event.ADAPTER_INIT_FAILURE,
                generation,
                0,
                0L,
                0L,
                status
        );
    }

    /**
     * Builds the direct binding first when initialize_direct is true, then one binding per adapter
     * command; any unsupported entry aborts the whole list.
     */
    private List<AdapterRegistryCoordinator.Binding> buildBindings(
            final JSONObject projection,
            final DirichletAdConfig config,
            final JSONObject publisherSettings,
            final Map<AdNetworkType, AdNetworkCapabilityDetector.Capability>
                    deferredCapabilities
    ) throws JSONException {
        final List<AdapterRegistryCoordinator.Binding> bindings = new ArrayList<>();
        // Missing key defaults to showing the toast.
        final boolean showShowMismatchToast =
                projection.optBoolean(SHOW_ADN_VERSION_MISMATCH_TOAST, true);
        // The direct network's capability is detected on the spot, and its registry fact is built
        // with baseset false.
        if (projection.getBoolean("initialize_direct")) {
            final AdNetworkType network = AdNetworkType.AD_TAP;
            bindings.add(createBinding(
                    network,
                    AdapterInitConfigFactory.direct(config, publisherSettings),
                    false,
                    showShowMismatchToast,
                    AdNetworkCapabilityDetector.detect(network)
            ));
        }
        final JSONArray commands = projection.getJSONArray("adapter_commands");
        for (int index = 0; index < commands.length(); index++) {
            final JSONObject command = commands.getJSONObject(index);
            final AdNetworkType network =
                    AdNetworkType.getAdNetworkForValue(command.getInt("network_type"));
            // Rejects unknown and direct networks, and any network without a detected capability;
            // with null capabilities the first command always throws.
            if (network == AdNetworkType.AD_UNKOWN
                    || network == AdNetworkType.AD_TAP
                    || deferredCapabilities == null
                    || deferredCapabilities.get(network) == null) {
                throw new IllegalArgumentException("unsupported adapter network");
            }
            bindings.add(createBinding(
                    network,
                    AdapterInitConfigFactory.fromCoreProjection(
                            command,
                            config,
                            publisherSettings
                    ),
                    command.getBoolean("sdk_version_no_limited"),
                    showShowMismatchToast,
                    deferredCapabilities.get(network)
            ));
        }
        return bindings;
    }

    /**
     * Pairs the network's manager holder class name with its init config and a registry fact
     * derived from the capability.
     */
    private AdapterRegistryCoordinator.Binding createBinding(
            final AdNetworkType network,
            final AdapterInitConfig initConfig,
            final boolean baseset,
            final boolean showShowMismatchToast,
            final AdNetworkCapabilityDetector.Capability capability
    ) {
        final String holderClassName =
                AdNetworkCapabilityDetector.getManagerHolderClassName(network);
        return new AdapterRegistryCoordinator.Binding(
                network,
                initConfig,
                holderClassName,
                capability.toRegistryFact(baseset, "5.3.0.4"),
                showShowMismatchToast
        );
    }

    /**
     * True only for an exact shape, e.g. start version 1, initialize_direct true and an empty
     * adapter_commands array; a single command, a missing array or version 2 gives false.
     */
    public static boolean supportsDeferredInitialization(final JSONObject projection) {
        return projection != null
                && projection.optInt("deferred_adapter_start_version", 0) == 1
                && projection.optBoolean("initialize_direct", false)
                && projection.optJSONArray("adapter_commands") != null
                && projection.optJSONArray("adapter_commands").length() == 0;
    }

    /**
     * Synchronized so concurrent inits bump the epoch one at a time; each call re-runs the
     * platform set-up below before starting a new origin.
     */
    public synchronized void init(
            Context context,
            DirichletAdConfig config,
            DirichletSdk.InitListener listener
    ) {
        // Debug logging is only switched on here, never off.
        if (config.mIsDebug) {
            TapADLogger.setIsDebug(true);
        }

        SafeSP.initialize(context);
        DirichletRuntime.getInstance().init(context);
        AdapterInitConfigFactory.bindPrivacyController(config.mCustomController);
        AndroidUserAgent.initialize(context);
        MediationTelemetryHost.initialize(context, config.mMediaId);
        AndroidLifecycleHost.getInstance().init(context);
        MediationPlatformEffects.bind();
        // Runs last, after storage, runtime, privacy controller, user agent, telemetry, lifecycle
        // and platform effects are set up.
        initializeOrigin(context, config, listener);
    }

    public void prepareLoad(
            final Context context,
            final DirichletAdRequest request,
            final AdType adType,
            final MediationControlBridge.Callback callback
    ) {
        // Without a callback there is nobody to report to, so invalid input is dropped silently.
        if (callback == null) {
            return;
        }
        // A spaceId of zero or less counts as invalid input and is reported with -9661.
        if (context == null || request == null || request.spaceId <= 0L || adType == null) {
            callback.onError(-9661,
                    "invalid_input",
                    null);
            return;
        }
        // Reads the volatile field once so the check and the snapshot refer to the same
        // coordinator.
        final AdapterRegistryCoordinator initial = adapterRegistryCoordinator;
        final AdapterRegistryCoordinator.ReadyAdapters adapterSnapshot =
                initial == null
                        ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY
                        : initial.readyAdapters();
        // Loads need a non-empty, current initial registry; a stale or failed one gets -1
        // sdk_not_initialized.
        if (adapterSnapshot.isEmpty()
                || !isCurrentAdapterRegistry(adapterSnapshot.registryEpoch)) {
            callback.onError(-1, "sdk_not_initialized", null);
            return;
        }
        final AdapterRegistryCoordinator thirdParty = thirdPartyRegistryCoordinator;
        // Third-party adapters are optional; until they are ready the merge with an empty snapshot
        // leaves only the initial ones.
        final AdapterRegistryCoordinator.ReadyAdapters registrySnapshot =
                AdapterRegistryCoordinator.ReadyAdapters.merge(
                        adapterSnapshot,
                        thirdParty == null
                                ? AdapterRegistryCoordinator.ReadyAdapters.EMPTY
                                : thirdParty.readyAdapters()
                );
        // Every load attempts deferred start with the merged snapshot's epoch; stale or unclaimed
        // attempts stop inside.
        startDeferredAdapters(context, registrySnapshot.registryEpoch);
        IoniaIdentityManager.getInstance().onAdLoadRequested();
        // The plan is requested for exactly the network ids in the merged snapshot.
        MediationControlBridge.prepareLoad(
                context,
                request,
                adType,
                registrySnapshot.registryEpoch,
                registrySnapshot.networkIds,
                new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject plan) {
                        // Identity enrichment is keyed by the plan's request_id before the caller
                        // sees the plan.
                        IoniaIdentityManager.getInstance().enrichAfterGetAds(plan.optString("request_id"));
                        callback.onReady(plan);
                    }

                    @Override
                    public void onError(int status, String message, Throwable error) {
                        callback.onError(status, message, error);
                    }
                }
        );
    }

    /**
     * Only settings the bridge accepts are passed on to the live registries.
     */
    public void putMediaGlobalSettings(final String key, final String value) {
        if (!PublisherSettingsBridge.put(key, value)) {
            return;
        }
        final DirichletRuntime core = DirichletRuntime.getInstance();
        final Runnable publish = () -> {
            final MediationRuntimeCoreBridge.Result projection =
                    MediationRuntimeCoreBridge.projectCurrentPublisherSettings();
            if (!projection.isSuccess()) {
                return;
            }
            final AdapterRegistryCoordinator initial = adapterRegistryCoordinator;
            if (initial != null) {
                initial.updatePublisherSettings(
                        projection.output,
                        key,
                        value
                );
            }
            final AdapterRegistryCoordinator deferred = thirdPartyRegistryCoordinator;
            if (deferred != null) {
                deferred.updatePublisherSettings(projection.output, key, value);
            }
        };
        // Already on the runtime queue, the update runs inline so it is not queued behind the
        // current task.
        if (core.isOnRuntimeQueue()) {
            publish.run();
            return;
        }
        core.runOnRuntimeQueue(publish);
    }

    /**
     * Private so the Holder's instance is the only one.
     */
    private MediationCompositionRoot() {
    }

    /**
     * The Holder class is loaded on first call, which creates the instance lazily and
     * thread-safely under the JVM's class-initialisation rules.
     */
    public static MediationCompositionRoot getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Epoch 0 is never current, because the counter's first value is 1.
     */
    private boolean isCurrentOrigin(final long epoch) {
        return epoch > 0L && originEpoch.get() == epoch;
    }

    public static final class Holder {
        private static final MediationCompositionRoot INSTANCE =
                new MediationCompositionRoot();

        private Holder() {
        }
    }
}
