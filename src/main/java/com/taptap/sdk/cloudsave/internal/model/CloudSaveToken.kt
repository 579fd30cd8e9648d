package com.taptap.sdk.cloudsave.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Same field names as the sdk_token object of the native init config. */
@Serializable
internal data class CloudSaveToken(val kid: String, @SerialName("key") val macKey: String)
