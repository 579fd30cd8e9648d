/*
 * Holds the event-tracking settings that a game hands to TapTapSdk.init as a JSON string and that
 * the event init task reads back. Builder collects values over defaults, toString writes them
 * under moduleName "TapTapEvent" so init can file them by module, and fromJson rebuilds them
 * through the same Builder. Missing keys in fromJson fall back to the Builder's defaults, so a
 * string written by toString round-trips to equal values.
 */
package com.taptap.sdk.core

import org.json.JSONObject

/** Event-tracking settings; [toString] gives them as the module-option JSON TapTapSdk.init takes. */
class TapTapEventOptions private constructor(
    val enableTapTapEvent: Boolean,
    val channel: String,
    val autoIAPEventEnabled: Boolean,
    val overrideBuiltInParameters: Boolean,
    val disableAutoLogDeviceLogin: Boolean,
    val oaidCert: String?,
    val disableReflectionOAID: Boolean,
    val properties: JSONObject?,
) {
    /**
     * putOpt leaves out oaidCert and properties when they are null, so
     * builder().channel("x").build() yields moduleName, channel "x" and the five booleans with
     * disableReflectionOAID true, but no oaidCert or properties keys.
     */
    override fun toString(): String = JSONObject()
        .put(MODULE_KEY, MODULE_NAME)
        .put("enableTapTapEvent", enableTapTapEvent)
        .put("channel", channel)
        .put("autoIAPEventEnabled", autoIAPEventEnabled)
        .put("overrideBuiltInParameters", overrideBuiltInParameters)
        .put("disableAutoLogDeviceLogin", disableAutoLogDeviceLogin)
        .putOpt("oaidCert", oaidCert)
        .put("disableReflectionOAID", disableReflectionOAID)
        .putOpt("properties", properties)
        .toString()

    class Builder {
        private var enable = true
        private var channel = ""
        private var autoIAP = true
        private var override = false
        private var disableDeviceLogin = false
        private var oaidCert: String? = null
        private var disableReflection = true
        private var properties: JSONObject? = null

        fun enableTapTapEvent(value: Boolean) = apply { enable = value }
        fun channel(value: String) = apply { channel = value }
        fun autoIAPEventEnabled(value: Boolean) = apply { autoIAP = value }
        fun overrideBuiltInParameters(value: Boolean) = apply { override = value }
        fun disableAutoLogDeviceLogin(value: Boolean) = apply { disableDeviceLogin = value }
        fun setOaidCert(value: String?) = apply { oaidCert = value }
        fun disableReflectionOAID(value: Boolean) = apply { disableReflection = value }
        fun properties(value: JSONObject) = apply { properties = value }
        fun build() = TapTapEventOptions(enable, channel, autoIAP, override, disableDeviceLogin, oaidCert, disableReflection, properties)
    }

    companion object {
        /** Every module-option JSON names its module under this key. */
        const val MODULE_KEY = "moduleName"
        const val MODULE_NAME = "TapTapEvent"

        @JvmStatic
        fun builder() = Builder()

        @JvmStatic
        fun fromJson(json: String): TapTapEventOptions {
            val o = JSONObject(json)
            // optString("channel") yields an empty string when the key is missing, as the Builder
            // default does; properties is set only when the key holds a JSON object, because the
            // Builder setter takes no null.
            return Builder().enableTapTapEvent(o.optBoolean("enableTapTapEvent", true)).channel(o.optString("channel"))
                .autoIAPEventEnabled(o.optBoolean("autoIAPEventEnabled", true))
                .overrideBuiltInParameters(o.optBoolean("overrideBuiltInParameters"))
                .disableAutoLogDeviceLogin(o.optBoolean("disableAutoLogDeviceLogin"))
                .setOaidCert(o.optString("oaidCert", null)).disableReflectionOAID(o.optBoolean("disableReflectionOAID", true))
                .apply { o.optJSONObject("properties")?.let { properties(it) } }.build()
        }
    }
}
