/*
 * Registry for JavaScript-to-native handlers. Handlers are added, removed by action string, and
 * execute resolves a request into a response as a suspending call.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge;

import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest;
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse;

import kotlin.coroutines.Continuation;

public interface JSBManager {

    void registerHandler(JSHandler handler);

    /**
     * Removal takes only the action string, the value JSHandler exposes through getAction.
     */
    void unregisterHandler(String action);

    Object execute(JS2NativeRequest request, Continuation<? super JS2NativeResponse> continuation);
}
