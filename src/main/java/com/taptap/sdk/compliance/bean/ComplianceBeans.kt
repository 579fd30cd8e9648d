package com.taptap.sdk.compliance.bean

import kotlinx.serialization.Serializable

/** The app's compliance settings on the server; [ageLimit] is the youngest age the app admits. */
@Serializable
data class RealNameConfig(val ageLimit: Int = 0)

/** A user's identity state: [ageRange] is -1 unknown, 0, 8, 16 or 18; [remainingTime] in seconds. */
@Serializable
data class IdentityVerifyState(
    val identified: Boolean = false,
    val ageRange: Int = -1,
    val remainingTime: Int = 0,
    val accessToken: String = "",
)

@Serializable
data class CheckPaymentResult(val status: Boolean, val title: String? = null, val description: String? = null)
