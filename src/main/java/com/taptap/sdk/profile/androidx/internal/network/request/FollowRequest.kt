/*
 * Body with one field, user_id; the follow, chat and invite calls send it.
 */
package com.taptap.sdk.profile.androidx.internal.network.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FollowRequest(@SerialName("user_id") val userId: String)
