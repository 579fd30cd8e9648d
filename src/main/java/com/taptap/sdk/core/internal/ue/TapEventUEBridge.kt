/*
 * Exposes TapTapEvent operations as static methods that take plain strings, often JSON text, and
 * return a JSON status string instead of throwing. Every public method except getDeviceId runs its
 * body through safeExecute, which logs entry and exit and turns any exception into an error
 * response. Each body checks its arguments first and answers with createErrorResponse on bad
 * input. It then forwards to TapTapEvent, logs, and returns createSuccessResponse. Property text
 * is parsed by safeToJson, which gives null on malformed JSON rather than throwing.
 * registerDynamicProperties hands TapTapEvent a callback that pulls properties from native code
 * through EngineBridgeCallbackProxy.
 */
package com.taptap.sdk.core.internal.ue

import android.util.Log
import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallbackProxy
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * TapTapEvent UE 桥接层
 * 提供给虚幻引擎调用的统一接口
 */
@Keep
object TapEventUEBridge {

    /**
     * Shared by the logcat calls in safeExecute and by every TapLogger call.
     */
    private const val TAG = "TapEventUEBridge"

    @JvmStatic
    fun setUserID(userId: String, propertiesJson: String): String = safeExecute("setUserID") {
        when {
            // Only an empty id is rejected; an id made of spaces passes isEmpty and is forwarded.
            userId.isEmpty() -> createErrorResponse("UserId is empty")
            else -> {
                // Malformed propertiesJson becomes null here, so the id is still set without
                // properties and the call still reports success.
                val properties = safeToJson(propertiesJson)
                TapTapEvent.setUserId(userId, properties)
                TapLogger.logi(TAG, "User ID set with properties: $userId")
                createSuccessResponse()
            }
        }
    }

    /**
     * 1. 设置用户ID
     * @param userId 要设置的用户ID
     * @return 操作结果
     */
    @JvmStatic
    fun setUserID(userId: String): String = safeExecute("setUserID") {
        when {
            userId.isEmpty() -> createErrorResponse("UserId is empty")
            else -> {
                TapTapEvent.setUserId(userId)
                TapLogger.logi(TAG, "User ID set: $userId")
                createSuccessResponse()
            }
        }
    }

    /**
     * 2. 设置OAID
     * @param oaid OAID
     * @return 操作结果
     */
    @JvmStatic
    fun setOAID(oaid: String?): String = safeExecute("setOAID") {
        when {
            // Null, empty and whitespace-only values are all rejected; past this branch oaid is
            // smart-cast to a non-null String.
            oaid.isNullOrBlank() -> createErrorResponse("OAID is empty")
            else -> {
                TapTapEvent.setOAID(oaid)
                TapLogger.logi(TAG, "OAID set: $oaid")
                createSuccessResponse()
            }
        }
    }

    /**
     * 3. 设备属性 - 单次设置
     * @param properties 属性JSON (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun deviceInitialize(properties: String?): String = safeExecute("deviceInitialize") {
        // Null input and unparseable text both give props == null, which is forwarded as is, so
        // the response is success either way; the other property methods below share this pattern.
        val props = properties?.let { safeToJson(it) }
        TapTapEvent.deviceInitialize(props)
        TapLogger.logi(TAG, "Device initialized")
        createSuccessResponse()
    }

    /**
     * 4. 设备属性 - 追加或自增 (JSON字符串) 并去重
     * @param properties 属性JSON (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun deviceUpdate(properties: String?): String = safeExecute("deviceUpdate") {
        val props = properties?.let { safeToJson(it) }
        TapTapEvent.deviceUpdate(props)
        TapLogger.logi(TAG, "Device updated")
        createSuccessResponse()
    }

    /**
     * 5. 设备属性 - 追加或自增 (JSON字符串)
     * @param properties 属性JSON (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun deviceAdd(properties: String?): String = safeExecute("deviceAdd") {
        val props = properties?.let { safeToJson(it) }
        TapTapEvent.deviceAdd(props)
        TapLogger.logi(TAG, "Device properties added")
        createSuccessResponse()
    }

    /**
     * 6. 用户属性 - 单次设置 (JSON字符串)
     * @param properties 属性JSON (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun userInitialize(properties: String?): String = safeExecute("userInitialize") {
        val props = properties?.let { safeToJson(it) }
        TapTapEvent.userInitialize(props)
        TapLogger.logi(TAG, "User initialized")
        createSuccessResponse()
    }

    /**
     * 7. 用户属性 - 追加或自增 (JSON字符串) 并去重
     * @param properties 属性JSON (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun userUpdate(properties: String?): String = safeExecute("userUpdate") {
        val props = properties?.let { safeToJson(it) }
        TapTapEvent.userUpdate(props)
        TapLogger.logi(TAG, "User updated")
        createSuccessResponse()
    }

    /**
     * 8. 用户属性 - 追加或自增 (JSON字符串)
     * @param properties 属性JSON (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun userAdd(properties: String?): String = safeExecute("userAdd") {
        val props = properties?.let { safeToJson(it) }
        TapTapEvent.userAdd(props)
        TapLogger.logi(TAG, "User properties added")
        createSuccessResponse()
    }

    /**
     * 9. 事件记录 (JSON字符串)
     * @param name 事件名称
     * @param properties 事件属性 (可选)
     * @return 操作结果
     */
    @JvmStatic
    fun logEvent(name: String, properties: String?): String = safeExecute("logEvent") {
        when {
            // Checked before the properties are parsed, so a blank name fails even when the
            // properties are valid.
            name.isBlank() -> createErrorResponse("Event name is empty")
            else -> {
                val props = properties?.let { safeToJson(it) }
                TapTapEvent.logEvent(name, props)
                TapLogger.logi(TAG, "Event logged: $name")
                createSuccessResponse()
            }
        }
    }

    /**
     * 10. 清除用户信息
     * @return 操作结果
     */
    @JvmStatic
    fun clearUser(): String = safeExecute("clearUser") {
        TapTapEvent.clearUser()
        TapLogger.logi(TAG, "User cleared")
        createSuccessResponse()
    }

    /**
     * 11. 注册动态属性
     * @return 操作结果
     */
    @JvmStatic
    fun registerDynamicProperties(): String = safeExecute("registerDynamicProperties") {
        // 创建动态属性回调并注册
        val dynamicPropertiesCallback = object : TapTapEvent.TapEventDynamicProperties {
            // Runs each time TapTapEvent calls it, not at registration, and each run queries
            // native code afresh. Any exception, such as a JSONException from text that is not an
            // object, is logged, and null is returned in place of properties.
            override fun getDynamicProperties(): JSONObject? {
                return try {
                    val jsonStr = EngineBridgeCallbackProxy.nativeGetDynamicProperties()
                    TapLogger.logi(TAG, "getDynamicProperties from C++: $jsonStr")
                    JSONObject(jsonStr)
                } catch (e: Exception) {
                    TapLogger.loge(TAG, "getDynamicProperties error: ${e.message}")
                    null
                }
            }
        }

        TapTapEvent.registerDynamicProperties(dynamicPropertiesCallback)
        TapLogger.logi(TAG, "registerDynamicProperties registered successfully")
        createSuccessResponse()
    }

    /**
     * 12. 获取设备id
     * @return 设备id，出错时返回空字符串
     */
    @JvmStatic
    fun getDeviceId(): String {
        // Does not use safeExecute and returns the raw id, not a JSON response. A null id and a
        // thrown error both come back as "", so the caller cannot tell them apart.
        return try {
            TapTapEvent.getDeviceId().orEmpty().also {
                TapLogger.logi(TAG, "Device ID: $it")
            }
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
            ""
        }
    }

    /**
     * 自定义公共属性（键值对）
     * @param key: 自定义属性 key
     * @param value: 自定义属性 value
     */
    @JvmStatic
    fun addCommonProperty(key: String?, value: String?): String = safeExecute("addCommonProperty") {
        when {
            key.isNullOrBlank() -> createErrorResponse("Key is empty")
            // Only null is rejected, so an empty string is a valid value; key is smart-cast to
            // non-null by the previous branch.
            value == null -> createErrorResponse("Value is null")
            else -> {
                TapTapEvent.addCommon(key, value)
                TapLogger.logi(TAG, "Common property added: $key = $value")
                createSuccessResponse()
            }
        }
    }

    /**
     * 自定义公共属性（JSON字符串）
     * @param commonJson: 自定义属性 JSON 字符串
     * @return 操作结果
     */
    @JvmStatic
    fun addCommonProperties(commonJson: String?): String = safeExecute("addCommonProperties") {
        // Unlike the device and user methods, a null or unparseable string is reported as an error
        // here, because both give props == null.
        val props = commonJson?.let { safeToJson(it) }
        when {
            props != null -> {
                TapTapEvent.addCommon(props)
                TapLogger.logi(TAG, "Common properties added")
                createSuccessResponse()
            }

            else -> createErrorResponse("Invalid properties JSON")
        }
    }

    /**
     * 移除自定义公共属性
     * @param key 属性键
     * @return 操作结果
     */
    @JvmStatic
    fun clearCommonProperty(key: String?): String = safeExecute("clearCommonProperty") {
        when {
            key.isNullOrBlank() -> createErrorResponse("Key is empty")
            else -> {
                TapTapEvent.clearCommonProperties(key)
                TapLogger.logi(TAG, "Common property cleared: $key")
                createSuccessResponse()
            }
        }
    }

    /**
     * 移除自定义公共属性
     * @param keysJson 属性键 JSON 字符串
     * @return 操作结果
     */
    @JvmStatic
    fun clearCommonProperties(keysJson: String?): String = safeExecute("clearCommonProperties") {
        when {
            keysJson.isNullOrBlank() -> createErrorResponse("Keys JSON is empty")
            else -> {
                // Malformed text throws JSONException here, and safeExecute turns it into "JSON
                // parse error: ...". The text "[]" passes and clears nothing, yet still reports
                // success.
                val jsonArray = JSONArray(keysJson)
                val keys = mutableListOf<String>()

                for (i in 0 until jsonArray.length()) {
                    keys.add(jsonArray.getString(i))
                }

                // The spread operator passes the collected keys as the vararg of
                // clearCommonProperties.
                TapTapEvent.clearCommonProperties(*keys.toTypedArray())
                TapLogger.logi(TAG, "Common properties cleared: ${keys.size} keys")
                createSuccessResponse()
            }
        }
    }

    /**
     * 移除所有自定义公共属性
     * @return 操作结果
     */
    @JvmStatic
    fun clearAllCommonProperties(): String = safeExecute("clearAllCommonProperties") {
        TapTapEvent.clearAllCommonProperties()
        TapLogger.logi(TAG, "All common properties cleared")
        createSuccessResponse()
    }

    /**
     * 17. 记录设备登录事件
     * @return 操作结果
     */
    @JvmStatic
    fun logDeviceLoginEvent(): String = safeExecute("logDeviceLoginEvent") {
        TapTapEvent.logDeviceLoginEvent()
        TapLogger.logi(TAG, "Device login event logged")
        createSuccessResponse()
    }

    /**
     * 记录支付成功
     * @param purchaseEvent 购买事件信息
     * @return 记录结果
     */
    @JvmStatic
    fun logPurchasedEvent(purchaseEvent: String?): String = safeExecute("logPurchasedEvent") {
        when {
            purchaseEvent.isNullOrBlank() -> createErrorResponse("Order JSON is empty")
            else -> {
                // Malformed order text throws here and is answered by safeExecute. optString
                // returns "" for absent keys, so a missing orderId or productName fails the
                // isBlank checks below.
                val orderJson = JSONObject(purchaseEvent)
                val orderId = orderJson.optString("orderId")
                val productName = orderJson.optString("productName")
                // The default of -1 makes a missing amount fail the same check as a negative one.
                // For example, {"orderId":"A1","productName":"Gem"} gives amount -1 and "Amount is
                // negative or missing"; an amount of 0 is accepted.
                val amount = orderJson.optLong("amount", -1)
                // currencyType and paymentMethod are not validated; absent keys are passed on as
                // "".
                val currencyType = orderJson.optString("currencyType")
                val paymentMethod = orderJson.optString("paymentMethod")
                // Null when the key is absent. A nested object value is turned into text by
                // optString and parsed again by safeToJson below.
                val propertiesJson = orderJson.optString("properties", null)

                when {
                    orderId.isBlank() -> createErrorResponse("OrderID is empty")
                    productName.isBlank() -> createErrorResponse("ProductName is empty")
                    amount < 0 -> createErrorResponse("Amount is negative or missing")
                    else -> {
                        val properties = propertiesJson?.let { safeToJson(it) }
                        val purchasedEvent = TapTapPurchasedEvent(
                            orderId,
                            productName,
                            amount,
                            currencyType,
                            paymentMethod,
                            properties
                        )
                        TapTapEvent.logPurchasedEvent(purchasedEvent)
                        TapLogger.logi(TAG, "Purchase event logged: $orderId, $productName, $amount")
                        createSuccessResponse()
                    }
                }
            }
        }
    }

    /**
     * The JSON is assembled by hand, with backslashes, double quotes and control characters
     * escaped. For example, bad "x" becomes {"success":false,"message":"bad \"x\""}.
     */
    private fun createErrorResponse(message: String): String {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b becomes a\"b; in the reverse order it would
        // become a\\"b, which ends the JSON string early.
        val safeMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
        return "{\"success\":false,\"message\":\"$safeMessage\"}"
    }

    /**
     * No caller here passes data, so every success response is {"success":true}. When data is
     * given, its toString is placed inside quotes.
     */
    private fun createSuccessResponse(data: Any? = null): String {
        return if (data != null) {
            "{\"success\":true,\"data\":\"$data\"}"
        } else {
            "{\"success\":true}"
        }
    }

    /**
     * A block that returns createErrorResponse still counts as completed; only thrown exceptions
     * reach the catch branches. JSONException is caught first so that parse failures get their own
     * message prefix. Each failure is logged to logcat and to TapLogger.
     */
    private fun safeExecute(
        methodName: String,
        block: () -> String
    ): String {
        return try {
            Log.i(TAG, ">>> Executing: $methodName")
            val result = block()
            Log.i(TAG, "<<< $methodName completed: $result")
            result
        } catch (e: JSONException) {
            Log.i(TAG, "!!! $methodName JSON error: ${e.message}")
            TapLogger.loge(TAG, "$methodName JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            Log.i(TAG, "!!! $methodName error: ${e.message}")
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Only JSONException is caught here; any other exception propagates to safeExecute and fails
     * the whole call.
     */
    private fun safeToJson(json: String): JSONObject? {
        return try {
            JSONObject(json)
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "safeToJson error = $e")
            null
        }
    }
}
