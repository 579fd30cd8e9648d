// Stand-in for the Unreal plugin's native half of EngineBridgeCallbackProxy: answers the game's
// dynamic event properties that UnrealEngine holds.
package com.taptap.stubs.engine;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EngineBridgeCallbackProxy.class)
public class ShadowEngineBridgeCallbackProxy {
    @Implementation
    public static String nativeGetDynamicProperties() {
        return new JSONObject(UnrealEngine.dynamicProperties).toString();
    }
}
