/*
 * Holds the state of one core-rendered surface: fixed identity and launch data given at creation,
 * plus four volatile fields that the registry in the same package writes after creation and others
 * read. The registry sets the renderer and the handler as they attach and detach. It also sets
 * rendered once the surface's show callback is dispatched.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.BaseAdActivity;

/**
 * One surface the core renders into: its instance, module, ad, entry export and screen config,
 * the renderer attached to it and the handler (Activity or inline host) that shows it.
 */
public final class SurfaceSession {
    private final int mSurfaceId;
    private final int mInstanceId;
    private final WasmModule mModule;
    private final Object mAdImpl;
    private final String mWasmFunction;
    private final BaseAdActivity.AdActivityConfig mConfig;
    private final AdCallbackListener mListener;
    /**
     * Volatile so that a write on one thread is seen by reads on another, because the registry's
     * lock guards only its map and not these fields.
     */
    volatile ViewRenderer renderer;
    volatile CallbackHandler handler;
    volatile byte[] fallbackDisplaySpec;
    volatile boolean rendered;

    SurfaceSession(int surfaceId, int instanceId, WasmModule module, Object adImpl, String wasmFunction,
                   BaseAdActivity.AdActivityConfig config, AdCallbackListener listener) {
        mSurfaceId = surfaceId;
        mInstanceId = instanceId;
        mModule = module;
        mAdImpl = adImpl;
        mWasmFunction = wasmFunction;
        mConfig = config;
        mListener = listener;
    }

    public int surfaceId() {
        return mSurfaceId;
    }

    public int instanceId() {
        return mInstanceId;
    }

    public WasmModule module() {
        return mModule;
    }

    public Object adImpl() {
        return mAdImpl;
    }

    public String wasmFunction() {
        return mWasmFunction;
    }

    public BaseAdActivity.AdActivityConfig config() {
        return mConfig;
    }

    public AdCallbackListener callbackListener() {
        return mListener;
    }

    public ViewRenderer renderer() {
        return renderer;
    }

    /**
     * Returns a clone, so a caller that changes the array leaves the stored spec intact; null when
     * no spec was set.
     */
    public byte[] fallbackDisplaySpecCopy() {
        byte[] spec = fallbackDisplaySpec;
        return spec == null ? null : spec.clone();
    }

    public interface CallbackHandler {
        void onSurfaceCallback(String name, String json);

        void finishSurface();

        boolean isSurfaceGone();
    }
}
