/*
 * Checks the WebView builder TapSDKWebViewFactory: its basic settings, the JavaScript bridge named
 * TapSDKApi, cookies, and a CompositeWebViewClient whose interceptor chain decides which URLs the
 * WebView may load. It also checks cleanup and the progress wrapper, which adds a progress bar and
 * a close button. That wrapper reacts to Chrome-client progress and to SSL errors, and destroying
 * it detaches and destroys the WebView.
 */
package com.taptap.sdk.components.androidx.webview

import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.taptap.sdk.components.androidx.webview.client.CompositeWebViewClient
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapSDKWebViewFactoryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A minimal main-frame GET request with a user gesture and no headers, used to feed
     * shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun buildsConfiguredWebViewWhoseInterceptorChainDecidesNavigation() {
        var finished = 0
        // The builder calls run in this order. The page-finished lambda counts calls so that
        // onPageFinished can be checked below.
        val webView = TapSDKWebViewFactory.create(context)
            .applyTapSDKBasicSettings()
            .withDefaultWebViewClient(RealChain(listOf(DefaultInterceptor()))) { finished++ }
            .withDefaultWebChromeClient()
            .withCookies("https://www.webhost.example/", mapOf("skip_captcha" to "1"))
            .build()

        assertTrue(webView.settings.javaScriptEnabled)
        assertFalse(webView.settings.allowFileAccess)
        assertEquals(100, webView.settings.textZoom)
        assertEquals(PlatformXUA.getTrackUA(), webView.settings.userAgentString)
        assertNotNull(shadowOf(webView).getJavascriptInterface("TapSDKApi"))
        // The cookie is set for the exact URL passed to withCookies, so reading it back from that
        // URL must contain the name=value pair.
        assertTrue(CookieManager.getInstance().getCookie("https://www.webhost.example/").contains("skip_captcha=1"))

        val client = webView.webViewClient as CompositeWebViewClient
        // true means the client handles the URL itself and the WebView does not load it. A tel:
        // URL is taken over, while the https page below is left to the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.webhost.example/rank")))
        // Finishing a page runs the builder's callback once and evaluates a script that mentions
        // __tapClock.
        client.onPageFinished(webView, "https://www.webhost.example/rank")
        assertEquals(1, finished)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__tapClock"))

        // Cleanup is expected to leave the WebView on about:blank.
        TapSDKWebViewFactory.Cleaner.cleanup(webView)
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun progressWrapperShowsProgressAndCloseButtonAndCancelsSslErrors() {
        val webView = TapSDKWebViewFactory.create(context).build()
        var closes = 0
        // The final true argument is passed to the wrapper along with the close callback. The test
        // then expects the close button to stay hidden until an error occurs.
        val container = TapSDKWebViewProgress.wrapWithProgressBar(context, webView, { closes++ }, true)
        // The children are read by index: 1 is the progress bar and 2 is the close button.
        val bar = container.getChildAt(1) as ProgressBar
        val close = container.getChildAt(2) as ImageView

        webView.webChromeClient!!.onProgressChanged(webView, 40)
        assertEquals(40, bar.progress)
        // Drawable levels run from 0 to 10000, so a progress of 40 out of 100 becomes a level of
        // 40 × 100 = 4000 on the progress layer.
        assertEquals(4000, (bar.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress).level)
        assertEquals(View.GONE, close.visibility)

        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        val cert = SslCertificate("to", "by", "2020-01-01", "2030-01-01")
        // Any SSL error must be cancelled rather than proceeded with. The same event also reveals
        // the close button.
        webView.webViewClient.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://x.example/"))
        assertTrue(cancelled)
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertEquals(1, closes)

        // The container is given a parent so that the test can check destroy() removes the WebView
        // from the container while the container stays in its own parent.
        val parent = FrameLayout(context).apply { addView(container) }
        container.destroy()
        assertNull(webView.parent)
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertEquals(1, parent.childCount)
    }
}
