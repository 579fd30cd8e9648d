package com.tapsdk.tapad.internal.runtime;

/** Tells the shared Core which Android effects this host can carry out for it. */
public final class MediationPlatformEffects {
    private static volatile boolean bound;

    private MediationPlatformEffects() {
    }

    public static void bind() {
        if (bound) {
            return;
        }
        bound = MediationRuntimeCoreBridge.call("bind_platform_effects", MediationRuntimeCoreBridge.json(
                "toast", true, "activity", true, "browser", true, "install", true)).isSuccess();
    }
}
