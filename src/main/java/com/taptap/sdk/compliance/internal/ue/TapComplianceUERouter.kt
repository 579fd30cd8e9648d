/*
 * Dispatches JSON requests from an engine bridge to TapComplianceUEBridge operations and always
 * answers with a string. route decodes a RouteRequest, finds the RouteMethod whose methodName
 * equals the request's method, and checks that method's needs for an Activity, non-empty params
 * and a callback. It then calls the matching bridge function and returns its result unchanged.
 * Every parse or validation failure, and any Exception thrown while routing, becomes a
 * {"success":false,"message":...} string rather than propagating. nativeOnComplianceEvent is a JNI
 * entry point into native code.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity

import androidx.annotation.Keep

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

@Keep
object TapComplianceUERouter {
    private const val TAG = "TapComplianceUERouter"

    /**
     * The checks run before the dispatch so that every !! in the when is covered by a flag on
     * RouteMethod. For example, STARTUP sets requiresActivity and requiresParams, so activity!!
     * and params!! cannot be reached with null values.
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?,
    ): String {
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapComplianceUERouter.route START")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")

            // Empty input or a parse failure both yield null
            val request = (if (requestJson.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<RouteRequest>(requestJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }) ?: return createErrorResponse("Failed to parse route request")

            val method = request.method
            val params = request.params

            // Params are cut to 200 characters for the log, and null params print as "null".
            TapLogger.logi(TAG, "Method: $method, Params: ${params?.take(200)}")

            // Matching is exact and case-sensitive, so "Startup" is rejected as an unknown method.
            val routeMethod = RouteMethod.fromString(method)
                ?: return createErrorResponse("Unknown method: $method")

            if (routeMethod.requiresActivity && activity == null) {
                return createErrorResponse(
                    "Activity is required for ${routeMethod.methodName}"
                )
            }

            // isNullOrEmpty treats an empty params string the same as a missing one.
            if (routeMethod.requiresParams && params.isNullOrEmpty()) {
                return createErrorResponse(
                    "Params is required for ${routeMethod.methodName}"
                )
            }

            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse(
                    "Callback is required for async method: ${routeMethod.methodName}"
                )
            }

            // The when has no else branch and covers every enum entry, so adding a RouteMethod
            // forces a new branch here.
            val result = when (routeMethod) {
                RouteMethod.REGISTER_COMPLIANCE_CALLBACK -> {
                    TapComplianceUEBridge.registerComplianceCallback()
                }
                RouteMethod.UNREGISTER_COMPLIANCE_CALLBACK -> {
                    TapComplianceUEBridge.unregisterComplianceCallback()
                }
                RouteMethod.SET_SHOW_SWITCH_ACCOUNT -> {
                    TapComplianceUEBridge.setShowSwitchAccount(params!!)
                }
                RouteMethod.SET_USE_AGE_RANGE -> {
                    TapComplianceUEBridge.setUseAgeRange(params!!)
                }
                RouteMethod.STARTUP -> {
                    TapComplianceUEBridge.startup(activity!!, params!!)
                }
                RouteMethod.EXIT -> {
                    TapComplianceUEBridge.exit()
                }
                RouteMethod.CHECK_PAYMENT_LIMIT -> {
                    TapComplianceUEBridge.checkPaymentLimit(activity!!, params!!, callback!!)
                }
                RouteMethod.SUBMIT_PAYMENT -> {
                    TapComplianceUEBridge.submitPayment(params!!, callback!!)
                }
                RouteMethod.GET_AGE_RANGE -> {
                    TapComplianceUEBridge.getAgeRange()
                }
                RouteMethod.GET_USER_REMAIN_TIME -> {
                    TapComplianceUEBridge.getUserRemainTime()
                }
                RouteMethod.GET_CURRENT_ACCESS_TOKEN -> {
                    TapComplianceUEBridge.getCurrentAccessToken()
                }
            }

            // Access tokens are kept out of the log
            val loggedResult = if (routeMethod == RouteMethod.GET_CURRENT_ACCESS_TOKEN) "<redacted>" else result
            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}, result: $loggedResult")
            TapLogger.logi(TAG, "========================================")
            result
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * The body is in a native library, so a call fails with UnsatisfiedLinkError unless that
     * library is loaded and registers this symbol.
     */
    @JvmStatic
    external fun nativeOnComplianceEvent(code: Int, payload: String)

    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }

    private fun createErrorResponse(message: String): String {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b\c becomes a\"b\\c.
        // Control characters are then written as \u escapes.
        val escapedMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
        return """{"success":false,"message":"$escapedMessage"}"""
    }

    /**
     * method has no default, so JSON without it fails to decode and route reports a parse failure.
     * A missing params field decodes as null.
     */
    @Serializable
    data class RouteRequest(val method: String, val params: String? = null)

    /**
     * Each entry passes all four arguments by position. The flags are what route checks before
     * dispatch, and isAsync means the bridge receives the callback.
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false,
    ) {
        REGISTER_COMPLIANCE_CALLBACK("registerComplianceCallback", false, false, false),
        UNREGISTER_COMPLIANCE_CALLBACK("unregisterComplianceCallback", false, false, false),
        SET_SHOW_SWITCH_ACCOUNT("setShowSwitchAccount", false, true, false),
        SET_USE_AGE_RANGE("setUseAgeRange", false, true, false),
        STARTUP("startup", true, true, false),
        EXIT("exit", false, false, false),
        CHECK_PAYMENT_LIMIT("checkPaymentLimit", true, true, true),
        SUBMIT_PAYMENT("submitPayment", false, true, true),
        GET_AGE_RANGE("getAgeRange", false, false, false),
        GET_USER_REMAIN_TIME("getUserRemainTime", false, false, false),
        GET_CURRENT_ACCESS_TOKEN("getCurrentAccessToken", false, false, false);

        companion object {
            /**
             * Finds the first entry whose methodName equals the input, scanning entries in
             * declaration order. It returns null when nothing matches.
             */
            fun fromString(methodName: String): RouteMethod? {
                return entries.find { it.methodName == methodName }
            }
        }
    }
}
