/*
 * Runs the compliance flow. startup stores the user, shows loading and fetches the app config.
 * checkUserIdentification fetches the identity state: by GET, or by POST with the openId when a
 * Tap account is logged in. handleVerifyResult either stores that state and reports success, or
 * reports a limit code and opens a blocking dialog. Requests run as MainScope coroutines and
 * report to the given TapTapCallback. Once a state is stored, its access token is sent as a
 * header.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import android.os.SystemClock
import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put
import java.util.concurrent.CopyOnWriteArrayList

internal object TapComplianceInternal {
    /**
     * These numbers are exactly what onComplianceResult receives.
     */
    const val LOGIN_SUCCESS = 500
    const val EXITED = 1000
    const val SWITCH_ACCOUNT = 1001
    const val DURATION_LIMIT = 1050
    const val AGE_LIMIT = 1100
    const val INVALID_CLIENT_OR_NETWORK_ERROR = 1200
    const val REAL_NAME_STOP = 9002

    /**
     * Copy-on-write iteration lets a callback unregister itself while being notified.
     */
    val callbacks = CopyOnWriteArrayList<TapTapComplianceCallback>()
    var showSwitchAccount = false
    /**
     * When false, getAgeRange reports -1 even after a successful check.
     */
    private var useAgeRange = true
    private var userId: String? = null
    private var config: RealNameConfig? = null
    private var state: IdentityVerifyState? = null
    /**
     * Holds elapsedRealtime at the last success; it is the base for the remaining-time countdown
     * and is unaffected by wall-clock changes.
     */
    private var verifiedAt = 0L
    /**
     * Request callbacks run on the main thread.
     */
    private val scope = MainScope()
    private val api: ComplianceApiService by lazy { TapNetwork.create(ComplianceApiService::class.java) }

    fun setUseAgeRange(use: Boolean) {
        useAgeRange = use
    }

    fun startup(activity: Activity, userId: String) {
        // A blank id only logs; no callback is ever told.
        if (userId.isBlank()) return logError("startup: userId is blank")
        this.userId = userId
        // Cleared so the config request carries no old token and the getters reset.
        state = null
        ComplianceUIHelper.showLoading(activity)
        request(StartupTapTapCallback(activity)) {
            decode<RealNameConfig>(get("config", mapOf("client_id" to TapTapKit.sdkOptions.clientId))).also { config = it }
        }
    }

    fun checkUserIdentification(activity: Activity) {
        // Returns silently when no user is started, for example after exit or a switch.
        val query = mapOf("user_id" to (userId ?: return))
        val openId = ServiceManager.getService(LoginService::class.java)?.currentTapAccount?.openId
        if (openId == null) {
            request(VerifyFromServerCallback(activity)) { decode(get("identity", query)) }
        } else {
            request(VerifyWithTapTokenCallback(activity)) {
                decode(post("identity", query, buildJsonObject { put("openId", openId) }))
            }
        }
    }

    fun handleVerifyResult(activity: Activity, result: IdentityVerifyState) {
        // Without a config the limit is 0, which turns the age check off.
        val ageLimit = config?.ageLimit ?: 0
        // Checks run in order: identity, then age, then time. With limit 16, an ageRange of 8 or
        // -1 gives AGE_LIMIT.
        when {
            !result.identified -> block(activity, REAL_NAME_STOP, "实名认证", "根据国家相关规定，游戏用户需完成实名认证后才能进入游戏。")
            ageLimit > 0 && result.ageRange < ageLimit -> block(activity, AGE_LIMIT, "年龄限制", "本游戏适合 $ageLimit 岁及以上用户。")
            result.remainingTime <= 0 -> block(activity, DURATION_LIMIT, "健康游戏提示", "您今日的游戏时间已用完，请注意休息。")
            else -> {
                // The state is stored before notifying, so callbacks already see the new getters.
                state = result
                verifiedAt = SystemClock.elapsedRealtime()
                notifyMessageInternal(LOGIN_SUCCESS, emptyMap())
            }
        }
    }

    fun handleVerifyError(activity: Activity) {
        logError("identity verification failed for ${activity.localClassName}")
        // Reports the error only; no dialog is shown.
        notifyMessageInternal(INVALID_CLIENT_OR_NETWORK_ERROR, mapOf("description" to "网络异常，请稍后重试"))
    }

    fun notifyMessageInternal(code: Int, extras: Map<String, String>) {
        // A throwing callback is logged and does not stop the rest.
        callbacks.forEach { cb -> runCatching { cb.onComplianceResult(code, extras) }.onFailure { logError("compliance callback", it) } }
    }

    fun exit() {
        if (userId == null) return
        userId = null
        state = null
        notifyMessageInternal(EXITED, emptyMap())
    }

    fun getAgeRange(): Int = if (useAgeRange) state?.ageRange ?: -1 else -1

    fun getRemainingTime(): Int = state?.let {
        // For example, with 3600 s and 90.5 s elapsed: 90500/1000 = 90, giving 3510. The result is
        // clamped at 0.
        maxOf(0, it.remainingTime - ((SystemClock.elapsedRealtime() - verifiedAt) / 1000).toInt())
    } ?: 0

    fun getCurrentAccessToken(): String = state?.accessToken ?: ""

    fun checkPaymentLimit(amount: Int, callback: TapTapCallback<CheckPaymentResult>) =
        request(callback) { decode(post("payment/check", emptyMap(), amountBody(amount))) }

    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>?) =
        request(SubmitPaymentCallback(callback)) { post("payment/submit", emptyMap(), amountBody(amount)) }

    private fun block(activity: Activity, code: Int, title: String, description: String) {
        // Clears the stored state, so the getters reset and no token header is sent.
        state = null
        notifyMessageInternal(code, mapOf("title" to title, "description" to description))
        // When null, the dialog has no switch button. A switch clears the user, so exit and
        // checkUserIdentification do nothing until the next startup.
        val switch = if (showSwitchAccount) {
            { userId = null; notifyMessageInternal(SWITCH_ACCOUNT, emptyMap()) }
        } else null
        ComplianceUIHelper.showLimitTip(activity, title, description, ::exit, switch)
    }

    private fun amountBody(amount: Int) = buildJsonObject { put("amount", amount) }

    /**
     * Any Exception from the call, whether network or decode, becomes onFail with code -1.
     * onSuccess is outside the try, so its own exceptions are not reported as failures.
     */
    private fun <T> request(callback: TapTapCallback<T>, call: suspend () -> T) {
        scope.launch {
            val result = try {
                call()
            } catch (e: Exception) {
                callback.onFail(TapTapException(-1, e.message ?: e.toString(), e))
                return@launch
            }
            callback.onSuccess(result)
        }
    }

    private inline fun <reified T> decode(element: JsonElement): T = TapJson.json.decodeFromJsonElement(element)

    /**
     * For example, "config" becomes baseUrl/compliance/v1/config.
     */
    private fun url(path: String) = "${TapNetwork.baseUrl}/compliance/v1/$path"

    /**
     * The header is sent only once a verified state exists.
     */
    private fun headers() = state?.let { mapOf("Compliance-Token" to it.accessToken) } ?: emptyMap()

    private suspend fun get(path: String, query: Map<String, String>) = api.get(url(path), query, headers())

    private suspend fun post(path: String, query: Map<String, String>, body: JsonObject) =
        api.post(url(path), query, headers(), body)
}
