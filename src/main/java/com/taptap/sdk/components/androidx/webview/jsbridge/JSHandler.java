/*
 * Handles one JavaScript-to-native action, which getAction names. handle suspends until it
 * produces a response for the request.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge;

import android.content.Context;

import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest;
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse;

import org.json.JSONException;

import kotlin.coroutines.Continuation;

public interface JSHandler {

    String getAction();

    Context getContext();

    /**
     * Returns the response or Kotlin's suspension marker, and may throw JSONException.
     */
    Object handle(
        JS2NativeRequest request,
        Continuation<? super JS2NativeResponse> continuation
    ) throws JSONException;
}
