/*
 * Shows a full-screen leaderboard web page in a dialog fragment added to an activity's fragment
 * manager, and lets the page call native code through named JS bridge handlers. The dialog
 * arguments are serialized into the fragment's bundle and decoded in onCreate. onViewCreated
 * builds the WebView, starts a main-thread coroutine that loads each successful URL state from the
 * view model, and then asks the view model for the URL. A back guard wraps the host activity's
 * window callback from onStart until onStop or onDestroyView, so back presses close the dialog. A
 * storage permission request from the save-image handler is bridged through a CompletableDeferred,
 * which is completed by onRequestPermissionsResult or by view teardown.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewProgress
import com.taptap.sdk.components.androidx.webview.inteceptor.DefaultInterceptor
import com.taptap.sdk.components.androidx.webview.inteceptor.RealChain
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapWebClock
import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.databinding.DialogFragmentLeaderboardBinding
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderboardViewModel
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.ui.ILeaderboardDialogFragment
import com.taptap.sdk.leaderboard.ui.UiState
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Extends the framework android.app.DialogFragment, not the AndroidX one, so it is shown through
 * Activity.fragmentManager.
 */
class PlatformLeaderboardDialogFragment :
    DialogFragment(),
    ILeaderboardDialogFragment {
    companion object {
        private const val REQUEST_STORAGE_PERMISSION = 1001
        private const val TAG =
            "com_taptap_sdk_leaderboard_androidx_platform_leaderboard_dialog"
        private const val EXTRA_ARGUMENTS =
            "extra_com_taptap_sdk_leaderboard_androidx_leaderboard"

        /**
         * The finishing and destroyed checks run when the runnable executes, not when it is
         * posted, so work queued from a background thread is dropped if the activity is closing by
         * then.
         */
        private fun dispatchOnUiThread(
            activity: Activity,
            runnable: Runnable,
        ) {
            val safeRunnable =
                Runnable {
                    if (activity.isFinishing) return@Runnable
                    if (activity.isDestroyed) return@Runnable
                    runnable.run()
                }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                safeRunnable.run()
            } else {
                activity.runOnUiThread(safeRunnable)
            }
        }

        /**
         * The arguments travel as a JSON string in the bundle, so the fragment can be rebuilt from
         * its arguments alone; onCreate decodes them.
         */
        fun newInstance(arguments: LeaderboardDialogArguments): PlatformLeaderboardDialogFragment =
            PlatformLeaderboardDialogFragment().apply {
                this.arguments =
                    Bundle().apply {
                        putString(
                            EXTRA_ARGUMENTS,
                            Json.encodeToString(arguments),
                        )
                    }
            }

        fun show(
            activity: Activity,
            arguments: LeaderboardDialogArguments,
        ) {
            dispatchOnUiThread(activity) {
                show(activity.fragmentManager, newInstance(arguments))
            }
        }

        /**
         * Only one leaderboard dialog can be attached: if a fragment with TAG already exists, the
         * new one is dropped silently. commitAllowingStateLoss lets the add proceed after the
         * activity has saved its state.
         */
        private fun show(
            manager: FragmentManager,
            fragment: PlatformLeaderboardDialogFragment,
        ) {
            if (manager.findFragmentByTag(TAG) != null) {
                return
            }

            manager.beginTransaction()
                .add(fragment, TAG)
                .commitAllowingStateLoss()
        }
    }

    /**
     * The framework fragment is not a ViewModelStoreOwner, so it keeps its own store. The store is
     * cleared in onDestroy, which means the view model lives only as long as this fragment
     * instance.
     */
    private val viewModelStore = ViewModelStore()

    /**
     * Built on first use, which is the loadData call in onViewCreated.
     */
    private val viewModel: LeaderboardViewModel by lazy {
        val factory = LeaderboardFactory(LeaderboardInitializeTask.getSdkOptions())
        ViewModelProvider(viewModelStore, factory)[LeaderboardViewModel::class.java]
    }

    private val loginService: LoginService? by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService?
    }

    private var _binding: DialogFragmentLeaderboardBinding? = null
    /**
     * Throws outside the view's lifetime, so bridge callbacks that can arrive late read _binding
     * directly instead.
     */
    private val binding
        get() =
            _binding
                ?: throw IllegalStateException(
                    "DialogFragmentLeaderboardBinding is only valid between onCreateView and onDestroyView.",
                )

    /**
     * Assigned only when the bundle carries the encoded string, and newInstance always puts it
     * there; loadData reads it.
     */
    private lateinit var dialogArgs: LeaderboardDialogArguments
    private var progressWebViewContainer: TapSDKWebViewProgress.ProgressWebViewContainer? = null
    private var scope: CoroutineScope? = null
    private var hostBackGuard: HostBackGuard? = null
    private var saveImageHandler: SaveImageHandler? = null
    /**
     * Holds the one pending permission request, or null when none is waiting.
     */
    private var permissionDeferred: CompletableDeferred<Boolean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            R.style.com_taptap_sdk_leaderboard_androidx_fullscreen_dialog,
        )
        arguments?.getString(EXTRA_ARGUMENTS)?.let {
            dialogArgs = TapJson.json.decodeFromString(it)
        }
    }

    /**
     * Window styling is applied here and again in onStart before super, which shows the dialog, so
     * the flags are in place when the window appears.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).also { dialog ->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            applyWindowStyle(dialog.window)
        }

    override fun onStart() {
        applyWindowStyle(dialog?.window)
        super.onStart()
        // Installed after the dialog is shown and removed in onStop, so back is intercepted only
        // while the dialog is visible.
        installHostBackGuard()
    }

    override fun onStop() {
        uninstallHostBackGuard()
        super.onStop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogFragmentLeaderboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // With no activity the method returns before creating a scope or WebView, so later
        // teardown finds nulls and skips those steps.
        val safeActivity = activity ?: return
        // Collection runs on the main thread, and the scope is cancelled in onDestroyView.
        val currentScope = MainScope().also { scope = it }
        val handler =
            SaveImageHandler("saveImage", safeActivity).apply {
                // The handler calls back into requestPermission and suspends until the user
                // answers.
                setPermissionRequester(::requestPermission)
            }
        saveImageHandler = handler
        val webView = configureWebviewContainer(safeActivity, handler)
        // The collector starts before loadData, so the state produced by the request is observed.
        setupObservers(webView, currentScope)
        loadData()
        binding.leaderboardWebClose.setDebounceClickListener {
            hide()
        }
    }

    /**
     * Teardown releases the bridge handler, the WebView container and the coroutine scope, then
     * completes any pending permission request with false so its awaiting caller resumes, and only
     * then drops the binding.
     */
    override fun onDestroyView() {
        uninstallHostBackGuard()
        saveImageHandler?.cleanup()
        saveImageHandler = null
        progressWebViewContainer?.destroy()
        progressWebViewContainer = null
        scope?.cancel()
        scope = null
        completePermission(false)
        _binding = null
        super.onDestroyView()
    }

    /**
     * Clearing the store lets the view model release its resources once the fragment itself is
     * destroyed.
     */
    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }

    /**
     * Shows this particular instance, subject to the same duplicate-tag check as the companion
     * show.
     */
    override fun show(activity: Activity) {
        dispatchOnUiThread(activity) {
            show(activity.fragmentManager, this@PlatformLeaderboardDialogFragment)
        }
    }

    override fun hide() {
        dismissAllowingStateLoss()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored. An empty grantResults array, such as from
        // an interrupted request, makes firstOrNull return null and counts as denied.
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return
        }
        completePermission(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
    }

    private fun applyWindowStyle(window: Window?) {
        window ?: return
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Non-focusable, hardware accelerated, without dimming the host behind it.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        )
        // setFlags uses a mask that includes FLAG_DIM_BEHIND while the value leaves it out, so
        // that flag is cleared. Here dimAmount 0 and MATCH_PARENT sizing are written back through
        // the attributes, and setLayout repeats the size.
        window.attributes =
            window.attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                dimAmount = 0f
            }
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        ImmersiveUtils.applyImmersiveSettgings(window)
    }

    /**
     * Returns nothing; the result arrives through viewModel.webViewState and is handled by the
     * collector in setupObservers.
     */
    private fun loadData() {
        viewModel.getLeaderboardUrl(
            dialogArgs.leaderboardId,
            dialogArgs.collection,
        )
    }

    private fun setupObservers(
        webView: WebView,
        scope: CoroutineScope,
    ) {
        // Only Success states load a page, and other states are ignored. Each new Success value
        // triggers another load in the same WebView.
        scope.launch {
            viewModel.webViewState.collect { state ->
                if (state is UiState.Success) {
                    // TapWebClock.load receives the state data, and its callback supplies the URL
                    // and headers that are passed to loadUrl.
                    TapWebClock.load(
                        webView,
                        state.data,
                    ) { resolvedUrl, headers ->
                        webView.loadUrl(resolvedUrl, headers)
                    }
                }
            }
        }
    }

    /**
     * The WebView is created with the application context, while the bridge handlers get the
     * activity. The string given to each handler is the name the page uses to call it.
     */
    private fun configureWebviewContainer(
        activity: Activity,
        saveImageHandler: SaveImageHandler,
    ): WebView {
        val webView =
            TapSDKWebViewFactory
                .create(activity.applicationContext)
                .applyTapSDKBasicSettings()
                .withDefaultWebViewClient(
                    RealChain(
                        listOf(
                            DefaultInterceptor(),
                        ),
                    ),
                )
                .withDefaultWebChromeClient()
                .withCookies(
                    "https://www.webhost.example/",
                    mapOf(
                        "skip_captcha" to "1",
                    ),
                )
                .withWebContentsDebuggingEnabled(false)
                .registerJSBridgeHandler(saveImageHandler)
                .registerJSBridgeHandler(
                    ShareImageHandler(
                        "openImgShareWindow",
                        activity,
                        { localShareUrl: String ->
                            TapTapLeaderboard.getShareCallback()?.onShareSuccess(localShareUrl)
                        },
                        { exception: Throwable ->
                            TapTapLeaderboard.getShareCallback()?.onShareFailed(exception)
                        },
                    ),
                )
                .registerJSBridgeHandler(
                    NativeCloseHandler(
                        "showNativeClose",
                        activity,
                        { show: Boolean ->
                            _binding?.let {
                                // The page may toggle the native close button after the view is
                                // destroyed, and a null binding makes that call a no-op.
                                if (show) it.leaderboardWebClose.visible() else it.leaderboardWebClose.gone()
                            }
                        },
                    ),
                )
                .registerJSBridgeHandler(
                    OpenUserProfileDialogHandler(
                        "openTapUserCard",
                        activity,
                        { openId: String ->
                            TapTapLeaderboard.showTapUserProfile(activity, openId)
                        },
                    ),
                )
                .registerJSBridgeHandler(
                    TapSdkEnvHandler(
                        "tapEnv",
                        activity,
                        LeaderboardInitializeTask.getSdkOptions(),
                        TapTapLeaderboard.getShareCallback() != null,
                    ),
                )
                .registerJSBridgeHandler(
                    TapSdkCommonParamsHandler(
                        "getCommonParams",
                        activity,
                        LeaderboardInitializeTask.getSdkOptions(),
                        getAccessTokenByLoginService(loginService),
                    ),
                )
                .build()

        // The progress wrapper's close action dismisses the dialog. The wrapper is destroyed in
        // onDestroyView.
        progressWebViewContainer =
            TapSDKWebViewProgress.wrapWithProgressBar(
                activity,
                webView,
                { _: View -> hide() },
                true,
            )
        binding.webViewContainer.addView(
            progressWebViewContainer,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        return webView
    }

    /**
     * Returns null when there is no login service, no current account or no token; otherwise the
     * token object is encoded as JSON.
     */
    private fun getAccessTokenByLoginService(loginService: LoginService?): String? {
        return loginService?.currentTapAccount?.sdkToken?.let {
            Json.encodeToString(it)
        }
    }

    /**
     * Grants only WRITE_EXTERNAL_STORAGE, and returns false for any other permission. If the
     * permission is already granted it returns true at once; if the fragment is not added it
     * returns false without prompting.
     */
    private suspend fun requestPermission(permission: String): Boolean {
        if (permission != Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            return false
        }
        val safeActivity = activity ?: return false
        if (safeActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        if (!isAdded) {
            return false
        }

        // A request that is still waiting is resolved as false before the new one starts. For
        // example, if two saves arrive back to back, the first caller gets false and only the
        // second waits for the user's answer.
        completePermission(false)
        val deferred = CompletableDeferred<Boolean>()
        permissionDeferred = deferred
        // Any throwable is caught, including cancellation of the waiting coroutine, and it ends as
        // false with the deferred cleared.
        try {
            requestPermissions(arrayOf(permission), REQUEST_STORAGE_PERMISSION)
            return deferred.await()
        } catch (throwable: Throwable) {
            completePermission(false)
            return false
        }
    }

    /**
     * Clearing the field after completing keeps a later result from reaching a request that is
     * already finished.
     */
    private fun completePermission(result: Boolean) {
        permissionDeferred?.complete(result)
        permissionDeferred = null
    }

    /**
     * Calling this again while a guard exists does nothing, so onStart can run repeatedly without
     * wrapping the window callback twice.
     */
    private fun installHostBackGuard() {
        val safeActivity = activity ?: return
        if (hostBackGuard != null) {
            return
        }
        hostBackGuard =
            HostBackGuard(safeActivity) { hide() }.also { it.install() }
    }

    private fun uninstallHostBackGuard() {
        hostBackGuard?.uninstall()
        hostBackGuard = null
    }

    // Intercepts the host activity's back key and back gesture while the dialog is shown.
    private class HostBackGuard(
        private val activity: Activity,
        val onBack: () -> Unit,
    ) {
        /**
         * Captured when the guard is constructed, and restored by uninstall. With no callback at
         * that point, install does nothing.
         */
        private val originalCallback: Window.Callback? = activity.window?.callback
        private var installedCallback: Window.Callback? = null
        private var backInvokedCallback: OnBackInvokedCallback? = null

        fun install() {
            val window = activity.window ?: return
            val delegate = originalCallback ?: return
            // Every Window.Callback method delegates to the original callback except
            // dispatchKeyEvent.
            val guardedCallback =
                object : Window.Callback by delegate {
                    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                        // Both the down and up back events are consumed so the host never sees
                        // them. onBack runs only on an uncanceled ACTION_UP, so one press closes
                        // the dialog once.
                        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                                onBack()
                            }
                            true
                        } else {
                            delegate.dispatchKeyEvent(event)
                        }
                    }
                }
            window.callback = guardedCallback
            installedCallback = guardedCallback

            // On API 33 and later, back gestures go through OnBackInvokedDispatcher.
            // PRIORITY_OVERLAY places this callback ahead of the activity's default-priority
            // callbacks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                backInvokedCallback =
                    OnBackInvokedCallback {
                        onBack()
                    }.also { callback ->
                        activity.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                            OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                            callback,
                        )
                    }
            }
        }

        fun uninstall() {
            val window = activity.window
            // The original callback is restored only if this guard's callback is still the
            // installed one, so a callback that other code installed later is not overwritten.
            if (window != null && installedCallback != null && window.callback == installedCallback) {
                window.callback = originalCallback
            }
            installedCallback = null

            backInvokedCallback?.let { callback ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Any exception from unregistering is swallowed, so teardown continues, and
                    // the reference is cleared in every case.
                    runCatching {
                        activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
                    }
                }
            }
            backInvokedCallback = null
        }
    }
}
