package com.taptap.sdk.components.androidx.webview.jsbridge.data.request

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The JSON a page passes to TapSDKApi.notice: `{"handlerName": ..., "data": {...}}`. */
@Serializable
data class RawJSResponse(
    val handlerName: String,
    val data: JsonElement? = null,
)
