/*
 * Hands the runtime's core module to a callback. If the runtime already has the module, onLoaded
 * runs at once on the caller's thread. Otherwise the module is loaded from the bundle, and the
 * runtime's callback passes the module on to onLoaded or the cause on to onError.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.CoreModuleSelector;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Hands out the signed "core" module of the runtime, loading it from its bundle the first time. */
public final class WasmCoreModuleLoader {
    public interface Callback {
        void onLoaded(WasmModule module);

        void onError(Exception e);
    }

    private WasmCoreModuleLoader() {
    }

    public static void load(DirichletRuntime runtime, Callback callback) {
        WasmModule loaded = runtime.getModule(CoreModuleSelector.CORE_MODULE_NAME);
        if (loaded != null) {
            callback.onLoaded(loaded);
            return;
        }
        runtime.loadModuleFromBundle(CoreModuleSelector.CORE_MODULE_NAME, CoreModuleSelector.WASM_ENTRY,
                CoreModuleSelector.CORE_MODULE_NAME, new DirichletRuntime.ModuleLoadCallback() {
                    @Override
                    public void onSuccess(WasmModule module) {
                        callback.onLoaded(module);
                    }

                    @Override
                    public void onError(Exception cause) {
                        callback.onError(cause);
                    }
                });
    }
}
