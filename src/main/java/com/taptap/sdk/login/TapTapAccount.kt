package com.taptap.sdk.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TapTapAccount(
    val openId: String,
    val unionId: String,
    val name: String? = null,
    val avatar: String? = null,
    val email: String? = null,
    val accessToken: AccessToken,
    val sdkToken: SdkToken? = null,
)

/** A MAC access token: requests are signed with [macKey] and carry [kid]. */
@Serializable
data class AccessToken(
    val kid: String,
    val tokenType: String,
    val macKey: String,
    val macAlgorithm: String,
    val scopes: Set<String>,
)

/** The token the SDK's own services (cloud save, leaderboard) take. */
@Serializable
data class SdkToken(
    val kid: String,
    @SerialName("key") val macKey: String,
)
