/*
 * Carries a native class name and a JSON string as one serializable value.
 */
package com.taptap.sdk.core.internal.ue

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to the declared defaults instead of failing.
 */
@Serializable
data class TapCoreUEModuleOption(
    @SerialName("nativeClass")
    val nativeClass: String = "",
    @SerialName("json")
    val json: String = ""
)
