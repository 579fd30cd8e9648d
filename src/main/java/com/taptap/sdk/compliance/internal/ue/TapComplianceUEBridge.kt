/*
 * Exposes the compliance SDK to an engine bridge as static calls that each return a small JSON
 * status string instead of throwing. The synchronous calls run inside safeExecute, which turns any
 * Exception into an error response. The two payment calls keep their own try/catch, return an
 * async marker at once and later hand a second JSON string to the EngineBridgeCallback. Compliance
 * events travel the other way: registerComplianceCallback installs a listener that forwards each
 * event code and its extras as JSON to TapComplianceUERouter. The registeredCallback field keeps
 * that listener so unregisterComplianceCallback can remove the same instance.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import androidx.annotation.Keep
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.TapTapComplianceCallback
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/**
 * Unreal Engine bridge for TapTap Compliance SDK.
 *
 * All public methods are static and return a JSON String. The JSON contract is:
 *
 *   Success (sync):  {"success":true}
 *   Success (data):  {"success":true,"data":{...}}
 *   Async:           {"success":true,"async":true}
 *   Error:           {"success":false,"message":"..."}
 *
 * Async operations (checkPaymentLimit, submitPayment) deliver their results later
 * through the given EngineBridgeCallback.
 */
@Keep
object TapComplianceUEBridge {

    private const val TAG = "TapComplianceUEBridge"

    /**
     * Holds the listener last installed by registerComplianceCallback. It is null before any
     * registration and after unregisterComplianceCallback, which reads it to hand the identical
     * object back to the SDK.
     */
    private var registeredCallback: TapTapComplianceCallback? = null

    /**
     * Create standardized success response.
     */
    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }

    /**
     * Create standardized success response with data.
     */
    internal fun createSuccessResponse(data: String): String {
        // The data is inserted verbatim, not quoted, so callers must pass an already serialized
        // JSON value; every caller here passes JSONObject.toString().
        return """{"success":true,"data":$data}"""
    }

    /**
     * Create standardized async response (result delivered later via callback).
     */
    private fun createAsyncResponse(): String {
        return """{"success":true,"async":true}"""
    }

    /**
     * Create standardized error response.
     */
    internal fun createErrorResponse(message: String): String {
        // quote() escapes and wraps the message so the result stays valid JSON
        val escapedMessage = JSONObject.quote(message)
        // For example, the message He said "no" ends up as "He said \"no\"" in the message field.
        return """{"success":false,"message":$escapedMessage}"""
    }

    /**
     * Safely execute a block and return error response on failure.
     */
    private inline fun safeExecute(methodName: String, block: () -> String): String {
        // Because the function is inline, the block can leave early with return@safeExecute; a
        // null exception message produces the text "Error: null".
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ==================== Startup ====================

    @JvmStatic
    fun startup(activity: Activity, paramsJson: String): String {
        return safeExecute("startup") {
            // Checked before any parsing, so a destroyed or finishing Activity is never passed on
            // to the SDK.
            if (activity.isDestroyed || activity.isFinishing) {
                return@safeExecute createErrorResponse("Activity is destroyed or finishing")
            }

            // Malformed JSON throws here, and safeExecute turns it into an error response.
            val json = JSONObject(paramsJson)
            // A missing key yields an empty string, which the blank check below rejects, as it
            // does a value made only of spaces.
            val userId = json.optString("userId", "")

            TapLogger.logi(TAG, "startup: userId=$userId")

            if (userId.isBlank()) {
                return@safeExecute createErrorResponse("userId is required")
            }

            // Nothing from the SDK startup is returned here, so the success response only means
            // the request was handed on; its outcome arrives later as compliance callback events.
            runOnMain {
                TapTapCompliance.startup(activity, userId)
            }

            TapLogger.logi(TAG, "startup: compliance flow started")
            createSuccessResponse()
        }
    }

    // ==================== Query Methods ====================

    @JvmStatic
    fun getCurrentAccessToken(): String {
        return safeExecute("getCurrentAccessToken") {
            val token = TapTapCompliance.getCurrentAccessToken()
            // Only the first ten characters of the token are logged.
            TapLogger.logi(TAG, "getCurrentAccessToken: ${token.take(10)}...")
            val data = JSONObject().apply {
                put("token", token)
            }.toString()
            // The result has the form {"success":true,"data":{"token":"..."}}.
            createSuccessResponse(data)
        }
    }

    @JvmStatic
    fun getAgeRange(): String {
        return safeExecute("getAgeRange") {
            val ageRange = TapTapCompliance.getAgeRange()
            TapLogger.logi(TAG, "getAgeRange: $ageRange")
            val data = JSONObject().apply {
                put("ageRange", ageRange)
            }.toString()
            createSuccessResponse(data)
        }
    }

    @JvmStatic
    fun getUserRemainTime(): String {
        return safeExecute("getUserRemainTime") {
            // The engine side reads this value under the key remainTime, not the SDK method's
            // name.
            val remainTime = TapTapCompliance.getRemainingTime()
            TapLogger.logi(TAG, "getUserRemainTime: $remainTime")
            val data = JSONObject().apply {
                put("remainTime", remainTime)
            }.toString()
            createSuccessResponse(data)
        }
    }

    // ==================== Async Operations ====================

    @JvmStatic
    fun submitPayment(
        paramsJson: String,
        callback: EngineBridgeCallback
    ): String {
        // Uses its own try/catch rather than safeExecute, because the caller receives both this
        // immediate response and a later one through the callback.
        return try {
            val json = JSONObject(paramsJson)
            // optInt falls back to 0 when "amount" is missing or not numeric; {"amount":600} and
            // {"amount":"600"} both give 600.
            val totalFee = json.optInt("amount", 0)
            TapLogger.logi(TAG, "submitPayment: amount=$totalFee")

            // Called directly on the calling thread, whereas checkPaymentLimit goes through
            // runOnMain.
            TapTapCompliance.submitPayment(totalFee, object : TapTapCallback<JsonElement> {
                override fun onSuccess(result: JsonElement) {
                    TapLogger.logi(TAG, "submitPayment success")
                    // The JsonElement result is not forwarded; the engine only receives a plain
                    // success.
                    callback.onResult(createSuccessResponse())
                }

                override fun onFail(exception: TapTapException) {
                    TapLogger.loge(TAG, "submitPayment failed: ${exception.message}", exception)
                    // A null exception message is replaced with fixed text, so the message field
                    // always holds a string.
                    callback.onResult(createErrorResponse(exception.message ?: "submitPayment failed"))
                }
            })

            // Returned as soon as the request is handed off; the real outcome comes through
            // callback.onResult.
            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "submitPayment error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    @JvmStatic
    fun checkPaymentLimit(
        activity: Activity,
        paramsJson: String,
        callback: EngineBridgeCallback
    ): String {
        return try {
            if (activity.isDestroyed || activity.isFinishing) {
                // This is a non-local return from the function, so the caller gets only this error
                // and the callback is never invoked.
                return createErrorResponse("Activity is destroyed or finishing")
            }

            val json = JSONObject(paramsJson)
            val totalFee = json.optInt("amount", 0)
            TapLogger.logi(TAG, "checkPaymentLimit: amount=$totalFee")

            runOnMain {
                TapTapCompliance.checkPaymentLimit(activity, totalFee, object : TapTapCallback<CheckPaymentResult> {
                    override fun onSuccess(result: CheckPaymentResult) {
                        TapLogger.logi(TAG, "checkPaymentLimit success: status=${result.status}, title=${result.title}")
                        val data = JSONObject().apply {
                            // The boolean status is encoded as 1 or 0, so a passing check gives
                            // {"status":1,"title":...,"description":...}.
                            put("status", if (result.status) 1 else 0)
                            put("title", result.title)
                            put("description", result.description)
                        }
                        callback.onResult(createSuccessResponse(data.toString()))
                    }

                    override fun onFail(exception: TapTapException) {
                        TapLogger.loge(TAG, "checkPaymentLimit failed: ${exception.message}", exception)
                        callback.onResult(createErrorResponse(exception.message ?: "checkPaymentLimit failed"))
                    }
                })
            }

            createAsyncResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "checkPaymentLimit error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    // ==================== Callback Management ====================

    @JvmStatic
    fun registerComplianceCallback(): String {
        return safeExecute("registerComplianceCallback") {
            TapLogger.logi(TAG, "registerComplianceCallback: registering native compliance callback")

            val callback = object : TapTapComplianceCallback {
                override fun onComplianceResult(code: Int, extra: Map<String, Any?>?) {
                    TapLogger.logi(TAG, "onComplianceResult: code=$code, extra=$extra")
                    // Each entry is copied with JSONObject.put. Null extras are sent as an empty
                    // string rather than "{}", so the router side must treat empty text as meaning
                    // no extras.
                    val extraJson = if (extra != null) {
                        JSONObject().apply {
                            extra.forEach { (key, value) ->
                                put(key, value)
                            }
                        }.toString()
                    } else {
                        ""
                    }
                    TapComplianceUERouter.nativeOnComplianceEvent(code, extraJson)
                }
            }

            // Kept so that unregisterComplianceCallback can pass this same instance back to the
            // SDK.
            registeredCallback = callback
            TapTapCompliance.registerComplianceCallback(callback)
            TapLogger.logi(TAG, "registerComplianceCallback: native compliance callback registered")
            createSuccessResponse()
        }
    }

    @JvmStatic
    fun unregisterComplianceCallback(): String {
        return safeExecute("unregisterComplianceCallback") {
            // When nothing is registered, the call still returns success, so calling it repeatedly
            // gives the same response.
            val callback = registeredCallback
            if (callback != null) {
                TapTapCompliance.unregisterComplianceCallback(callback)
                registeredCallback = null
                TapLogger.logi(TAG, "unregisterComplianceCallback: callback unregistered")
            } else {
                TapLogger.logi(TAG, "unregisterComplianceCallback: no callback registered, skipping")
            }
            createSuccessResponse()
        }
    }

    // ==================== Settings ====================

    @JvmStatic
    fun setShowSwitchAccount(paramsJson: String): String {
        return safeExecute("setShowSwitchAccount") {
            val json = JSONObject(paramsJson)
            // Defaults to false when the key is absent.
            val show = json.optBoolean("showSwitchAccount", false)
            TapLogger.logi(TAG, "setShowSwitchAccount: $show")
            TapTapCompliance.setShowSwitchAccount(show)
            TapLogger.logi(TAG, "setShowSwitchAccount: success")
            createSuccessResponse()
        }
    }

    @JvmStatic
    fun setUseAgeRange(paramsJson: String): String {
        return safeExecute("setUseAgeRange") {
            val json = JSONObject(paramsJson)
            // Defaults to true, unlike setShowSwitchAccount, so a missing key turns age range on;
            // the value goes through TapComplianceInternal rather than TapTapCompliance.
            val use = json.optBoolean("useAgeRange", true)
            TapLogger.logi(TAG, "setUseAgeRange: $use")
            TapComplianceInternal.setUseAgeRange(use)
            TapLogger.logi(TAG, "setUseAgeRange: success")
            createSuccessResponse()
        }
    }

    // ==================== Lifecycle ====================

    @JvmStatic
    fun exit(): String {
        return safeExecute("exit") {
            TapLogger.logi(TAG, "exit: exiting compliance")
            // registeredCallback is left as it is here; removing the listener remains a separate
            // call to unregisterComplianceCallback.
            TapTapCompliance.exit()
            TapLogger.logi(TAG, "exit: success")
            createSuccessResponse()
        }
    }
}
