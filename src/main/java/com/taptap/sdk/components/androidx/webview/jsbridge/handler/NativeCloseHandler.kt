/*
 * Reads a status flag from the request's JSON data, passes it to the callback on the main thread,
 * and returns JS2NativeResponse(false).
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context

import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class NativeCloseHandler(
    private val action: String,
    private val context: Context,
    private val callback: (Boolean) -> Unit
) : JSHandler {
    override fun getAction() = action
    override fun getContext() = context
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        val data = Json.decodeFromString<JsonObject>(request.data)
        // A missing status key gives true. Any present value is read as text and parsed with
        // toBoolean, so only "true" in any letter case gives true. Values such as 1 or a JSON null
        // give false.
        val needShow = data["status"]?.jsonPrimitive?.content?.toBoolean() ?: true

        // withContext suspends handle until the callback has finished on Dispatchers.Main.
        withContext(Dispatchers.Main) {
            callback(needShow)
        }
        return JS2NativeResponse(false)
    }
}
