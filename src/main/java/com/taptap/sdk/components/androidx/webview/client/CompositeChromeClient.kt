/*
 * Fans chrome callbacks out to an ordered list of clients. Only progress changes are forwarded,
 * and at early or selected mid-load progress values TapWebClock is reinstalled before the clients
 * see the update.
 */
package com.taptap.sdk.components.androidx.webview.client

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.taptap.sdk.kit.internal.time.TapWebClock

public class CompositeChromeClient : WebChromeClient() {

    private val clients = mutableListOf<WebChromeClient>()

    public fun add(client: WebChromeClient): CompositeChromeClient {
        clients.add(client)
        return this
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // For example, progress 10, 50 or 80 reinstalls the clock, while 30 or 90 does not.
        if (newProgress <= 20 || newProgress == 50 || newProgress == 80) {
            TapWebClock.install(view)
        }
        clients.forEach { it.onProgressChanged(view, newProgress) }
    }

    public fun remove(client: WebChromeClient) {
        clients.remove(client)
    }

    public fun clear() {
        clients.clear()
    }
}
