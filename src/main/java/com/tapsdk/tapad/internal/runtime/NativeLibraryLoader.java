package com.tapsdk.tapad.internal.runtime;

/**
 * Loads the native runtime library once. Throws when the library is unavailable.
 */
public final class NativeLibraryLoader {
    private static volatile boolean sLoaded;

    private NativeLibraryLoader() {
    }

    public static synchronized void load() {
        if (sLoaded) return;
        System.loadLibrary("dirichlet");
        sLoaded = true;
    }
}
