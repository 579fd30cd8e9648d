package com.taptap.sdk.kit.internal.enginebridge;

/** The conduit back to the engine (its name and method are fixed by the engines' native side). */
public interface EngineBridgeCallback {
    void onResult(String result);
}
