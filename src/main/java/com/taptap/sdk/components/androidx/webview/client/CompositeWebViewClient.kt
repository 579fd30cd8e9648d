/*
 * Fans WebViewClient callbacks out to an ordered list of clients while letting TapWebClock act
 * first. Page start and finish reinstall TapWebClock before the clients are told, and errors are
 * forwarded as they come. For request interception TapWebClock may answer outright; otherwise the
 * first client that returns a response wins. On the request-based path that response, or its
 * absence, may still be replaced by an injected or rewritten main document before the platform
 * default is used.
 */
package com.taptap.sdk.components.androidx.webview.client

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.kit.internal.time.TapWebClock

public class CompositeWebViewClient : WebViewClient() {

    private val clients = mutableListOf<WebViewClient>()

    public fun add(client: WebViewClient): CompositeWebViewClient {
        clients.add(client)
        return this
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        TapWebClock.install(view)
        clients.forEach { it.onPageFinished(view, url) }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        TapWebClock.install(view)
        clients.forEach { it.onPageStarted(view, url, favicon) }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        clients.forEach { it.onReceivedError(view, errorCode, description, failingUrl) }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        clients.forEach { it.onReceivedSslError(view, handler, error) }
        // The platform default cancels the load, so the page does not stay pending.
        super.onReceivedSslError(view, handler, error)
    }

    /** The first client that takes the URL (e.g. through its interceptor chain) keeps the WebView from loading it. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        clients.any { it.shouldOverrideUrlLoading(view, request) }

    /**
     * The older String-based callback uses the same rule: the first client that returns true stops
     * the load.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        clients.any { it.shouldOverrideUrlLoading(view, url) }

    public fun remove(client: WebViewClient) {
        clients.remove(client)
    }

    public fun clear() {
        clients.clear()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        url: String?
    ): WebResourceResponse? {
        // TapWebClock takes precedence, and clients are asked only when it returns null; the
        // sequence is lazy, so clients after the first non-null response are never called.
        TapWebClock.intercept(view, url)?.let { return it }
        return clients.asSequence()
            .mapNotNull { it.shouldInterceptRequest(view, url) }
            .firstOrNull() ?: super.shouldInterceptRequest(view, url)
    }

    /**
     * Like the older error callback, this only forwards to the clients and does not call super.
     */
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        clients.forEach { it.onReceivedError(view, request, error) }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        TapWebClock.intercept(view, request)?.let { return it }
        val upstream = clients.asSequence()
            .mapNotNull { it.shouldInterceptRequest(view, request) }
            .firstOrNull()
        // Runs even when no client answered, so upstream may be null here.
        val injected = TapWebClock.injectIntoResponse(request, upstream)
        if (injected != null) {
            return injected
        }
        // Reached only when neither the clock, a client response nor injection produced a result.
        TapWebClock.rewriteMainDocument(request)?.let { return it }
        return super.shouldInterceptRequest(view, request)
    }
}
