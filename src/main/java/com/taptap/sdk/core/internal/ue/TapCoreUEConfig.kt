/*
 * Holds SDK settings decoded from JSON and maps them onto the two option objects the platform SDK
 * takes. fromJson builds an instance, and any field missing from the JSON keeps its constructor
 * default. validate returns the first problem it finds as a message, or null. toNativeConfig and
 * toEventOptions copy the fields across. In toEventOptions, customProperties are applied after the
 * typed fields, so their values override those fields on the builder.
 */
package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdkOptions
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

@Serializable
data class TapCoreUEConfig(
    val clientId: String = "",
    val clientToken: String = "",
    val region: Int = 0,
    val enableLog: Boolean = false,
    val enableTapDB: Boolean = true,
    val caid: String? = null,
    val gameVersion: String? = null,
    val channel: String? = null,
    val properties: String? = null,  // JSON string for properties
    val preferredLanguage: Int = 0,
    val autoIAPEventEnabled: Boolean = true,  // Enable automatic IAP tracking
    val overrideBuiltInParameters: Boolean = false,  // Override built-in parameters
    val oaidCert: String? = null,  // OAID certificate (optional)
    val disableReflectionOAID: Boolean = true,  // Disable reflection OAID
    val disableAutoLogDeviceLogin: Boolean = false,  // Disable auto log device login
    val screenOrientation: Int = 1,  // Screen orientation
    val isRND: Boolean = false,
    val otherOptions: List<TapCoreUEModuleOption> = emptyList(),
    val customProperties: Map<String, String>? = null  // Custom properties
) {
    /**
     * Convert TapCoreUEConfig to TapTapSdkOptions
     */
    fun toNativeConfig(): TapTapSdkOptions =
        TapTapSdkOptions(
            clientId = clientId,
            clientToken = clientToken,
            region = when (region) {
                // Only 1 passes through. Any other value, even an out-of-range one such as 5,
                // silently becomes 0, whereas validate reports it.
                1 -> 1
                else -> 0
            },
            gameVersion = gameVersion ?: "",
            enableLog = enableLog,
            preferredLanguage = TapTapLanguage.from(preferredLanguage),
            preferredScreenOrientation = screenOrientation
        )

    /**
     * Convert TapCoreUEConfig to TapTapEventOptions
     */
    fun toEventOptions(): TapTapEventOptions {
        // Null channel becomes an empty string here. A non-empty customProperties "channel" entry
        // can replace it below.
        val builder = TapTapEventOptions.builder()
            .enableTapTapEvent(enableTapDB)
            .channel(channel ?: "")
            .autoIAPEventEnabled(autoIAPEventEnabled)
            .overrideBuiltInParameters(overrideBuiltInParameters)
            .disableAutoLogDeviceLogin(disableAutoLogDeviceLogin)
            .setOaidCert(oaidCert)
            .disableReflectionOAID(disableReflectionOAID)

        // Add properties if available
        properties?.takeIf { it.isNotBlank() }?.let { propStr ->
            try {
                // A blank string skips this block, and malformed JSON throws and is swallowed. In
                // both cases the builder gets no properties from this field.
                val propsJson = JSONObject(propStr)
                builder.properties(propsJson)
            } catch (e: Throwable) {
                // Ignore invalid JSON
            }
        }

        // Apply customProperties for TapTapEventOptions fields
        // These are specific fields that should be set on TapTapEventOptions directly
        customProperties?.let { customProps ->
            customProps["channel"]?.takeIf { it.isNotEmpty() }?.let { builder.channel(it) }
            // Any value other than "true" in any letter case, for example "yes" or "1", sets the
            // flag to false. It does not leave the typed field's value in place.
            customProps["overrideBuiltInParameters"]?.let {
                builder.overrideBuiltInParameters(it.equals("true", ignoreCase = true))
            }
            customProps["disableAutoLogDeviceLogin"]?.let {
                builder.disableAutoLogDeviceLogin(it.equals("true", ignoreCase = true))
            }
            customProps["autoIAPEventEnabled"]?.let {
                builder.autoIAPEventEnabled(it.equals("true", ignoreCase = true))
            }
            customProps["enableTapTapEvent"]?.let {
                builder.enableTapTapEvent(it.equals("true", ignoreCase = true))
            }

            // Remaining customProperties go to SDK analytics properties
            // Filter out fields that were already set on TapTapEventOptions
            val eventOptionsFields = setOf(
                "channel",
                "overrideBuiltInParameters",
                "disableAutoLogDeviceLogin",
                "autoIAPEventEnabled",
                "enableTapTapEvent"
            )
            // Keys outside the five option names are copied as string values. For example,
            // {"channel":"a","vip":"1"} sends "a" to builder.channel and yields {"vip":"1"} here.
            val remainingProps = JSONObject()
            customProps.forEach { (key, value) ->
                if (key !in eventOptionsFields) {
                    remainingProps.put(key, value)
                }
            }
            // Use remaining as properties
            if (remainingProps.length() > 0) {
                builder.properties(remainingProps)
            }
        }

        return builder.build()
    }

    /**
     * Validate configuration
     */
    fun validate(): String? {
        // Checks run in this order and the first match wins. A clientId of "   " reports empty
        // rather than too short, "abc" reports too short, and region 2 or -1 is rejected.
        return when {
            clientId.isBlank() -> "ClientId cannot be empty"
            clientToken.isBlank() -> "ClientToken cannot be empty"
            clientId.length < 10 -> "ClientId is too short"
            clientToken.length < 10 -> "ClientToken is too short"
            region < 0 || region >= 2 -> "Invalid region value: $region (must be 0 or 1)"
            else -> null
        }
    }

    /**
     * Get a safe version of config for logging (without exposing secrets)
     */
    fun toSafeString(): String {
        // take(4) returns the whole string when it is shorter, so "ab" becomes "ab***". The token
        // is left out entirely.
        val maskedClientId = clientId.take(4) + "***"
        return "TapCoreUEConfig(clientId=$maskedClientId, region=$region, enableLog=$enableLog, enableTapDB=$enableTapDB)"
    }

    companion object {
        /**
         * Parse from JSON string
         */
        fun fromJson(json: String): TapCoreUEConfig? {
            return try {
                // With the default Json settings, an unknown key or a wrong value type throws, so
                // this returns null.
                Json.decodeFromString<TapCoreUEConfig>(json)
            } catch (e: Exception) {
                null
            }
        }
    }
}
