/*
 * Relation after follow or unfollow; a flag missing from the reply decodes as false.
 */
package com.taptap.sdk.profile.androidx.internal.network.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FriendshipResponse(
    val following: Boolean = false,
    @SerialName("followed_by") val followedBy: Boolean = false,
)
