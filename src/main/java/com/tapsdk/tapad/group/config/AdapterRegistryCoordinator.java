/*
 * Coordinates one request's adapter setup against a native registry session. replace indexes
 * bindings by network id and begins a session with their facts. consume then carries out each
 * command batch: it initializes adapters on the IO executor, publishes or revokes instances and
 * records skips, until a complete batch is resolved and reported through Completion. Run state is
 * changed from runnables posted to the runtime queue, and every step checks isCurrent, so bumping
 * the shared revision in replace or cancel makes in-flight work stale at once. Adapter callbacks
 * return through postResult, which settles each initialization once and feeds it to Session.apply,
 * while readyAdapters exposes a sorted snapshot of published network ids.
 */
package com.tapsdk.tapad.group.config;

import android.content.Context;
import android.os.SystemClock;

import com.tapsdk.tapad.group.AdNetworkType;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitConfigFactory;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.observability.MediationTelemetryHost;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.MediationRuntimeCoreBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Owns one request's imperative adapter side effects while the native registry
 * session owns state transitions. Run state is mutated on the Runtime Queue.
 */
final class AdapterRegistryCoordinator {
    /**
     * Narrow view of a native registry session. initialCommands is read once right after begin,
     * apply feeds one adapter outcome by its lifecycle token, close ends a run during replacement
     * or cancellation, and abort ends it after failClosed.
     */
    public interface Session {
        AdapterRegistryNativeBridge.CommandBatch initialCommands();

        AdapterRegistryNativeBridge.CommandBatch apply(
                int lifecycleToken,
                boolean success
        ) throws AdapterRegistryNativeBridge.RegistryException;

        AdapterRegistryNativeBridge.CommandBatch close()
                throws AdapterRegistryNativeBridge.RegistryException;

        void abort();
    }

    /**
     * Every external effect goes through this class: the native session, reflection, terminal
     * resolution, the IO executor, observation and the runtime queue. The three-argument
     * constructor accepts any instance, so these effects can be swapped without changing the
     * coordinator's logic.
     */
    public static class Operations {
        public Session begin(List<AdapterRegistryNativeBridge.Fact> facts)
                throws AdapterRegistryNativeBridge.RegistryException {
            // The anonymous Session below only delegates each call to this native session object.
            final AdapterRegistryNativeBridge.Session session =
                    AdapterRegistryNativeBridge.begin(facts);
            return new Session() {
                @Override
                public AdapterRegistryNativeBridge.CommandBatch initialCommands() {
                    return session.initialCommands;
                }

                @Override
                public AdapterRegistryNativeBridge.CommandBatch apply(
                        int lifecycleToken,
                        boolean success
                ) throws AdapterRegistryNativeBridge.RegistryException {
                    return session.apply(lifecycleToken, success);
                }

                @Override
                public AdapterRegistryNativeBridge.CommandBatch close()
                        throws AdapterRegistryNativeBridge.RegistryException {
                    return session.close();
                }

                @Override
                public void abort() {
                    session.abort();
                }
            };
        }

        /**
         * Loads the class by name and calls its no-argument constructor; reflective failures
         * propagate as checked exceptions, and a loaded class that is not an AdapterInitializer
         * raises IllegalStateException. initialize catches both as Throwable and reports them as a
         * failed result with code -1.
         */
        public AdapterInitializer createInitializer(String className)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException,
                NoSuchMethodException, InvocationTargetException {
            Class<?> initializerClass = Class.forName(className);
            Object instance = initializerClass.getDeclaredConstructor().newInstance();
            if (!(instance instanceof AdapterInitializer)) {
                throw new IllegalStateException(
                        className + " does not implement AdapterInitializer");
            }
            return (AdapterInitializer) instance;
        }

        /**
         * Turns the terminal batch's ready, failed and unavailable counts into a result object
         * through the runtime core. A non-success status becomes a RegistryException with that
         * status, which completeTerminal turns into failClosed.
         */
        public JSONObject resolveTerminal(AdapterRegistryNativeBridge.CommandBatch commandBatch)
                throws AdapterRegistryNativeBridge.RegistryException {
            MediationRuntimeCoreBridge.Result result = MediationRuntimeCoreBridge
                    .resolveAdapterRegistryTerminal(
                            commandBatch.readyCount,
                            commandBatch.failedCount,
                            commandBatch.unavailableCount
                    );
            if (!result.isSuccess()) {
                throw new AdapterRegistryNativeBridge.RegistryException(result.status);
            }
            return result.output;
        }

        /**
         * Returns false when the IO executor refuses the task; initialize then settles the adapter
         * as failed with INIT_EXECUTOR_REJECTED, so the session still receives an outcome for that
         * token.
         */
        public boolean executeIO(Runnable runnable) {
            return AsyncExecutor.tryExecuteIO(runnable);
        }

        public void observe(JSONObject observation) {
            MediationControlBridge.submitAdapterRegistryObservation(observation);
        }

        /**
         * Returns false when the runtime queue refuses the task; replace reports that as
         * RUNTIME_UNAVAILABLE, while cancel, updatePublisherSettings and postResult do not look at
         * the result.
         */
        public boolean post(Runnable runnable) {
            return DirichletRuntime.getInstance().runOnRuntimeQueue(runnable);
        }
    }

    /**
     * Receives the request epoch with either the terminal result from resolveTerminal or false
     * plus a negative status from replaceOnQueue, failClosed or a refused post.
     */
    public interface Completion {
        void onComplete(long requestId, boolean success, int errorCode, String errorMessage);
    }

    /**
     * Inputs for one network: fact goes to the native session, managerHolderClassName is loaded
     * reflectively, and adapterConfig is passed to initialize and refreshed by
     * updatePublisherSettings.
     */
    public static final class Binding {
        final AdNetworkType networkType;
        final AdapterInitConfig adapterConfig;
        final String managerHolderClassName;
        final AdapterRegistryNativeBridge.Fact fact;
        final boolean showAdnVersionMismatchToast;

        public Binding(
                AdNetworkType networkType,
                AdapterInitConfig adapterConfig,
                String managerHolderClassName,
                AdapterRegistryNativeBridge.Fact fact,
                boolean showAdnVersionMismatchToast
        ) {
            this.networkType = networkType;
            this.adapterConfig = adapterConfig;
            this.managerHolderClassName = managerHolderClassName;
            this.fact = fact;
            this.showAdnVersionMismatchToast = showAdnVersionMismatchToast;
        }
    }

    /**
     * State of one replace call, tied to the revision value it was created with. session is null
     * until begin succeeds and again after failClosed; terminalDelivered keeps completeTerminal
     * from reporting twice.
     */
    public static final class Run {
        final long requestEpoch;
        final long revision;
        final Map<Integer, Binding> bindings;
        /**
         * Initializers created by reflection, keyed by network id, recorded before the session
         * decides to publish them.
         */
        final Map<Integer, AdapterInitializer> instances =
                new LinkedHashMap<Integer, AdapterInitializer>();
        /**
         * Subset of instances the session has published with command 2; its keys form the
         * readyAdapters snapshot and updatePublisherSettings only updates these.
         */
        final Map<Integer, AdapterInitializer> published =
                new LinkedHashMap<Integer, AdapterInitializer>();
        Session session;
        boolean terminalDelivered;

        public Run(
                long requestEpoch,
                long revision,
                Map<Integer, Binding> bindings
        ) {
            this.requestEpoch = requestEpoch;
            this.revision = revision;
            this.bindings = bindings;
        }
    }

    public static final class ReadyAdapters {
        /**
         * Immutable snapshot of published network ids tagged with the request epoch; an epoch of
         * zero or less always counts as empty.
         */
        static final ReadyAdapters EMPTY = new ReadyAdapters(0, Collections.emptyList());

        /**
         * Example: current epoch 5 with [1, 3] and other epoch 5 with [2, 3] give epoch 5 with [1,
         * 2, 3]. If other has epoch 6 or is empty, current is returned unchanged. A null current
         * or one with epoch 0 yields other, or EMPTY when other is null.
         */
        public static ReadyAdapters merge(
                ReadyAdapters currentRegistry,
                ReadyAdapters otherRegistry
        ) {
            if (currentRegistry == null || currentRegistry.registryEpoch <= 0L) {
                return otherRegistry == null ? EMPTY : otherRegistry;
            }
            if (otherRegistry == null
                    || otherRegistry.isEmpty()
                    || currentRegistry.registryEpoch != otherRegistry.registryEpoch) {
                return currentRegistry;
            }
            if (currentRegistry.isEmpty()) {
                return otherRegistry;
            }
            // TreeSet both sorts the union and drops ids present in both lists.
            TreeSet<Integer> merged = new TreeSet<Integer>(currentRegistry.networkIds);
            merged.addAll(otherRegistry.networkIds);
            return new ReadyAdapters(
                    currentRegistry.registryEpoch,
                    Collections.unmodifiableList(new ArrayList<Integer>(merged))
            );
        }

        final long registryEpoch;
        final List<Integer> networkIds;

        private ReadyAdapters(long registryEpoch, List<Integer> networkIds) {
            this.registryEpoch = registryEpoch;
            this.networkIds = networkIds;
        }

        public boolean isEmpty() {
            return registryEpoch <= 0L || networkIds.isEmpty();
        }
    }

    private static final int INIT_EXECUTOR_REJECTED = -9505;
    private static final int RUNTIME_UNAVAILABLE = -9502;
    /**
     * Stage codes written as stage in each observation: start when initialization is queued,
     * result after apply passes the contract check, publish for command 2 and skip for command 4.
     */
    private static final int OBSERVATION_INITIALIZE_START = 1;
    private static final int OBSERVATION_INITIALIZE_RESULT = 2;
    private static final int OBSERVATION_PUBLISH = 3;
    private static final int OBSERVATION_SKIP = 4;

    private final Context context;
    /**
     * Incremented by replace and cancel on any thread; each Run keeps the value it was created
     * with, and isCurrent compares the two to discard stale queued or IO work.
     */
    private final AtomicLong revision = new AtomicLong();
    private final Operations operations;
    private final Completion completion;
    /**
     * Written only on the queue but read from IO threads through isCurrent and from callers
     * through readyAdapters, hence volatile.
     */
    private volatile Run current;
    private volatile ReadyAdapters readyAdapters = ReadyAdapters.EMPTY;

    public AdapterRegistryCoordinator(Context context, Completion completion) {
        this(context, completion, new Operations());
    }

    public AdapterRegistryCoordinator(Context context, Completion completion, Operations operations) {
        // Keeps the application context, which is passed to adapter initialization and the version
        // mismatch notifier.
        this.context = context.getApplicationContext();
        this.completion = completion;
        this.operations = operations;
    }

    /**
     * Returns EMPTY unless the current run still matches the revision, so after replace or cancel
     * bumps the counter, callers see EMPTY even before the queue closes the old run.
     */
    public ReadyAdapters readyAdapters() {
        Run snapshot = current;
        return snapshot == null || !isCurrent(snapshot)
                ? ReadyAdapters.EMPTY
                : readyAdapters;
    }

    public void replace(long requestEpoch, List<Binding> bindings) {
        // Incrementing first makes the running run stale immediately, so its IO tasks stop at
        // their next isCurrent check and any earlier queued replace or update is dropped.
        long expected = revision.incrementAndGet();
        readyAdapters = ReadyAdapters.EMPTY;
        // The list is copied on the caller's thread before posting; a null list becomes an empty
        // run with zero bindings.
        final List<Binding> copiedBindings = bindings == null
                ? new ArrayList<Binding>()
                : new ArrayList<Binding>(bindings);
        boolean scheduled = post(() -> replaceOnQueue(requestEpoch, expected, copiedBindings));
        // If the queue refuses the task, no run is created and the caller is told at once with
        // RUNTIME_UNAVAILABLE.
        if (!scheduled) {
            completion.onComplete(
                    requestEpoch,
                    false,
                    RUNTIME_UNAVAILABLE,
                    "\u5171\u4eab Rust AdapterRegistry \u4e0d\u53ef\u7528"
            );
        }
    }

    public void cancel() {
        long expected = revision.incrementAndGet();
        readyAdapters = ReadyAdapters.EMPTY;
        post(() -> {
            // Closes only if no later replace or cancel has bumped the counter again; a later
            // replace closes the run itself when its own task runs.
            if (revision.get() == expected) {
                closeCurrent();
            }
        });
    }

    public void updatePublisherSettings(
            JSONObject globalConfig,
            String tapClientId,
            String accountId
    ) {
        if (globalConfig == null) {
            return;
        }
        // The config is captured as text on the caller's thread and parsed again on the queue.
        final String rawConfig = globalConfig.toString();
        // Captures the revision now, so these settings only reach the run that is current at the
        // time of this call, not one started by a later replace.
        final long expected = revision.get();
        post(() -> updatePublisherSettingsOnQueue(expected, rawConfig, tapClientId, accountId));
    }

    private void replaceOnQueue(
            long requestEpoch,
            long expected,
            List<Binding> bindings
    ) {
        // A newer replace or cancel was called after this task was posted, so it is dropped
        // without reporting.
        if (revision.get() != expected) {
            return;
        }

        // The previous run's session is closed before bindings are checked, so a rejected list
        // still leaves no run active.
        closeCurrent();
        Map<Integer, Binding> indexedBindings = new LinkedHashMap<Integer, Binding>();
        for (Binding binding : bindings) {
            // Rejects null bindings, missing or negative network types and duplicates.
            if (binding == null
                    || binding.networkType == null
                    || binding.networkType.getValue() < 0
                    || indexedBindings.put(binding.networkType.getValue(), binding) != null) {
                // The first invalid binding fails the whole request with status -9501 and no run
                // is created. Example: two bindings whose network value is 7 make the second put
                // return the first, which triggers this path.
                completion.onComplete(
                        requestEpoch,
                        false,
                        -9501,
                        "\u5171\u4eab Rust AdapterRegistry \u4e0d\u53ef\u7528"
                );
                return;
            }
        }

        Run next = new Run(requestEpoch, expected, indexedBindings);
        current = next;
        begin(next);
    }

    private void begin(Run run) {
        if (!isCurrent(run)) {
            return;
        }

        List<AdapterRegistryNativeBridge.Fact> facts =
                new ArrayList<AdapterRegistryNativeBridge.Fact>(run.bindings.size());
        for (Binding binding : run.bindings.values()) {
            facts.add(binding.fact);
        }

        // run.session is assigned before the initial commands are consumed, because command
        // handling and postResult both need it.
        try {
            run.session = operations.begin(facts);
            consume(run, run.session.initialCommands());
        } catch (AdapterRegistryNativeBridge.RegistryException exception) {
            failClosed(run, exception.status);
        }
    }

    private void consume(
            Run run,
            AdapterRegistryNativeBridge.CommandBatch commandBatch
    ) {
        if (!isCurrent(run)) {
            return;
        }

        // Checks the batch against the run: with 3 bindings, ready 2 plus failed 1 gives 3, so the
        // batch must be terminal; ready 1 with terminal set, or any total above 3, fails the run
        // with -9504.
        int recognizedCount = commandBatch.readyCount
                + commandBatch.failedCount
                + commandBatch.unavailableCount;
        boolean complete = recognizedCount == run.bindings.size();
        if (recognizedCount > run.bindings.size()
                || commandBatch.terminal != complete) {
            failClosed(run, -9504);
            return;
        }

        // Commands are carried out in order, and a network id without a binding fails the whole
        // run, stopping the remaining commands.
        for (AdapterRegistryNativeBridge.Command command : commandBatch.commands) {
            Binding binding = run.bindings.get(command.networkId);
            if (binding == null) {
                failClosed(run, -9504);
                return;
            }

            switch (command.command) {
                // Command 1 starts initialization; a version advisory is emitted and notified
                // first, but it does not stop initialization.
                case 1:
                    if (command.hasPartnerVersionAdvisory()) {
                        SdkDiagnostics.emit(
                                SdkDiagnostics.Event.ADAPTER_VERSION_MISMATCH,
                                run.requestEpoch,
                                command.networkId,
                                0L,
                                0L,
                                0
                        );
                        AdnVersionMismatchNotifier.notify(
                                context,
                                binding.networkType,
                                binding.fact.pinnedPartnerVersion,
                                binding.fact.actualPartnerVersion,
                                binding.showAdnVersionMismatchToast
                        );
                    }
                    initialize(run, binding, command.lifecycleToken);
                    break;
                // Command 2 publishes the instance created earlier for this network; if reflection
                // has not recorded one, the run fails with -9504.
                case 2:
                    AdapterInitializer initializer = run.instances.get(command.networkId);
                    if (initializer == null) {
                        failClosed(run, -9504);
                        return;
                    }
                    run.published.put(command.networkId, initializer);
                    publishReadyNetworkIds(run);
                    observe(
                            run,
                            binding,
                            OBSERVATION_PUBLISH,
                            command.reason,
                            false,
                            0,
                            "",
                            0L
                    );
                    break;
                // Command 4 is only observed; nothing in the run changes.
                case 4:
                    observe(
                            run,
                            binding,
                            OBSERVATION_SKIP,
                            command.reason,
                            false,
                            0,
                            "",
                            0L
                    );
                    break;
                // Commands 3 and 5 drop the network from both maps and republish the snapshot
                // without it.
                case 3:
                case 5:
                    run.published.remove(command.networkId);
                    run.instances.remove(command.networkId);
                    publishReadyNetworkIds(run);
                    break;
                default:
                    failClosed(run, -9504);
                    return;
            }
        }

        // A later batch can also be complete, but the terminal result is reported only once per
        // run.
        if (complete && !run.terminalDelivered) {
            completeTerminal(run, commandBatch);
        }
    }

    private void completeTerminal(
            Run run,
            AdapterRegistryNativeBridge.CommandBatch commandBatch
    ) {
        // Missing keys in the result default to false, -1 and an empty message.
        JSONObject result;
        try {
            result = operations.resolveTerminal(commandBatch);
        } catch (AdapterRegistryNativeBridge.RegistryException exception) {
            failClosed(run, exception.status);
            return;
        }

        // Set only after resolution succeeds; if it throws, failClosed reports the failure
        // instead.
        run.terminalDelivered = true;
        completion.onComplete(
                run.requestEpoch,
                result.optBoolean("succeeded", false),
                result.optInt("code", -1),
                result.optString("message", "")
        );
    }

    private void initialize(Run run, Binding binding, int lifecycleToken) {
        // enqueuedAtMs measures queue wait and total time for diagnostics. settled is shared by
        // both callbacks, the catch block and the rejection path, so only the first outcome
        // reaches postResult.
        long enqueuedAtMs = SystemClock.elapsedRealtime();
        AtomicBoolean settled = new AtomicBoolean();
        SdkDiagnostics.emit(
                SdkDiagnostics.Event.ADAPTER_INIT_QUEUED,
                run.requestEpoch,
                binding.networkType.getValue(),
                0L,
                0L,
                0
        );
        observe(run, binding, OBSERVATION_INITIALIZE_START, 0, false, 0, "", 0L);
        // isCurrent is checked before the reflective creation and again after it, so a run made
        // stale meanwhile does no further work.
        boolean accepted = operations.executeIO(() -> {
            if (!isCurrent(run)) {
                return;
            }
            long startedAtMs = SystemClock.elapsedRealtime();
            SdkDiagnostics.emit(
                    SdkDiagnostics.Event.ADAPTER_INIT_START,
                    run.requestEpoch,
                    binding.networkType.getValue(),
                    startedAtMs - enqueuedAtMs,
                    0L,
                    0
            );

            try {
                final AdapterInitializer initializer =
                        operations.createInitializer(binding.managerHolderClassName);

                if (!isCurrent(run)) {
                    return;
                }
                // The instance is recorded through the queue because run maps are changed only
                // there, and the put is skipped if the run became stale in between.
                post(() -> {
                    if (isCurrent(run)) {
                        run.instances.put(binding.networkType.getValue(), initializer);
                    }
                });
                if (!isCurrent(run)) {
                    return;
                }

                // Both callbacks only emit diagnostics and hand off to postResult, which moves the
                // outcome onto the queue.
                initializer.initialize(
                        context,
                        binding.adapterConfig,
                        new AdapterInitCallback() {
                            @Override
                            public void onSuccess() {
                                SdkDiagnostics.emit(
                                        SdkDiagnostics.Event.ADAPTER_INIT_SUCCESS,
                                        run.requestEpoch,
                                        binding.networkType.getValue(),
                                        SystemClock.elapsedRealtime() - enqueuedAtMs,
                                        0L,
                                        0
                                );
                                // The reported duration starts at startedAtMs, excluding queue
                                // wait, while the diagnostics above measure from enqueuedAtMs.
                                postResult(
                                        run,
                                        binding,
                                        lifecycleToken,
                                        settled,
                                        true,
                                        0,
                                        "",
                                        SystemClock.elapsedRealtime() - startedAtMs
                                );
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                SdkDiagnostics.emit(
                                        SdkDiagnostics.Event.ADAPTER_INIT_FAILURE,
                                        run.requestEpoch,
                                        binding.networkType.getValue(),
                                        SystemClock.elapsedRealtime() - enqueuedAtMs,
                                        0L,
                                        code
                                );
                                postResult(
                                        run,
                                        binding,
                                        lifecycleToken,
                                        settled,
                                        false,
                                        code,
                                        message,
                                        SystemClock.elapsedRealtime() - startedAtMs
                                );
                            }
                        }
                );
            } catch (Throwable throwable) {
                reportReflectionFailure(binding, throwable);
                postResult(
                        run,
                        binding,
                        lifecycleToken,
                        settled,
                        false,
                        -1,
                        throwable.toString(),
                        SystemClock.elapsedRealtime() - startedAtMs
                );
            }
        });

        // A rejected task reports failure with zero duration, because it never started.
        if (!accepted) {
            postResult(
                    run,
                    binding,
                    lifecycleToken,
                    settled,
                    false,
                    INIT_EXECUTOR_REJECTED,
                    "adapter init executor is saturated",
                    0L
            );
        }
    }

    private void postResult(
            Run run,
            Binding binding,
            int lifecycleToken,
            AtomicBoolean settled,
            boolean success,
            int code,
            String message,
            long durationMs
    ) {
        // Ensures each initialization reaches the session once, whatever order or number of
        // outcomes arrive.
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        long resultPostedAtMs = SystemClock.elapsedRealtime();
        post(() -> {
            // For a stale or failed run, the result is recorded as late and never applied to a
            // session.
            if (!isCurrent(run) || run.session == null) {
                SdkDiagnostics.emit(
                        SdkDiagnostics.Event.ADAPTER_INIT_LATE_RESULT,
                        run.requestEpoch,
                        binding.networkType.getValue(),
                        SystemClock.elapsedRealtime() - resultPostedAtMs,
                        0L,
                        code
                );
                return;
            }
            SdkDiagnostics.emit(
                    SdkDiagnostics.Event.ADAPTER_INIT_APPLIED,
                    run.requestEpoch,
                    binding.networkType.getValue(),
                    SystemClock.elapsedRealtime() - resultPostedAtMs,
                    0L,
                    code
            );
            try {
                AdapterRegistryNativeBridge.CommandBatch commandBatch = run.session.apply(
                        lifecycleToken,
                        success
                );
                AdapterRegistryNativeBridge.Command command;
                // The contract allows exactly one command in reply to one outcome; any other count
                // fails the run with -9504.
                if (commandBatch.commands.size() != 1) {
                    failClosed(run, -9504);
                    return;
                }
                command = commandBatch.commands.get(0);
                // Success must publish with reason 0; failure must revoke with reason 10.
                boolean contractSatisfied =
                        command.networkId == binding.networkType.getValue()
                                && ((success
                                && command.command == 2
                                && command.reason == 0)
                                || (!success
                                && command.command == 3
                                && command.reason == 10));
                // A wrong network id, command or reason fails the run with -9504 rather than
                // trusting the batch.
                if (!contractSatisfied) {
                    failClosed(run, -9504);
                    return;
                }
                observe(
                        run,
                        binding,
                        OBSERVATION_INITIALIZE_RESULT,
                        command.reason,
                        success,
                        code,
                        message == null ? "" : message,
                        durationMs
                );
                // The batch then goes through consume like any other, which performs the publish
                // or revoke and may complete the terminal result.
                consume(run, commandBatch);
            } catch (AdapterRegistryNativeBridge.RegistryException exception) {
                failClosed(run, exception.status);
            }
        });
    }

    /**
     * Sends nothing for a stale run; negative durations are sent as 0, and a null message is sent
     * as an empty string.
     */
    private void observe(
            Run run,
            Binding binding,
            int stage,
            int reason,
            boolean success,
            int code,
            String message,
            long durationMs
    ) {
        if (!isCurrent(run) || binding == null) {
            return;
        }
        try {
            operations.observe(
                    new JSONObject()
                            .put("origin_id", run.requestEpoch)
                            .put("stage", stage)
                            .put("network_id", binding.networkType.getValue())
                            .put("reason", reason)
                            .put("succeeded", success)
                            .put("code", code)
                            .put("message", message == null ? "" : message)
                            .put("elapsed_ms", Math.max(0L, durationMs))
            );
        } catch (Throwable ignored) {
            // Observability must never interfere with adapter lifecycle handling.
        }
    }

    /**
     * Does nothing for a stale run, so a failure is reported for the current run only. It clears
     * current, aborts the session and empties both maps before reporting, so any queued work for
     * this run sees it as stale.
     */
    private void failClosed(Run run, int status) {
        if (!isCurrent(run)) {
            return;
        }
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (run.session != null) {
            run.session.abort();
            run.session = null;
        }
        run.published.clear();
        run.instances.clear();
        completion.onComplete(
                run.requestEpoch,
                false,
                status,
                "\u5171\u4eab Rust AdapterRegistry \u4e0d\u53ef\u7528"
        );
    }

    /**
     * Normal shutdown without any report to Completion. Instances named in the close commands are
     * removed first, then both maps are cleared even if close throws.
     */
    private void closeCurrent() {
        Run snapshot = current;
        current = null;
        readyAdapters = ReadyAdapters.EMPTY;
        if (snapshot == null) {
            return;
        }
        if (snapshot.session != null) {
            try {
                AdapterRegistryNativeBridge.CommandBatch close = snapshot.session.close();
                for (AdapterRegistryNativeBridge.Command command : close.commands) {
                    snapshot.instances.remove(command.networkId);
                }
            } catch (AdapterRegistryNativeBridge.RegistryException ignored) {
                // Best effort; the run's maps are cleared below regardless.
            }
        }
        snapshot.published.clear();
        snapshot.instances.clear();
    }

    /**
     * Rebuilds the snapshot from published keys in ascending order; example: published ids 9 then
     * 2 give [2, 9] tagged with the request epoch.
     */
    private void publishReadyNetworkIds(Run run) {
        if (!isCurrent(run)) {
            return;
        }
        ArrayList<Integer> networkIds = new ArrayList<Integer>(run.published.keySet());
        Collections.sort(networkIds);
        readyAdapters = new ReadyAdapters(
                run.requestEpoch,
                Collections.unmodifiableList(networkIds)
        );
    }

    private void updatePublisherSettingsOnQueue(
            long expected,
            String rawConfig,
            String tapClientId,
            String accountId
    ) {
        Run snapshot = current;
        // Skips the update unless the run that was current when updatePublisherSettings was called
        // is still current.
        if (snapshot == null || snapshot.revision != expected || !isCurrent(snapshot)) {
            return;
        }

        final JSONObject globalConfig;
        try {
            globalConfig = new JSONObject(rawConfig);
        } catch (Exception ignored) {
            return;
        }

        // Every binding's config is refreshed even if it is not published, so later
        // initializations see it. Only published initializers receive updateGlobalSettings, and an
        // exception for one binding does not stop the rest.
        for (Binding binding : snapshot.bindings.values()) {
            try {
                AdapterInitConfigFactory.refreshPublisherSettings(
                        binding.adapterConfig,
                        globalConfig
                );
                AdapterInitializer initializer = snapshot.published.get(
                        binding.networkType.getValue()
                );
                if (initializer != null) {
                    initializer.updateGlobalSettings(
                            binding.adapterConfig,
                            tapClientId,
                            accountId
                    );
                }
            } catch (Throwable throwable) {
                Objects.toString(binding.networkType);
                throwable.toString();
            }
        }
    }

    /**
     * Sends the network type, media id and the throwable's message to telemetry with fixed event
     * and error codes; String.valueOf sends a null message as the text null.
     */
    private static void reportReflectionFailure(Binding binding, Throwable throwable) {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("ad_network_type", binding.networkType.getValue());
        properties.put("ad_network_media_id", binding.adapterConfig.getMediaId());
        properties.put("error_code", 3001);
        properties.put("error_msg", String.valueOf(throwable.getMessage()));
        MediationTelemetryHost.report(63, properties);
    }

    /**
     * Both checks are needed: example, replace bumps the revision from 4 to 5, so a run created at
     * 4 is stale immediately even though current still points at it until the queue closes it.
     */
    private boolean isCurrent(Run run) {
        return current == run && revision.get() == run.revision;
    }

    private boolean post(Runnable runnable) {
        return operations.post(runnable);
    }
}
