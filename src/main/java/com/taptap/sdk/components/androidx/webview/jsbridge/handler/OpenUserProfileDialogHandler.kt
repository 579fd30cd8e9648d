/*
 * Takes open_id from the request's JSON data, hands it to the callback and returns
 * JS2NativeResponse(true).
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context

import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class OpenUserProfileDialogHandler(
    private val action: String,
    private val context: Context,
    private val callback: (String) -> Unit
) : JSHandler {
    override fun getAction() = action
    override fun getContext() = context
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val json = Json.decodeFromString<JsonObject>(request.data)
        // A missing open_id yields an empty string, so the callback always receives a String. A
        // JSON null value yields the text null.
        val openId = json["open_id"]?.jsonPrimitive?.content.orEmpty()
        // The callback runs in whatever coroutine context handle was called in, with no switch to
        // the main thread.
        callback(openId)

        return JS2NativeResponse(true)
    }
}
