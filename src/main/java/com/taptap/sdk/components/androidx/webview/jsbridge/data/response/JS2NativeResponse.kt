package com.taptap.sdk.components.androidx.webview.jsbridge.data.response

/** A handler's answer; only [data] reaches the page, as the return value of notice. */
data class JS2NativeResponse(
    val success: Boolean,
    val data: String? = null,
)
