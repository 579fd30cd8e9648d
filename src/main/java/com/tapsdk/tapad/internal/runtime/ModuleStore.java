package com.tapsdk.tapad.internal.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe name to module map.
 */
final class ModuleStore {
    private final Map<String, WasmModule> mModules = new HashMap<>();

    synchronized WasmModule get(String name) {
        return mModules.get(name);
    }

    synchronized void put(String name, WasmModule module) {
        mModules.put(name, module);
    }

    synchronized WasmModule remove(String name) {
        return mModules.remove(name);
    }

    synchronized void invalidateAllAndClear() {
        for (WasmModule module : mModules.values()) module.markUnloaded();
        mModules.clear();
    }
}
