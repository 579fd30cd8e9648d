/*
 * Wire models of the leaderboard server. Every class except LeaderboardScoresResponse gives each
 * field a default, so a response missing a key still decodes, to empty strings, zeros, false or
 * nulls. LeaderboardScoresResponse has no defaults, so decoding it needs all three fields present.
 */
package com.taptap.sdk.leaderboard.data.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Leaderboard(
    val id: String = "",
    val name: String = "",
    @SerialName("period_token") val periodToken: String? = null,
)

@Serializable
data class LeaderboardUser(
    val openid: String? = null,
    val unionid: String? = null,
    val name: String = "",
    val avatar: String? = null,
)

/**
 * Numeric rank and score each come with a separate display string; a missing rank or score decodes
 * as 0.
 */
@Serializable
data class Score(
    val rank: Long = 0,
    @SerialName("rank_display") val rankDisplay: String = "",
    val score: Long = 0,
    @SerialName("score_display") val scoreDisplay: String = "",
    val user: LeaderboardUser? = null,
)

@Serializable
data class UserScoreResponse(
    val leaderboard: Leaderboard? = null,
    @SerialName("current_score") val currentScore: Score? = null,
)

/** The wire form of a page of scores; see LeaderboardScoresResponse. */
@Serializable
data class LeaderboardScoresResponse2(
    val leaderboard: Leaderboard? = null,
    val scores: List<Score>? = null,
    @SerialName("next_continuation_token") val nextContinuationToken: String? = null,
)

/**
 * Unlike LeaderboardScoresResponse2, scores and token are non-null here; LeaderboardApi's score
 * queries return LeaderboardScoresResponse2.
 */
@Serializable
data class LeaderboardScoresResponse(
    val leaderboard: Leaderboard?,
    val scores: List<Score>,
    val nextContinuationToken: String,
)

@Serializable
data class SubmitScoresResponse(val items: List<Item> = emptyList()) {
    /**
     * An item without new_best reads as false, and a missing raw_score reads as 0.
     */
    @Serializable
    data class Item(
        @SerialName("leaderboard_id") val leaderboardId: String = "",
        @SerialName("new_best") val newBest: Boolean = false,
        @SerialName("raw_score") val rawScore: Long = 0,
    )
}

/** The leaderboards of a user by group, with the user's rank on each (the profile card's filter). */
@Serializable
data class LeaderboardGroupResponse(val groups: List<Group> = emptyList()) {
    @Serializable
    data class Group(val name: String = "", val leaderboards: List<Item> = emptyList())

    /**
     * rank and rankDisplay become null when absent; LeaderboardViewModel copies them, with id and
     * name, into RankState.
     */
    @Serializable
    data class Item(
        val id: String = "",
        val name: String = "",
        val rank: Long? = null,
        @SerialName("rank_display") val rankDisplay: String? = null,
    )
}
