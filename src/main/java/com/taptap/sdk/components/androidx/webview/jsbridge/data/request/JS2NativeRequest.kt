package com.taptap.sdk.components.androidx.webview.jsbridge.data.request

import com.taptap.sdk.components.androidx.webview.jsbridge.JSContext

/** One page call: the handler [action], its JSON [data], and the page to answer through. */
data class JS2NativeRequest(
    val webContext: JSContext,
    val action: String,
    val data: String,
)
