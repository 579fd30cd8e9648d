/*
 * Keeps the signed-in account in memory and in private SharedPreferences, signs in through the
 * authorize-then-token exchange on an IO coroutine, and notifies registered callbacks. The stored
 * account is loaded once, on first read or at restore. Login and logout both end in save, which
 * updates memory, storage and listeners together.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Context
import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.SdkToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLoginCallback
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.utils.CloudGameUtils
import com.taptap.sdk.servicemanager.annotation.Service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.util.concurrent.CopyOnWriteArrayList

@Service
internal object LoginServiceImpl : LoginService {
    private const val TAG = "TapLogin"
    private const val PREFS = "tapsdk_login"
    private const val KEY_ACCOUNT = "account"
    const val ERROR_NOT_INITIALIZED = 100001
    const val ERROR_LOGIN = 100002

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later logins.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val callbacks = CopyOnWriteArrayList<TapTapLoginCallback>()

    @Volatile
    private var account: TapTapAccount? = null

    @Volatile
    private var restored = false

    override fun getCurrentTapAccount(): TapTapAccount? {
        // If no context is available yet, nothing is loaded and the in-memory value, possibly
        // null, is returned.
        if (!restored) TapTapKit.contextOrNull()?.let { restore(it) }
        return account
    }

    override fun registerTapLoginCallback(callback: TapTapLoginCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    @Synchronized
    fun restore(context: Context) {
        // The flag is set before reading and the method is synchronized, so the stored account is
        // loaded at most once; with nothing stored, account becomes null.
        if (restored) return
        restored = true
        account = prefs(context).getString(KEY_ACCOUNT, null)?.let { TapJson.decodeFromStringOrNull<TapTapAccount>(it) }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun save(value: TapTapAccount?) {
        account = value
        // Marking restored here stops a later restore from overwriting the new value with what was
        // stored before.
        restored = true
        // Without a kit context nothing is persisted, yet memory and callbacks still change.
        TapTapKit.contextOrNull()?.let { ctx ->
            prefs(ctx).edit().apply {
                if (value == null) remove(KEY_ACCOUNT) else putString(KEY_ACCOUNT, TapJson.json.encodeToString(TapTapAccount.serializer(), value))
            }.apply()
        }
        val status = if (value == null) TapTapLoginCallback.STATUS_LOGGED_OUT else TapTapLoginCallback.STATUS_LOGGED_IN
        // Each callback runs in runCatching, so one that throws is logged and the rest are still
        // called.
        callbacks.forEach { runCatching { it.onLoginStatusChange(status) }.onFailure { e -> TapLogger.loge(TAG, "login callback", e) } }
    }

    fun login(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
        // Fails at once on the caller's thread, before any network call.
        if (!TapTapKit.isInitialized()) {
            callback.onFail(TapTapException(ERROR_NOT_INITIALIZED, "TapTapSdk is not initialized"))
            return
        }
        // These are read on the caller's thread before the coroutine starts; a null device id is
        // sent as an empty string.
        val clientId = TapTapKit.sdkOptions.clientId
        val cloudGame = CloudGameUtils.isCloudGame(activity)
        val deviceId = TapIdentifierUtil.getDeviceId(activity).orEmpty()
        scope.launch {
            val outcome = runCatching {
                val api = TapNetwork.create(LoginApi::class.java)
                val authorize = api.authorize(buildJsonObject {
                    put("client_id", JsonPrimitive(clientId))
                    put("scopes", JsonArray(scopes.map { JsonPrimitive(it) }))
                    put("device_id", JsonPrimitive(deviceId))
                    put("cloud_game", JsonPrimitive(cloudGame))
                })
                // A reply without data throws here, and runCatching turns it into a failure.
                val code = TapJson.json.decodeFromJsonElement<AuthorizeResult>(authorize.data!!).code
                val token = api.token(buildJsonObject {
                    put("client_id", JsonPrimitive(clientId))
                    put("grant_type", JsonPrimitive("authorization_code"))
                    put("code", JsonPrimitive(code))
                })
                TapJson.json.decodeFromJsonElement<TokenResult>(token.data!!).toAccount()
            }
            // save and the callback run on the main thread, so listeners and the caller are
            // notified there.
            withContext(Dispatchers.Main) {
                outcome.fold(
                    onSuccess = {
                        save(it)
                        callback.onSuccess(it)
                    },
                    onFailure = { e ->
                        if (e is TapNetworkException && e.err.error == "access_denied") {
                            // An OAuth access_denied error is reported as a cancel rather than a
                            // failure.
                            callback.onCancel()
                        } else {
                            TapLogger.loge(TAG, "login failed", e)
                            callback.onFail(TapTapException(ERROR_LOGIN, e.message ?: e.toString(), e))
                        }
                    },
                )
            }
        }
    }

    fun logout() {
        // Clears the stored account and notifies callbacks with STATUS_LOGGED_OUT.
        save(null)
    }

    /**
     * Scopes are split on single spaces and empty pieces dropped, so "a  b" with two spaces gives
     * the set {a, b}.
     */
    private fun TokenResult.toAccount() = TapTapAccount(
        openId = openid,
        unionId = unionid,
        name = name,
        avatar = avatar,
        email = email,
        accessToken = AccessToken(kid, tokenType, macKey, macAlgorithm, scope.split(' ').filter { it.isNotEmpty() }.toSet()),
        sdkToken = sdkToken?.let { SdkToken(it.kid, it.macKey) },
    )
}
