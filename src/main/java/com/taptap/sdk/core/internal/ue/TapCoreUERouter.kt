/*
 * Turns one JSON request string from the UE plugin into a call on TapCoreUEBridge or
 * TapEventUEBridge, and returns a JSON result string. The request is decoded into RouteRequest,
 * and its method name is looked up in RouteMethod. The enum's flags are checked before a `when`
 * block dispatches to the bridge. Every outcome, including exceptions, is reported as a JSON
 * object with a boolean "success" field, so the caller never sees a thrown error.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.util.Log
import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * TapTap Core UE SDK 路由器
 * 统一路由 UE 插件的调用到对应的方法
 * 路由调用使用 JSON 字符串接收请求（包含 method 和 params JSON 字符串）
 * 输出到 UE 的都是 JSON 字符串
 */
@Keep
object TapCoreUERouter {
    /**
     * Used as the tag for both the Android Log output and the TapLogger output.
     */
    private const val TAG = "TapCoreUERouter"

    /**
     * 路由请求数据类
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String?
    )

    /**
     * 支持的方法枚举
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        // Core 方法
        INIT("init", true, true, false),
        ADD_INIT_CALLBACK("addInitCallback", false, false, true),
        IS_INITIALIZED("isInitialized", false, false, false),
        UPDATE_LANGUAGE("updateLanguage", false, true, false),
        SET_PLATFORM_AND_VERSION("setPlatformAndVersion", false, true, false),
        SET_SDK_ARTIFACT("setSDKArtifact", false, true, false),
        SEND_OPEN_LOG("sendOpenLog", false, true, false),
        SET_USER_ID("setUserId", false, true, false),
        CLEAR_USER("clearUser", false, false, false),
        GET_DEVICE_ID("getDeviceId", false, false, false),
        LOG_EVENT("logEvent", false, true, false),
        
        // Event 方法
        LOG_PURCHASE_EVENT("logPurchaseEvent", false, true, false),
        DEVICE_INITIALIZE("deviceInitialize", false, true, false),
        DEVICE_UPDATE("deviceUpdate", false, true, false),
        DEVICE_ADD("deviceAdd", false, true, false),
        USER_INITIALIZE("userInitialize", false, true, false),
        USER_UPDATE("userUpdate", false, true, false),
        USER_ADD("userAdd", false, true, false),
        ADD_COMMON_PROPERTY("addCommonProperty", false, true, false),
        ADD_COMMON_PROPERTIES("addCommonProperties", false, true, false),
        CLEAR_COMMON_PROPERTY("clearCommonProperty", false, true, false),
        CLEAR_COMMON_PROPERTIES("clearCommonProperties", false, true, false),
        CLEAR_ALL_COMMON_PROPERTIES("clearAllCommonProperties", false, false, false),
        SET_OAID("setOAID", false, true, false),
        LOG_DEVICE_LOGIN("logDeviceLogin", false, false, false),
        REGISTER_DYNAMIC_PROPERTIES("registerDynamicProperties", false, false, false);

        /**
         * The wire names are listed in the constructor arguments, so renaming an enum constant
         * does not change what UE must send.
         */
        companion object {
            /**
             * This is a linear, case-sensitive match on methodName, so "Init" does not resolve. It
             * returns null for an unknown name, and route turns that null into an "Unknown method"
             * error.
             */
            fun fromString(methodName: String): RouteMethod? {
                return values().find { it.methodName == methodName }
            }

            /**
             * Returns the names in declaration order, one per constant.
             */
            fun getAllMethodNames(): List<String> {
                return values().map { it.methodName }
            }
        }
    }

    /**
     * 路由方法调用（通过 JSON 字符串）
     * @param activity Activity（某些方法需要）
     * @param requestJson 请求的 JSON 字符串，包含 method 和 params 字段
     * @param callback 异步回调（某些方法需要）
     * @return 方法执行结果的 JSON 字符串
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?
    ): String {
        // An early `return` inside this try leaves route directly with an error string. Any
        // exception, including JSONException from malformed params or one thrown by a bridge call,
        // lands in the catch block.
        return try {
            Log.i(TAG, "========================================")
            Log.i(TAG, "Routing request: $requestJson")
            TapLogger.logi(TAG, "Routing request: $requestJson")

            // 解析请求 JSON 字符串
            val request = TapJson.decodeFromStringOrNull<RouteRequest>(requestJson)
                ?: return createErrorResponse("Failed to parse route request")

            // After decoding, method is a non-null String, but params may be null when the field
            // is absent.
            val method = request.method
            val params = request.params

            // Only the first 100 characters of params are logged, so large property payloads do
            // not flood logcat.
            Log.i(TAG, "Method: $method, Params: ${params?.take(100)}")

            // 根据方法名分发
            val routeMethod = RouteMethod.fromString(method)
                ?: return createErrorResponse("Unknown method: $method")

            // 验证参数
            if (routeMethod.requiresActivity && activity == null) {
                // The checks run in a fixed order: activity, then params, then callback, and only
                // the first failure is reported. For example, "init" with a null activity and
                // empty params returns the Activity error.
                return createErrorResponse("Activity is required for ${routeMethod.methodName} method")
            }

            // Both a null value and an empty string count as missing. After this check, the
            // `params!!` in every branch whose constant sets requiresParams cannot be null.
            if (routeMethod.requiresParams && (params == null || params.isEmpty())) {
                return createErrorResponse("Params is required for ${routeMethod.methodName} method")
            }

            // Only ADD_INIT_CALLBACK sets isAsync, so this is the only route that rejects a null
            // callback.
            if (routeMethod.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
            }

            // 执行路由
            val result = when (routeMethod) {
                // Core 方法
                RouteMethod.INIT -> {
                    // The `!!` here relies on INIT being flagged with both requiresActivity and
                    // requiresParams, which the checks above already enforced.
                    TapCoreUEBridge.init(activity!!, params!!)
                }

                RouteMethod.ADD_INIT_CALLBACK -> {
                    if (callback == null) {
                        return createErrorResponse("Callback is required for addInitCallback")
                    }
                    TapCoreUEBridge.addInitCallback(callback)
                    // The reply carries no data. It only tells UE that the callback was
                    // registered.
                    createAsyncResponse()
                }

                RouteMethod.IS_INITIALIZED -> {
                    val initialized = TapCoreUEBridge.isInitialized()
                    // The Boolean is sent as a string, so the reply is
                    // {"success":true,"data":"true"} rather than a JSON boolean.
                    createSuccessResponse(initialized.toString())
                }

                RouteMethod.UPDATE_LANGUAGE -> {
                    // The params string itself must be an integer, not a JSON object. "2" becomes
                    // updateLanguage(2), while "en" returns "Invalid language code: en".
                    val languageCode = params!!.toIntOrNull()
                        ?: return createErrorResponse("Invalid language code: $params")
                    TapCoreUEBridge.updateLanguage(languageCode)
                }

                RouteMethod.SET_PLATFORM_AND_VERSION -> {
                    // Params must parse as a JSON object, or JSONObject throws and the catch block
                    // reports a route error. A missing key becomes an empty string through
                    // optString's default.
                    val json = JSONObject(params!!)
                    TapCoreUEBridge.setPlatformAndVersion(
                        json.optString("platform", ""),
                        json.optString("version", "")
                    )
                }

                RouteMethod.SET_SDK_ARTIFACT -> {
                    val json = JSONObject(params!!)
                    TapCoreUEBridge.setSDKArtifact(
                        json.optString("artifact", "")
                    )
                }

                RouteMethod.SEND_OPEN_LOG -> {
                    val json = JSONObject(params!!)
                    TapCoreUEBridge.sendOpenLog(
                        json.optString("project", ""),
                        json.optString("version", ""),
                        json.optString("action", ""),
                        json.optString("properties", "")
                    )
                }

                RouteMethod.SET_USER_ID -> {
                    val json = JSONObject(params!!)
                    TapCoreUEBridge.setUserId(
                        json.optString("userId", ""),
                        json.optString("properties", "").takeIf { it.isNotEmpty() }
                    )
                }

                RouteMethod.CLEAR_USER -> {
                    TapCoreUEBridge.clearUser()
                }

                RouteMethod.GET_DEVICE_ID -> {
                    val deviceId = TapCoreUEBridge.getDeviceId()
                    // The device id is placed inside quotes in the data field, unescaped.
                    createSuccessResponse(deviceId)
                }

                RouteMethod.LOG_EVENT -> {
                    val json = JSONObject(params!!)
                    TapCoreUEBridge.logEvent(
                        json.optString("eventName", ""),
                        json.optString("properties", "").takeIf { it.isNotEmpty() }
                    )
                }

                // Event 方法
                RouteMethod.LOG_PURCHASE_EVENT -> {
                    // Event methods that take raw params forward the whole string unchanged. Any
                    // parsing is left to TapEventUEBridge.
                    TapEventUEBridge.logPurchasedEvent(params)
                }

                RouteMethod.DEVICE_INITIALIZE -> {
                    TapEventUEBridge.deviceInitialize(params)
                }

                RouteMethod.DEVICE_UPDATE -> {
                    TapEventUEBridge.deviceUpdate(params)
                }

                RouteMethod.DEVICE_ADD -> {
                    TapEventUEBridge.deviceAdd(params)
                }

                RouteMethod.USER_INITIALIZE -> {
                    TapEventUEBridge.userInitialize(params)
                }

                RouteMethod.USER_UPDATE -> {
                    TapEventUEBridge.userUpdate(params)
                }

                RouteMethod.USER_ADD -> {
                    TapEventUEBridge.userAdd(params)
                }

                RouteMethod.ADD_COMMON_PROPERTY -> {
                    val json = JSONObject(params!!)
                    // optString without a default returns an empty string for a missing key in
                    // org.json.
                    TapEventUEBridge.addCommonProperty(
                        json.optString("key"),
                        json.optString("value")
                    )
                }

                RouteMethod.ADD_COMMON_PROPERTIES -> {
                    TapEventUEBridge.addCommonProperties(params)
                }

                RouteMethod.CLEAR_COMMON_PROPERTY -> {
                    val json = JSONObject(params!!)
                    TapEventUEBridge.clearCommonProperty(json.optString("key"))
                }

                RouteMethod.CLEAR_COMMON_PROPERTIES -> {
                    val json = JSONObject(params!!)
                    // "keys" is read with optString and passed on as one string, whatever JSON
                    // type it holds in the request.
                    TapEventUEBridge.clearCommonProperties(json.optString("keys"))
                }

                RouteMethod.CLEAR_ALL_COMMON_PROPERTIES -> {
                    TapEventUEBridge.clearAllCommonProperties()
                }

                RouteMethod.SET_OAID -> {
                    val json = JSONObject(params!!)
                    TapEventUEBridge.setOAID(json.optString("oaid"))
                }

                RouteMethod.LOG_DEVICE_LOGIN -> {
                    TapEventUEBridge.logDeviceLoginEvent()
                }

                RouteMethod.REGISTER_DYNAMIC_PROPERTIES -> {
                    TapEventUEBridge.registerDynamicProperties()
                }
            }

            // `result` is the value of whichever `when` branch ran. Every branch must therefore
            // yield the JSON string that becomes route's return value.
            Log.i(TAG, "Route success: ${routeMethod.methodName}, result: $result")
            Log.i(TAG, "========================================")
            TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}")
            result

        } catch (e: Exception) {
            // The error is logged at info level through Log but at error level through TapLogger,
            // with the stack trace.
            Log.i(TAG, "Route error: ${e.message}")
            Log.i(TAG, "========================================")
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            // The exception message is escaped by createErrorResponse. A null message appears as
            // the text "null".
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * 创建成功响应的 JSON 字符串
     */
    private fun createSuccessResponse(): String {
        // Returns a fixed success object with no data field.
        return """{"success":true}"""
    }

    /**
     * 创建带数据的成功响应的 JSON 字符串
     */
    private fun createSuccessResponse(data: String?): String {
        // Kotlin string templates render a null data as the literal text null, giving
        // "data":"null".
        return """{"success":true,"data":"$data"}"""
    }

    /**
     * 创建错误响应的 JSON 字符串
     */
    private fun createErrorResponse(message: String): String {
        // Backslashes, double quotes and control characters in the message are escaped so the
        // output stays valid JSON. For example a"b becomes a\"b.
        val escapedMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
        // The escaped message sits inside quotes. For example, Unknown method: x"y yields
        // {"success":false,"message":"Unknown method: x\"y"}.
        return """{"success":false,"message":"$escapedMessage"}"""
    }

    /**
     * 创建异步响应的 JSON 字符串
     */
    private fun createAsyncResponse(): String {
        // Marks the call as accepted for asynchronous handling. It is returned after the callback
        // is handed to TapCoreUEBridge.addInitCallback.
        return """{"success":true,"async":true}"""
    }
}
