/*
 * Shared kotlinx.serialization settings: unknown keys are ignored, defaults are encoded, and nulls
 * are left out on encode, while missing nullable fields decode as null.
 */
package com.taptap.sdk.kit.internal.json

import com.taptap.sdk.kit.internal.TapLogger
import kotlinx.serialization.json.Json

object TapJson {
    @JvmStatic
    val json: Json = Json {
        explicitNulls = false
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Any decode failure is logged and turned into null.
     */
    inline fun <reified T> decodeFromStringOrNull(s: String): T? =
        try {
            json.decodeFromString<T>(s)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }

    /** Parse failures propagate to the caller. */
    inline fun <reified T> fromJson(s: String): T? = json.decodeFromString<T>(s)
}
