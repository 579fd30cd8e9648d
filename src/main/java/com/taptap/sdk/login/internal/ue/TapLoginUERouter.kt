/*
 * Parses a JSON request holding a method name and an optional params string, maps the name to a
 * RouteMethod entry, checks that entry's needs against the given activity, params and callback,
 * then calls TapLoginUEBridge and returns its string. A parse failure, an unknown name, a failed
 * check or a thrown exception all come back as a JSON object with success false and a message,
 * rather than propagating. The checks run before dispatch, which is what lets the dispatch branch
 * use non-null assertions.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable

/**
 * TapLogin UE 路由器
 *
 * 作为 UE 桥接层的门面，负责：
 * - 解析 JSON 路由请求
 * - 路由到对应的桥接方法
 * - 错误处理和参数校验
 */
@Keep
internal object TapLoginUERouter {

    private const val TAG = "TapLoginUERouter"

    /**
     * RouteRequest 的 method 字段使用字符串。
     * 解析失败时，捕获异常并返回有意义的错误消息，而非直接崩溃。
     */
    @Serializable
    internal data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * 支持的方法，标记参数和行为，集中校验逻辑
     */
    private enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /**
         * Only this entry needs an activity, params and a callback; the other two keep all flags
         * false and so pass every check.
         */
        LOGIN_WITH_SCOPES("loginWithScopes", requiresActivity = true, requiresParams = true, isAsync = true),
        LOGOUT("logout"),
        GET_CURRENT_ACCOUNT("getCurrentAccount");

        companion object {
            fun fromString(methodName: String): RouteMethod? {
                // The match is exact and case-sensitive, so "Logout" gives null and the caller
                // answers "Unknown method: Logout".
                return values().find { it.methodName == methodName }
            }
        }
    }

    /**
     * 通过桥接层路由请求
     *
     * @param activity Android 上下文
     * @param requestJson JSON 格式的路由请求
     * @param callback 异步操作的回调
     * @return 结果 JSON 字符串
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String {
        // The catch covers exceptions thrown while parsing the JSON and those thrown inside the
        // bridge calls.
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapLoginUERouter.route START")
            TapLogger.logi(TAG, "Activity: ${activity?.javaClass?.simpleName ?: "null"}")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")

            // 解析请求
            TapLogger.logi(TAG, "Parsing route request...")
            val routeRequest = TapJson.fromJson<RouteRequest>(requestJson)
            // A null parse result is reported here, while a thrown parse exception is reported by
            // the catch below with its own message.
            if (routeRequest == null) {
                val error = "Failed to parse route request"
                TapLogger.loge(TAG, error)
                return createErrorResponse(error)
            }

            val methodName = routeRequest.method
            val params = routeRequest.params

            // 解析方法枚举
            val method = RouteMethod.fromString(methodName)
                ?: return createErrorResponse("Unknown method: $methodName")

            // 集中校验
            if (method.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${method.methodName} method")
            }
            // isNullOrEmpty means an empty params string is rejected just like a missing one.
            if (method.requiresParams && params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${method.methodName} method")
            }
            if (method.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${method.methodName}")
            }

            // 路由到对应的桥接方法
            val result: String = when (method) {
                RouteMethod.LOGIN_WITH_SCOPES -> {
                    // The three assertions hold only because the checks above reject null
                    // activity, null or empty params and null callback for this entry; changing
                    // its flags requires revisiting them.
                    TapLoginUEBridge.loginWithScopes(activity!!, params!!, callback!!)
                }

                RouteMethod.LOGOUT -> {
                    // These branches ignore any activity, params or callback that was passed.
                    TapLoginUEBridge.logout()
                }

                RouteMethod.GET_CURRENT_ACCOUNT -> {
                    TapLoginUEBridge.getCurrentAccount()
                }
            }

            TapLogger.logi(TAG, "Route success: ${method.methodName}")
            result
        } catch (e: Exception) {
            // If the exception has no message, the text becomes "Route error: null".
            val error = "Route error: ${e.message}"
            TapLogger.loge(TAG, error, e)
            return createErrorResponse(error)
        }
    }

    private fun createErrorResponse(error: String): String {
        val escapedError = error.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { String.format("\\u%04x", it.value[0].code) }
        // The escaped text is placed inside a hand-built JSON string literal.
        return "{\"success\":false,\"message\":\"$escapedError\"}"
    }

    private fun createSuccessResponse(): String {
        return "{\"success\":true}"
    }

    private fun createSuccessResponse(data: String): String {
        return "{\"success\":true,\"data\":\"$data\"}"
    }

    private fun createAsyncResponse(): String {
        return "{\"success\":true,\"async\":true}"
    }
}
