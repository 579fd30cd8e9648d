/*
 * Sends profile and friendship calls through the profile API service: non-empty open and union ids
 * become a query map for the profile lookup, and a user id is wrapped in a follow or unfollow
 * request body, with the service's response returned unchanged.
 */
package com.taptap.sdk.profile.internal.repo

import com.taptap.sdk.profile.androidx.internal.network.request.FollowRequest
import com.taptap.sdk.profile.androidx.internal.network.request.UnfollowRequest
import com.taptap.sdk.profile.androidx.internal.network.response.FriendshipResponse
import com.taptap.sdk.profile.internal.network.api.UserProfileApi
import com.taptap.sdk.profile.internal.network.response.UserProfileResponse

internal class UserProfileRepository(
    private val apiService: UserProfileApi,
) {

    /**
     * An empty id leaves its key out, so two empty ids send an empty map and the service is still
     * called.
     */
    suspend fun getUserProfile(openId: String, unionId: String): UserProfileResponse {
        val params = hashMapOf<String, String>()
        if (openId.isNotEmpty()) {
            params.put("open_id", openId)
        }
        if (unionId.isNotEmpty()) {
            params.put("union_id", unionId)
        }
        return apiService.getUserProfile(params)
    }

    suspend fun follow(userId: String): FriendshipResponse {
        return apiService.follow(FollowRequest(userId))
    }

    suspend fun unfollow(userId: String): FriendshipResponse {
        return apiService.unfollow(UnfollowRequest(userId))
    }
}
