/*
 * Sends every LeaderboardInterface member to impl through Kotlin delegation, but overrides the
 * four callback-taking calls so their callbacks are wrapped. On success the data passes straight
 * through. On failure the caller's callback hears first, then the integer code is turned back into
 * a LeaderboardErrorCode and handed to impl.submit. Members such as openLeaderboard and the
 * callback registrations go to impl unchanged.
 */
package com.taptap.sdk.leaderboard.androidx.core

import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.core.LeaderboardInterface
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.error.LeaderboardErrorCode
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse

/**
 * The public API's entry: hands each call, with its session id, to [impl], and submits each failed
 * call's error, so that the registered leaderboard callbacks hear of it too.
 */
class LeaderboardDelegate(private val impl: LeaderboardInterface) : LeaderboardInterface by impl {
    /**
     * Builds a fresh stateless wrapper for each call around the caller's callback.
     */
    private fun <T> reporting(callback: ITapTapLeaderboardResponseCallback<T>) = object : ITapTapLeaderboardResponseCallback<T> {
        override fun onSuccess(data: T) = callback.onSuccess(data)

        override fun onFailure(code: Int, message: String) {
            callback.onFailure(code, message)
            // Looks the code up by clientCode; a code matching no entry, e.g. -99, is submitted as
            // UNKNOWN, while the caller still received -99.
            val errorCode = LeaderboardErrorCode.entries.firstOrNull { it.clientCode == code } ?: LeaderboardErrorCode.UNKNOWN
            impl.submit(LeaderboardError(errorCode, message))
        }
    }

    /**
     * Each override passes every argument through unchanged; only the callback is replaced.
     */
    override fun loadCurrentPlayerLeaderboardScore(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>,
    ) = impl.loadCurrentPlayerLeaderboardScore(sessionId, leaderboardId, leaderboardCollection, userId, reporting(callback))

    override fun loadLeaderboardScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        pageToken: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) = impl.loadLeaderboardScores(sessionId, leaderboardId, leaderboardCollection, userId, pageToken, reporting(callback))

    override fun loadPlayerCenteredScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        limit: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    ) = impl.loadPlayerCenteredScores(sessionId, leaderboardId, leaderboardCollection, userId, limit, reporting(callback))

    /**
     * Score submission is wrapped like the loads, so a failed upload is also submitted as an
     * error.
     */
    override fun submitScores(
        sessionId: String,
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>,
    ) = impl.submitScores(sessionId, scores, reporting(callback))
}
