package com.tapsdk.tapad.internal.runtime;

import java.lang.ref.WeakReference;

/**
 * Represents a single ad container managed by the WASM runtime.
 *
 * Instances are registered through
 * {@link DirichletRuntime#retainInstance(WasmAdInstance)} and removed through
 * {@link DirichletRuntime#releaseInstance(int)}.
 */
public final class WasmAdInstance {
    private static final String TAG = "WasmAdInstance";

    /** Returned instance_id from the engine. */
    private final int mInstanceId;

    /** WASM module that created this instance. */
    private final WasmModule mModule;

    /** Callback provided by the consumer. */
    private final DirichletRuntime.NativeCallback mCallback;

    /** Set when dispose() was already executed. */
    private boolean mDisposed;

    private WasmAdInstance(
            int instanceId,
            WasmModule module,
            DirichletRuntime.NativeCallback callback) {
        mInstanceId = instanceId;
        mModule = module;
        mCallback = callback;
    }

    /**
     * Every failure returns an empty reference, never null and never an exception. Callers must
     * check get().
     */
    public static WeakReference<WasmAdInstance> create(
            WasmModule module,
            DirichletRuntime.NativeCallback callback) {
        if (module == null || callback == null) {
            return new WeakReference<>(null);
        }

        int instanceHandle;
        try {
            instanceHandle = module.callIntSync("ad_create_instance");
        } catch (Throwable e) {
            return new WeakReference<>(null);
        }
        // Engine handles of zero or below count as a failed creation; no instance is registered.
        if (instanceHandle <= 0) {
            return new WeakReference<>(null);
        }

        WasmAdInstance instance = new WasmAdInstance(instanceHandle, module, callback);
        DirichletRuntime.getInstance().retainInstance(instance);
        return new WeakReference<>(instance);
    }

    /**
     * Destroy the engine-side instance and detach it from the runtime.
     * Safe to call multiple times.
     */
    public synchronized void dispose() {
        if (mDisposed) {
            return;
        }
        // Set before the engine call, so repeated or re-entrant calls return early even if
        // destroying throws.
        mDisposed = true;

        try {
            mModule.callVoid("ad_destroy_instance", mInstanceId);
        } catch (Throwable ignored) {
            // Failures while destroying the engine-side instance are ignored.
        }

        // Runs whether or not the engine-side destroy succeeded, so the runtime registration is
        // always dropped.
        DirichletRuntime.getInstance().releaseInstance(mInstanceId);
    }

    public synchronized boolean isDisposed() {
        return mDisposed;
    }

    public DirichletRuntime.NativeCallback callback() {
        return mCallback;
    }

    public int instanceId() {
        return mInstanceId;
    }

    public WasmModule module() {
        return mModule;
    }
}
