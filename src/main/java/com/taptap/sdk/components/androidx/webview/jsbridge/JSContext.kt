package com.taptap.sdk.components.androidx.webview.jsbridge

/** Where a handler sends script back to the page. */
interface JSContext {
    fun evaluateJavascript(script: String)
}
