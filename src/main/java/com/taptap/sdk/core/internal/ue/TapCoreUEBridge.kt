/*
 * Exposes the TapTap core SDK to a game engine as static JVM methods that take plain strings or
 * numbers. Most of them return a small JSON status string built by createSuccessResponse or
 * createErrorResponse. Each of those methods checks its input and hands the work to TapTapEvent,
 * TapTapSdk, PlatformXUA, TapLocalizeUtil or the open-log service. Any exception becomes an error
 * string instead of crossing back into the engine. init parses the config, records the platform
 * user-agent and the isRND flag, then runs TapTapSdk.init on the main thread, so init can report
 * success before initialization has happened; addInitCallback is how the engine learns the real
 * outcome.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.os.Handler
import android.os.Looper

import androidx.annotation.Keep

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.initializer.api.model.Language
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.extensions.jsonToStringMap
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

import kotlinx.serialization.serializer

import org.json.JSONException
import org.json.JSONObject

/**
 * Bridge for engine interop.
 * The engine calls these methods directly through JNI static method calls.
 */
@Keep
object TapCoreUEBridge {

    private const val TAG = "TapCoreUEBridge"
    private const val PLATFORM_NAME = "TapSDK-UE"

    /**
     * Referring to ServiceManagerComponent forces that object to be initialized when this bridge
     * is first loaded, before openLogService asks ServiceManager for anything.
     */
    init { ServiceManagerComponent }

    /**
     * Resolved on the first sendOpenLog call; if the lookup or cast throws, that happens inside
     * sendOpenLog's try and comes back as an error string.
     */
    private val openLogService by lazy {
        ServiceManager.getService(OpenLogService::class.java) as OpenLogService
    }
    /**
     * Built on first use from openLogService, so both lazy values are created together by the
     * first sendOpenLog call.
     */
    private val openlog by lazy {
        openLogService.obtainOpenlog("TapSDKCore", "4.11.0")
    }

    /**
     * Registers a listener for the result of init; only the overloads that carry a session id send
     * anything to the engine.
     */
    @JvmStatic
    fun addInitCallback(callback: EngineBridgeCallback) {
        TapTapSdk.addInitCallback(object : SessionAwareTapInitCallback {
            override fun onInitFail(errorCode: Int, errorMessage: String?) {
                super.onInitFail(errorCode, errorMessage)
            }

            override fun onInitSuccess() {
                super.onInitSuccess()
            }

            // JSONObject.quote adds the surrounding quotes itself, which is why the template
            // leaves message unquoted while session is wrapped as a string: code 5, message bad,
            // session 42 gives {"code":5,"message":"bad","content":"42"}, a different shape from
            // the success/message responses.
            override fun onInitFail(errorCode: Int, errorMessage: String, session: Long) {
                val escapedMessage = JSONObject.quote(errorMessage)
                callback.onResult("""{"code":$errorCode,"message":$escapedMessage,"content":"$session"}""")
            }

            // Success is reported as code 0 with a JSON null message and the session id as a
            // string.
            override fun onInitSuccess(session: Long) {
                callback.onResult("""{"code":0,"message":null,"content":"$session"}""")
            }
        })
    }

    @JvmStatic
    fun clearUser(): String {
        return try {
            TapTapEvent.clearUser()
            TapLogger.logi(TAG, "User cleared")
            createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "clearUser JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "clearUser error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun createErrorResponse(message: String): String {
        // Backslashes, double quotes and control characters in the message are escaped, so bad "x"
        // becomes {"success":false,"message":"bad \"x\""}.
        val escapedMessage = message.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
        return """{"success":false,"message":"$escapedMessage"}"""
    }

    /**
     * Without data the result is just {"success":true}; any data is spliced in unquoted, so it
     * must already be JSON text.
     */
    private fun createSuccessResponse(data: Any? = null): String {
        return if (data == null) {
            """{"success":true}"""
        } else {
            """{"success":true,"data":$data}"""
        }
    }

    /**
     * On the main thread the action runs before this returns; otherwise it is posted and runs
     * later, so the caller does not wait for it and cannot catch what it throws.
     */
    private fun ensureMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post { action() }
        }
    }

    /**
     * Returns the raw id rather than a JSON response; a null id or any failure gives an empty
     * string.
     */
    @JvmStatic
    fun getDeviceId(): String {
        return try {
            val deviceId = TapTapEvent.getDeviceId() ?: ""
            TapLogger.logi(TAG, "Device ID: $deviceId")
            deviceId
        } catch (e: Exception) {
            TapLogger.loge(TAG, "getDeviceId error: ${e.message}", e)
            ""
        }
    }

    /**
     * Checks run in order (activity alive, config not blank, parse, validate), and each failure
     * returns before any global state such as the UA or isRND is changed.
     */
    @JvmStatic
    fun init(activity: Activity, configJson: String): String {
        return try {
            if (activity.isDestroyed || activity.isFinishing) {
                return createErrorResponse("Activity is destroyed or finishing")
            }

            if (configJson.isBlank()) {
                return createErrorResponse("Config JSON is empty")
            }

            val config: TapCoreUEConfig? = if (configJson.isEmpty()) {
                null
            } else {
                // A decode failure is logged and turned into null, which the next check reports as
                // "Failed to parse config JSON".
                try {
                    val json = TapJson.json
                    json.decodeFromString(json.serializersModule.serializer<TapCoreUEConfig>(), configJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            }

            if (config == null) {
                return createErrorResponse("Failed to parse config JSON")
            }

            // validate yields an error message, or null when the config is acceptable.
            config.validate()?.let { error ->
                return createErrorResponse(error)
            }

            // Tags requests with the engine platform name, using "unknown" when the config has no
            // game version.
            PlatformXUA.addUA(PLATFORM_NAME, config.gameVersion ?: "unknown")

            TapTapKit.isRND = config.isRND
            TapLogger.logi(TAG, "TapTapKit.isRND set to: ${config.isRND}")

            // Event options are turned into a string here, on the caller's thread, before the
            // main-thread block is queued.
            val eventOptionsJson = config.toEventOptions()?.toString()

            // The options passed to the SDK are the event options first, if any, then each
            // otherOptions entry in config order. When this block is posted, errors from
            // TapTapSdk.init do not reach the catch below, and init has already returned success.
            ensureMainThread {
                val options = mutableListOf<String>()

                eventOptionsJson?.let { options.add(it) }

                config.otherOptions.forEach { otherOption ->
                    options.add(otherOption.json)
                }

                val optionsArray = options.toTypedArray()

                TapTapSdk.init(activity, config.toNativeConfig(), *optionsArray)
                TapLogger.logi(TAG, "TapSDK initialized with options: ${optionsArray.contentToString()}")
            }

            createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "init JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "init error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * A blank name is rejected. Malformed params are logged by safeToJson and the event is still
     * sent with null params, not reported as an error.
     */
    @JvmStatic
    fun logEvent(eventName: String, eventParamsJson: String?): String {
        return try {
            if (eventName.isBlank()) {
                return createErrorResponse("Event name is empty")
            }

            val params = eventParamsJson?.let { safeToJson(it) }
            TapTapEvent.logEvent(eventName, params)

            TapLogger.logi(TAG, "Event logged: $eventName")
            createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "logEvent JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "logEvent error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Unparseable order JSON throws JSONException and yields "JSON parse error". Missing fields
     * fall back to defaults: {"orderId":"o1"} gives an empty productName, currency and payment
     * method, revenue 0.0 and null properties.
     */
    @JvmStatic
    fun logPurchaseEvent(orderJson: String): String {
        return try {
            if (orderJson.isBlank()) {
                return createErrorResponse("Order JSON is empty")
            }

            val event = JSONObject(orderJson)
            val orderId = event.optString("orderId")
            val productName = event.optString("productName")
            val revenue = event.optDouble("amount", 0.0)
            val currencyUnit = event.optString("currencyType")
            val paymentType = event.optString("paymentMethod")
            val properties = event.optJSONObject("properties")

            TapTapEvent.logPurchasedEvent(TapTapPurchasedEvent(orderId, productName, revenue, currencyUnit
            , paymentType, properties))

            TapLogger.logi(TAG, "Purchase event logged: $orderId")
            createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "logPurchaseEvent JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "logPurchaseEvent error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun safeExecute(operation: String, action: () -> String): String {
        return try {
            action()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "$operation JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$operation error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Swallows parse errors and returns null, so callers treat bad JSON as if no properties were
     * given.
     */
    private fun safeToJson(jsonString: String): JSONObject? {
        try {
            return JSONObject(jsonString)
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "safeToJson error = $e")
            return null
        }
    }

    /**
     * A blank action is rejected after the call is logged; null properties become an empty map
     * before reporting.
     */
    @JvmStatic
    fun sendOpenLog(project: String, version: String, action: String, properties: String?): String {
        return try {
            TapLogger.logi(TAG, "sendOpenLog: project: $project, version: $version, action: $action" +
                    ", properties: $properties")

            if (action.isBlank()) {
                TapLogger.loge(TAG, "sendOpenLog: action is null or blank")
                return createErrorResponse("Action is empty")
            }

            val params = properties?.jsonToStringMap() ?: mapOf()

            openlog?.reportBusinessLog(project, action, params)

            TapLogger.logi(TAG, "SendOpenLog reported successfully")
            return createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "sendOpenLog JSON error: ${e.message}", e)
            return createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "sendOpenLog error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * A null or blank key or value is only logged as a warning, and the call still returns success
     * without changing the UA.
     */
    @JvmStatic
    fun setPlatformAndVersion(key: String?, value: String?): String {
        return try {
            TapLogger.logi(TAG, "setPlatformAndVersion: $key, $value")

            if (key.isNullOrBlank() || value.isNullOrBlank()) {
                TapLogger.logw(TAG, "setPlatformAndVersion arg error , K: $key, V: $value")
            } else {
                PlatformXUA.addUA(key, value)
            }

            return createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "setPlatformAndVersion JSON error: ${e.message}", e)
            return createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "setPlatformAndVersion error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * As with setPlatformAndVersion, a null or blank value is logged and skipped, yet the result
     * is still success.
     */
    @JvmStatic
    fun setSDKArtifact(value: String?): String {
        return try {
            TapLogger.logi(TAG, "setSDKArtifact: $value")

            if (value.isNullOrBlank()) {
                TapLogger.logw(TAG, "setSDKArtifact value is null or blank , Value: $value")
            } else {
                PlatformXUA.setSDKArtifact(value)
            }

            return createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "setSDKArtifact JSON error: ${e.message}", e)
            return createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "setSDKArtifact error: ${e.message}", e)
            return createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Only an empty id is rejected; a blank one such as " " passes. Properties that fail to parse
     * are dropped and the id is still set.
     */
    @JvmStatic
    fun setUserId(userId: String, properties: String?): String {
        return try {
            if (userId.isEmpty()) {
                return createErrorResponse("UserId is empty")
            }

            val propsJson = properties?.let { safeToJson(it) }

            TapTapEvent.setUserId(userId, propsJson)

            TapLogger.logi(TAG, "User ID set: $userId")
            createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "setUserId JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "setUserId error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * The integer is mapped through Language.from; anything that call throws comes back as an
     * error string.
     */
    @JvmStatic
    fun updateLanguage(language: Int): String {
        return try {
            val lang = Language.from(language)
            TapLocalizeUtil.setPreferredLanguage(lang.language)

            TapLogger.logi(TAG, "Language updated to: ${lang.language}")
            createSuccessResponse()
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "updateLanguage JSON error: ${e.message}", e)
            createErrorResponse("JSON parse error: ${e.message}")
        } catch (e: Exception) {
            TapLogger.loge(TAG, "updateLanguage error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    /**
     * Returns a plain Boolean straight from TapTapKit, with no JSON wrapping and no exception
     * handling.
     */
    @JvmStatic
    fun isInitialized(): Boolean {
        return TapTapKit.isInitialized()
    }
}
