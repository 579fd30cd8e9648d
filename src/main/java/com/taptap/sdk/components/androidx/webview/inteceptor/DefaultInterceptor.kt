package com.taptap.sdk.components.androidx.webview.inteceptor

import android.net.Uri

/** Lets the WebView load http(s) pages; any other scheme is consumed and not loaded. */
class DefaultInterceptor : Interceptor<String, Boolean> {
    override fun intercept(input: String, chain: Interceptor.Chain<String, Boolean>): Boolean =
        when (Uri.parse(input).scheme?.lowercase()) {
            "http", "https" -> chain.process(input)
            else -> true
        }
}
