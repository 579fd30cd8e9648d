/*
 * Describes the JSON body of a player profile reply, decoded with kotlinx.serialization: the user
 * with an optional background image, achievement counts, an optional leaderboard score and the
 * friendship flags. @SerialName maps the snake_case keys. Every field except user has a default,
 * so a reply that leaves a block out still decodes.
 */
package com.taptap.sdk.profile.internal.network.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * user is required. A missing achievement or friendship block decodes to zero counts and null
 * flags, not to null.
 */
@Serializable
internal data class UserProfileResponse(
    val user: User,
    @SerialName("spent_tips") val spentTips: String? = null,
    val achievement: Achievement = Achievement(),
    val leaderboard: Leaderboard? = null,
    val friendship: Friendship = Friendship(),
) {
    @Serializable
    data class User(
        val name: String = "",
        val avatar: String? = null,
        @SerialName("background_image") val backgroundImage: BackgroundImage? = null,
        @SerialName("sdk_user_id") val sdkUserId: String = "",
        @SerialName("is_deleted") val isDeleted: Boolean = false,
        @SerialName("is_deactivated") val isDeactivated: Boolean = false,
    )

    @Serializable
    data class BackgroundImage(val color: String? = null, val url: String? = null)

    @Serializable
    data class Achievement(
        @SerialName("completed_count") val completedCount: Int = 0,
        @SerialName("achievements_total") val achievementsTotal: Int = 0,
        @SerialName("has_platinum") val hasPlatinum: Boolean = false,
    )

    @Serializable
    data class Leaderboard(
        @SerialName("leaderboard_name") val leaderboardName: String? = null,
        @SerialName("leaderboard_id") val leaderboardId: String? = null,
        val score: Score? = null,
    )

    @Serializable
    data class Score(val rank: Int? = null, @SerialName("rank_display") val rankDisplay: String? = null)

    /**
     * Both flags are nullable, so null stays apart from false. Null is what a reply without the
     * key decodes to.
     */
    @Serializable
    data class Friendship(
        val following: Boolean? = null,
        @SerialName("followed_by") val followedBy: Boolean? = null,
    )
}
