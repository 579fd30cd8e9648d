package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

/**
 * Starts the runtime with its eager bundles for the products that run on the core.
 */
public final class WasmRuntimeController {
    private static final WasmRuntimeController INSTANCE = new WasmRuntimeController();

    private WasmRuntimeController() {
    }

    public static WasmRuntimeController getInstance() {
        return INSTANCE;
    }

    /**
     * Initializes the runtime (again installing what is missing); false when it cannot come up,
     * such as without the native library.
     */
    public boolean ensureRewardCoreInitialized(Context context) {
        if (context == null) return false;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        try {
            runtime.init(context);
        } catch (Throwable e) {
            return false;
        }
        return runtime.isInitialized();
    }
}
