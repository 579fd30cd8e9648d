/*
 * Runs script in the given WebView and ignores the result; the WebView needs calls on its UI
 * thread.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge

import android.webkit.WebView

class DefaultWebViewContext(private val webView: WebView) : JSContext {
    override fun evaluateJavascript(script: String) {
        webView.evaluateJavascript(script, null)
    }
}
