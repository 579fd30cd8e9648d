/*
 * Holds the openId and unionId, sent as JSON to the profile activity.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class UserProfileDialogArguments(
    val openId: String = "",
    val unionId: String = "",
)
