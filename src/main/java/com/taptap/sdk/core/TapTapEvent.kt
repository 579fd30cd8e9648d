/*
 * start must run first. Until it does, or while tracking is off or the kit is uninitialized, each
 * call is logged and dropped. A call builds its JSON on the caller's thread, so the user id, OAID
 * and common properties are taken at call time. The JSON is then queued on a one-thread IO scope.
 * device_* and user_* operations skip merging: they send no name, only the given properties.
 */
package com.taptap.sdk.core

import android.os.Build
import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.core.internal.event.EventApi
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.time.TapTime
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Event tracking: events and device/user property operations go to the event server in call order,
 * each with the built-in, option, common, dynamic and own properties merged (later ones win, the
 * built-ins last unless the options let games override them).
 */
object TapTapEvent {
    private const val TAG = "TapTapEvent"

    fun interface TapEventDynamicProperties {
        fun getDynamicProperties(): JSONObject?
    }

    /**
     * One send runs at a time. SupervisorJob keeps a failed send from cancelling the scope.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * While one track call is suspended the next coroutine may start, and this lock keeps the
     * posts one at a time and in order.
     */
    private val order = Mutex()
    /**
     * Every read or write of common synchronizes on it.
     */
    private val common = JSONObject()

    @Volatile
    private var options: TapTapEventOptions? = null

    @Volatile
    private var userId: String? = null

    @Volatile
    private var oaid: String? = null

    @Volatile
    private var dynamic: TapEventDynamicProperties? = null

    /**
     * Options are stored before the device_login send, which would otherwise be dropped.
     */
    internal fun start(eventOptions: TapTapEventOptions) {
        options = eventOptions
        if (!eventOptions.disableAutoLogDeviceLogin) logDeviceLoginEvent()
    }

    @JvmStatic
    fun getDeviceId(): String? = TapTapKit.contextOrNull()?.let { TapIdentifierUtil.getDeviceId(it) }

    @JvmStatic
    @JvmOverloads
    fun setUserId(id: String, props: JSONObject? = null) {
        // The id is set first, so the user_login event already carries it.
        userId = id
        send("track", "user_login", props)
    }

    @JvmStatic
    fun clearUser() {
        // Sends nothing; later events just omit user_id.
        userId = null
    }

    @JvmStatic
    fun setOAID(value: String) {
        oaid = value
    }

    @JvmStatic
    fun logEvent(name: String, props: JSONObject?) = send("track", name, props)

    @JvmStatic
    fun logPurchasedEvent(event: TapTapPurchasedEvent) {
        // Parsing the text gives a new object, so the caller's properties are not changed. The
        // purchase keys overwrite any same-named properties.
        val props = JSONObject(event.properties?.toString() ?: "{}")
            .put("order_id", event.orderId).put("product", event.productName).put("amount", event.amount)
            .put("currency_type", event.currencyType).put("payment", event.paymentMethod)
        send("track", "charge", props)
    }

    @JvmStatic
    fun logDeviceLoginEvent() = send("track", "device_login", null)

    @JvmStatic
    fun deviceInitialize(props: JSONObject?) = send("device_initialize", null, props, merge = false)

    @JvmStatic
    fun deviceUpdate(props: JSONObject?) = send("device_update", null, props, merge = false)

    @JvmStatic
    fun deviceAdd(props: JSONObject?) = send("device_add", null, props, merge = false)

    @JvmStatic
    fun userInitialize(props: JSONObject?) = send("user_initialize", null, props, merge = false)

    @JvmStatic
    fun userUpdate(props: JSONObject?) = send("user_update", null, props, merge = false)

    @JvmStatic
    fun userAdd(props: JSONObject?) = send("user_add", null, props, merge = false)

    @JvmStatic
    fun registerDynamicProperties(properties: TapEventDynamicProperties) {
        dynamic = properties
    }

    /**
     * .let { } turns the JSONObject result of put into Unit.
     */
    @JvmStatic
    fun addCommon(key: String, value: String) = synchronized(common) { common.put(key, value) }.let { }

    /**
     * A key already in common gets the new value.
     */
    @JvmStatic
    fun addCommon(props: JSONObject) = synchronized(common) { props.keys().forEach { common.put(it, props.get(it)) } }

    @JvmStatic
    fun clearCommonProperties(vararg keys: String) = synchronized(common) { keys.forEach { common.remove(it) } }

    /**
     * The keys are copied to a list before removal, so the live key iterator is not changed while
     * in use.
     */
    @JvmStatic
    fun clearAllCommonProperties() = synchronized(common) { common.keys().asSequence().toList().forEach { common.remove(it) } }

    private fun send(type: String, name: String?, props: JSONObject?, merge: Boolean = true) {
        // Options are read once, so a concurrent start cannot change them halfway through.
        val opts = options
        if (opts == null || !opts.enableTapTapEvent || !TapTapKit.isInitialized()) {
            TapLogger.logw(TAG, "$type ${name.orEmpty()} dropped: event tracking is not started or disabled", false)
            return
        }
        // Sources merge in this order: options, common, dynamic, then the call's own props, and
        // later ones win. For example, common level 1 with props level 2 sends 2.
        val properties = JSONObject()
        if (merge) {
            opts.properties?.let { putAll(properties, it) }
            synchronized(common) { putAll(properties, common) }
            // The dynamic provider runs on the caller's thread for every merged event; a null
            // result adds nothing.
            dynamic?.getDynamicProperties()?.let { putAll(properties, it) }
        }
        props?.let { putAll(properties, it) }
        if (merge) {
            val builtIn = JSONObject().put("os", "Android").put("os_version", Build.VERSION.RELEASE)
                .put("device_model", Build.MODEL).put("sdk_version", "4.11.0").put("ua", PlatformXUA.getTrackUA())
                .put("app_version", TapTapKit.sdkOptions.gameVersion).put("channel", opts.channel)
            // Normally the built-ins overwrite same-named keys. With overrideBuiltInParameters
            // they only fill missing keys, so props os X stays X.
            builtIn.keys().forEach { if (!opts.overrideBuiltInParameters || !properties.has(it)) properties.put(it, builtIn.get(it)) }
        }
        // putOpt leaves out a null name, user or OAID, and org.json put drops a null device_id.
        val event = JSONObject().put("type", type).putOpt("name", name)
            .put("client_id", TapTapKit.sdkOptions.clientId).put("device_id", getDeviceId())
            .putOpt("user_id", userId).putOpt("oaid", oaid).put("time", TapTime.currentTimeInMillis)
            .put("properties", properties)
        // The body is converted before launch, so later changes to the inputs cannot reach it.
        val body = TapJson.json.decodeFromString(JsonObject.serializer(), event.toString())
        scope.launch {
            // A failed post is logged only; nothing retries it.
            runCatching { order.withLock { TapNetwork.create(EventApi::class.java).track(body) } }
                .onFailure { TapLogger.loge(TAG, "$type ${name.orEmpty()} not sent", it) }
        }
    }

    private fun putAll(into: JSONObject, from: JSONObject) = from.keys().forEach { into.put(it, from.get(it)) }
}
