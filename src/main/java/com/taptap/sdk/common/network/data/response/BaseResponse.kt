/*
 * Common reply envelope. Both fields have defaults, and data stays raw JSON for callers to decode.
 */
package com.taptap.sdk.common.network.data.response

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class BaseResponse(
    val success: Boolean = false,
    val data: JsonElement? = null,
)
