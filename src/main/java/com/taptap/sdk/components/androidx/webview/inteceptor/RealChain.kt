package com.taptap.sdk.components.androidx.webview.inteceptor

/** Runs the URL interceptors in order; past the last one the WebView loads the URL itself (false). */
class RealChain(
    private val interceptors: List<Interceptor<String, Boolean>>,
    private val index: Int = 0,
) : Interceptor.Chain<String, Boolean> {
    override fun process(input: String): Boolean =
        interceptors.getOrNull(index)?.intercept(input, RealChain(interceptors, index + 1)) ?: false
}
