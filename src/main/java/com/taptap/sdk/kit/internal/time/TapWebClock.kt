/*
 * Gives web pages the same server-adjusted time as TapTime by replacing Date.now in page
 * JavaScript. The script reaches a page in one of four ways: by evaluateJavascript, by being
 * served for any URL whose path is CLOCK_PATH, by insertion after the head tag of an HTML
 * response, or by fetching a main-frame document directly and inserting it there. Each script
 * carries the offset from the moment it is built, so it is rebuilt for every use.
 */
package com.taptap.sdk.kit.internal.time

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.taptap.sdk.kit.internal.TapLogger
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL

/** Puts the server-synchronised clock of [TapTime] into web pages, so page scripts read the same time. */
object TapWebClock {
    const val CLOCK_PATH = "/__tapsdk_clock.js"
    private const val TAG = "TapWebClock"

    @JvmStatic
    fun script(): String =
        "(function(){var o=${TapTime.currentTimeInMillis - System.currentTimeMillis()};" +
            "if(!window.__tapClock){var n=Date.now;window.__tapClock={now:function(){return n()+window.__tapClock.offset}};" +
            "Date.now=function(){return window.__tapClock.now()};}window.__tapClock.offset=o;})();"

    @JvmStatic
    fun install(view: WebView?) {
        view?.evaluateJavascript(script(), null)
    }

    /**
     * Only the path is compared, so the clock script is served on any host.
     */
    private fun isClock(url: String?) = url != null && android.net.Uri.parse(url).path == CLOCK_PATH

    private fun clockResponse() =
        WebResourceResponse("application/javascript", "utf-8", ByteArrayInputStream(script().toByteArray()))

    @JvmStatic
    fun intercept(view: WebView?, url: String?): WebResourceResponse? = if (isClock(url)) clockResponse() else null

    @JvmStatic
    fun intercept(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
        intercept(view, request?.url?.toString())

    @JvmStatic
    fun injectIntoResponse(request: WebResourceRequest?, upstream: WebResourceResponse?): WebResourceResponse? {
        if (upstream == null || upstream.mimeType?.contains("html") != true) return null
        val charset = upstream.encoding ?: "utf-8"
        val html = upstream.data?.use { it.readBytes().toString(charset(charset)) } ?: return null
        return WebResourceResponse(upstream.mimeType, charset, ByteArrayInputStream(inject(html).toByteArray(charset(charset))))
    }

    @JvmStatic
    fun inject(html: String): String {
        val tag = "<script>${script()}</script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        // For "<html><head lang=x><title>" the script lands right after "<head lang=x>", ahead of
        // the page's own head content; with no head tag it is prepended.
        return if (head != null) html.replaceRange(head.range.last + 1, head.range.last + 1, tag) else tag + html
    }

    /** Fetches a main-frame HTML document itself so the clock runs before the page's scripts. */
    @JvmStatic
    fun rewriteMainDocument(request: WebResourceRequest?): WebResourceResponse? {
        if (request == null || !request.isForMainFrame || request.method != "GET") return null
        val url = request.url?.toString() ?: return null
        if (!url.startsWith("http")) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            request.requestHeaders?.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Reading the Date header opens the connection and syncs TapTime first, so the script
            // built below carries this server's offset.
            conn.date.takeIf { it > 0 }?.let { TapTime.syncServerTime(it) }
            val type = conn.contentType ?: return null.also { conn.disconnect() }
            // Returning null leaves non-200 and non-HTML responses for the WebView to load itself.
            if (conn.responseCode != 200 || !type.contains("html")) return null.also { conn.disconnect() }
            val charset = Regex("charset=([\\w-]+)").find(type)?.groupValues?.get(1) ?: "utf-8"
            val html = conn.inputStream.use { it.readBytes().toString(charset(charset)) }
            WebResourceResponse("text/html", charset, ByteArrayInputStream(inject(html).toByteArray(charset(charset))))
        } catch (e: Exception) {
            TapLogger.logw(TAG, "rewriteMainDocument failed: ${e.message}", false)
            null
        }
    }

    /** Loads [url] through [loader] with the clock's time header, the clock installed first. */
    @JvmStatic
    fun load(webView: WebView?, url: String, loader: (resolvedUrl: String, headers: Map<String, String>) -> Unit) {
        install(webView)
        // The header carries whole seconds, so 12,345,678 ms becomes "12345".
        loader(url, mapOf("X-Tap-Ts" to (TapTime.currentTimeInMillis / 1000).toString()))
    }
}
