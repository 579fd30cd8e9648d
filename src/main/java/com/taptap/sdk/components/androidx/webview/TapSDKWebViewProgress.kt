/*
 * Wraps a WebView in a FrameLayout that overlays a horizontal progress bar and a hidden close
 * button. wrapWithProgressBar builds the container, then adds two extra clients to the WebView. A
 * chrome client feeds load progress into updateProgressBar, and a view client reveals the close
 * button on errors or a blank page. Those clients are attached only when the WebView's current
 * clients are composite types that accept added delegates. The reflection getters supply the
 * current clients on older Android versions.
 */
package com.taptap.sdk.components.androidx.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.net.http.SslError
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.taptap.sdk.base.utils.ui.TapDensityUtils
import com.taptap.sdk.common.R
import com.taptap.sdk.components.androidx.kdrawable.layerDrawable
import com.taptap.sdk.components.androidx.kdrawable.shapeDrawable
import com.taptap.sdk.components.androidx.webview.client.CompositeChromeClient
import com.taptap.sdk.components.androidx.webview.client.CompositeWebViewClient
import com.taptap.sdk.kit.internal.extensions.isLandscape

/**
 * WebView加载进度条封装类
 *
 */
object TapSDKWebViewProgress {

    /**
     * The button starts GONE, and only the client from createCloseWebViewClient makes it visible.
     * A click passes the clicked view to onCloseClick.
     */
    private fun createCloseButton(context: Context, onCloseClick: (View) -> Unit): ImageView {
        return ImageView(context).apply {
            id = View.generateViewId()
            setOnClickListener { onCloseClick(it) }
            setImageResource(R.drawable.ic_webview_close)
            visibility = View.GONE
        }
    }

    private fun createProgressBar(context: Context): ProgressBar {
        // Max is 100 to match the 0–100 range that WebChromeClient reports, so newProgress is set
        // directly without scaling.
        return ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            id = View.generateViewId()
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.resources.getDimensionPixelSize(
                    com.taptap.sdk.components.androidx.R.dimen.tap_web_progress_height
                )
            ).apply {
                gravity = Gravity.TOP
            }
            max = 100
            progress = 0
            // There are two layers: a solid track, and a fill wrapped in a ClipDrawable that clips
            // horizontally from the start edge. As a result, only the fraction given by the
            // current progress level shows.
            progressDrawable = (layerDrawable(
                shapeDrawable {
                    solidColor = Color.parseColor("#EEEEEE")
                },
                ClipDrawable(shapeDrawable {
                    solidColor = Color.parseColor("#00D9C5")
                }, Gravity.START, ClipDrawable.HORIZONTAL)
            ) as LayerDrawable).apply {
                // ProgressBar clips only the layer with the progress id to the current progress.
                setId(0, android.R.id.background)
                setId(1, android.R.id.progress)
            }
        }

    }

    @Suppress("DiscouragedPrivateApi")
    private fun getWebChromeClient(view: WebView): WebChromeClient? {
        // WebView.getWebChromeClient exists only from API 26 (O). Below that, the private field is
        // read by reflection, and any lookup or cast failure returns null, so the caller skips
        // attaching the progress client.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.webChromeClient
        } else {
            return try {
                val field = WebView::class.java.getDeclaredField("mWebChromeClient")
                field.isAccessible = true
                field[view] as? WebChromeClient
            } catch (ex: Exception) {
                null
            }
        }
    }

    @Suppress("DiscouragedPrivateApi")
    private fun getWebViewClient(view: WebView): WebViewClient? {
        // Uses the same approach as getWebChromeClient, but for the WebViewClient. A null or
        // non-composite result leaves the close button with nothing that shows it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.webViewClient
        } else {
            return try {
                val field = WebView::class.java.getDeclaredField("mWebViewClient")
                field.isAccessible = true
                field[view] as? WebViewClient
            } catch (ex: Exception) {
                null
            }
        }
    }

    /**
     * A value under 100 re-shows a hidden bar, while a value of 100 or more never shows it. For
     * example, 40 on a GONE bar makes it visible at 40. Then 100 with hideWhenDone fills the bar
     * and hides it 200 ms later.
     */
    fun updateProgressBar(bar: ProgressBar, progress: Int, hideWhenDone: Boolean) {
        if (bar.visibility != View.VISIBLE && progress < 100) {
            bar.visibility = View.VISIBLE
        }
        bar.progress = progress
        if (progress >= 100 && hideWhenDone) {
            bar.postDelayed({
                bar.visibility = View.GONE
            }, 200)
        }
    }

    fun wrapWithProgressBar(
        context: Context,
        webView: WebView,
        onCloseClick: (View) -> Unit,
        hideWhenDone: Boolean
    ): ProgressWebViewContainer {
        // Children are added in order: web view, then bar, then button. FrameLayout draws later
        // children on top, so the bar and button overlay the page.
        val container = ProgressWebViewContainer(context)
        container.addWebView(webView)
        val bar: ProgressBar = createProgressBar(context)
        container.addProgressBar(bar)
        val client = createProgressClient(bar, hideWhenDone)
        val internalClient = getWebChromeClient(webView)
        // The progress client is registered only when the existing chrome client is a
        // CompositeChromeClient. For any other client, or null, the bar stays at 0.
        if (internalClient is CompositeChromeClient) {
            internalClient.add(client)
        }
        val closeButton = createCloseButton(context, onCloseClick)
        // The button is a 38dp square in the top end corner, with 16dp margins in portrait and a
        // 20dp top and 40dp end margin in landscape.
        container.addCloseButton(closeButton, FrameLayout.LayoutParams(
            TapDensityUtils.getDip(38),
            TapDensityUtils.getDip(38)
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            if (!isLandscape()) {
                topMargin = TapDensityUtils.getDip(16)
                marginEnd = TapDensityUtils.getDip(16)
            } else {
                topMargin = TapDensityUtils.getDip(20)
                marginEnd = TapDensityUtils.getDip(40)
            }
        })
        val webViewClient = createCloseWebViewClient(closeButton)
        val internalWebViewClient = getWebViewClient(webView)
        if (internalWebViewClient is CompositeWebViewClient) {
            internalWebViewClient.add(webViewClient)
        }
        return container
    }

    private fun createCloseWebViewClient(closeView: View): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // A finished load of about:blank shows the button, and other finished URLs leave
                // it unchanged. Nothing here hides it again once it is shown.
                if (url == "about:blank") {
                    closeView.visibility = View.VISIBLE
                }
            }

            /**
             * SSL errors and load errors reported through this deprecated overload both reveal the
             * button.
             */
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                closeView.visibility = View.VISIBLE
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                closeView.visibility = View.VISIBLE
            }

        }
    }

    private fun createProgressClient(
        bar: ProgressBar,
        hideWhenDone: Boolean
    ): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                updateProgressBar(bar, newProgress, hideWhenDone)
            }
        }
    }

    @SuppressLint("ViewConstructor")
    class ProgressWebViewContainer(context: Context) : FrameLayout(context) {

        /**
         * The container keeps references to its children so that destroy can clean the WebView and
         * release all three.
         */
        private var progressBar: ProgressBar? = null
        private var webView: WebView? = null
        private var closeButton: ImageView? = null

        init {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        fun addCloseButton(closeButton: ImageView, layoutParams: ViewGroup.LayoutParams) {
            this.closeButton = closeButton
            addView(closeButton, layoutParams)
        }

        fun addProgressBar(progressBar: ProgressBar) {
            this.progressBar = progressBar
            addView(progressBar)
        }

        fun addWebView(webView: WebView) {
            this.webView = webView
            // A view may have only one parent, and addView throws if it already has one, so the
            // WebView is first detached from any previous ViewGroup.
            webView.parent?.let {
                (it as? ViewGroup)?.removeView(webView)
            }
            addView(
                webView, LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }

        /**
         * Hands the WebView to TapSDKWebViewFactory.Cleaner.destroy and then drops the references,
         * so a second call skips the cleaner.
         */
        fun destroy() {
            webView?.apply {
                TapSDKWebViewFactory.Cleaner.destroy(this)
            }
            webView = null
            progressBar = null
            closeButton = null
        }

        /**
         * Unlike destroy, cleanup keeps the WebView reference, so the container can still be
         * destroyed later.
         */
        fun cleanup() {
            webView?.apply {
                TapSDKWebViewFactory.Cleaner.cleanup(this)
            }
        }
    }

}
