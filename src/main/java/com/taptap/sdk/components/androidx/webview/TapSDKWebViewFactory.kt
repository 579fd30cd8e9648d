/*
 * Builds a WebView through a fluent builder. create wraps a new WebView, and the builder's init at
 * once installs composite web and chrome clients, a JavaScript interface named TapSDKApi, and
 * TapWebClock. Later add calls append to those composites instead of replacing the WebView's
 * clients, so every registered client receives each forwarded callback. Each with or apply method
 * changes the WebView immediately and returns the builder, and build only hands back that same
 * WebView. Cleaner stops, clears and blanks a WebView, and destroy also detaches it from its
 * parent before destroying it.
 */
package com.taptap.sdk.components.androidx.webview

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.components.androidx.webview.client.CompositeChromeClient
import com.taptap.sdk.components.androidx.webview.client.CompositeWebViewClient
import com.taptap.sdk.components.androidx.webview.inteceptor.Interceptor
import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.androidx.webview.jsbridge.JSBManager
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.delegate.JavascriptInterfaceDelegate
import com.taptap.sdk.kit.internal.time.TapWebClock
import com.taptap.sdk.kit.internal.utils.PlatformXUA

public object TapSDKWebViewFactory {

    public class WebViewBuilder(private val webView: WebView) {
        private val compositeWebViewClient = CompositeWebViewClient()
        private val compositeChromeClient = CompositeChromeClient()
        /**
         * Taken from DefaultJSBridgeManager.getInstance(), so registerJSBridgeHandler writes there
         * rather than into state owned by this builder.
         */
        private val jsbManager: JSBManager = DefaultJSBridgeManager.getInstance()

        /**
         * These clients are set once here; later builder methods only add to the composites, so
         * setting webViewClient or webChromeClient directly afterwards would bypass every added
         * client.
         */
        init {
            webView.webViewClient = compositeWebViewClient
            webView.webChromeClient = compositeChromeClient
            webView.addJavascriptInterface(JavascriptInterfaceDelegate(webView), "TapSDKApi")
            TapWebClock.install(webView)
        }

        /**
         * Each entry is written for the given url as a key=value cookie and then flushed; with an
         * empty map the call only turns cookie acceptance on.
         */
        public fun withCookies(url: String, cookies: Map<String, String> = emptyMap()): WebViewBuilder {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                cookies.forEach { (key, value) -> setCookie(url, "$key=$value") }
                flush()
            }
            return this
        }

        public fun addWebViewClient(client: WebViewClient): WebViewBuilder {
            compositeWebViewClient.add(client)
            return this
        }

        public fun addChromeClient(client: WebChromeClient): WebViewBuilder {
            compositeChromeClient.add(client)
            return this
        }

        public fun registerJSBridgeHandler(handler: JSHandler): WebViewBuilder {
            jsbManager.registerHandler(handler)
            return this
        }

        /**
         * The chain decides URL overriding: a true result stops the WebView from loading that URL.
         * onPageFinished is optional and runs after the base callback.
         */
        public fun withDefaultWebViewClient(chain: Interceptor.Chain<String, Boolean>, onPageFinished: (() -> Unit)? = null): WebViewBuilder {
            return addWebViewClient(object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    onPageFinished?.invoke()
                }

                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return chain.process(url)
                }
            })
        }

        public fun withDefaultWebChromeClient(): WebViewBuilder {
            return addChromeClient(object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    Log.d("TapSDKWebView", "Progress: $newProgress")
                }
            })
        }

        /**
         * This is a static WebView setting, so it applies to every WebView in the process, not
         * only this one.
         */
        public fun withWebContentsDebuggingEnabled(enabled: Boolean): WebViewBuilder {
            WebView.setWebContentsDebuggingEnabled(enabled)
            return this
        }

        /**
         * Blocks file access from pages, enables JavaScript and DOM and database storage, turns
         * off saved passwords and form data, takes the user agent from PlatformXUA, and pins text
         * zoom at 100.
         */
        public fun applyTapSDKBasicSettings(): WebViewBuilder {
            webView.settings.apply {
                allowUniversalAccessFromFileURLs = false
                allowFileAccessFromFileURLs = false
                allowFileAccess = false
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                savePassword = false
                saveFormData = false
                setCacheMode(WebSettings.LOAD_DEFAULT)
                userAgentString = PlatformXUA.getTrackUA()
                textZoom = 100
            }
            webView.overScrollMode = View.OVER_SCROLL_NEVER
            webView.isVerticalScrollBarEnabled = false
            return this
        }

        /**
         * Runs right away on the wrapped WebView, for anything the other builder methods do not
         * set.
         */
        public fun withCustomization(customizer: WebView.() -> Unit): WebViewBuilder {
            webView.customizer()
            return this
        }

        public fun build(): WebView {
            return webView
        }
    }

    public fun create(context: Context): WebViewBuilder {
        return WebViewBuilder(WebView(context))
    }

    public object Cleaner {
        public fun cleanup(webView: WebView) {
            webView.stopLoading()
            webView.clearHistory()
            // Loading about:blank replaces the current page, so its content no longer shows.
            webView.loadUrl("about:blank") // 清掉当前页面内容
        }

        public fun destroy(webView: WebView) {
            cleanup(webView)
            (webView.parent as? ViewGroup)?.removeView(webView)
            // The view is detached from its parent first, so the layout no longer holds it once it
            // is destroyed.
            webView.destroy()
        }
    }
}
