package com.taptap.sdk.kit.internal.enginebridge;

/** The engine's native half: the Unreal plugin implements these in its own library. */
public final class EngineBridgeCallbackProxy {
    private EngineBridgeCallbackProxy() {
    }

    /** The engine's dynamic event properties, as a JSON object text. */
    public static native String nativeGetDynamicProperties();
}
