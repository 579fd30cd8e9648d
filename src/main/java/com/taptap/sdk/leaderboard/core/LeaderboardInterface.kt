/*
 * The full leaderboard contract: three score queries and a score submission, each answering
 * through an ITapTapLeaderboardResponseCallback, plus dialogs, callback registration and error
 * submission. Every method except submit takes a session id first. LeaderboardDelegate implements
 * it by delegation and wraps the four callback-taking calls.
 */
package com.taptap.sdk.leaderboard.core

import android.app.Activity
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.model.UserProfileDialogArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse

interface LeaderboardInterface {
    val registeredLeaderboardCallbacks: List<TapTapLeaderboardCallback>
    val shareCallback: ITapTapLeaderboardShareCallback?

    fun loadCurrentPlayerLeaderboardScore(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>,
    )

    /**
     * Its result type carries a continuation token; pageToken is passed through as given and may
     * be null.
     */
    fun loadLeaderboardScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        pageToken: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    )

    /**
     * limit may be null, leaving the count to the implementation.
     */
    fun loadPlayerCenteredScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        limit: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>,
    )

    /**
     * Dialogs need an Activity to show in; the arguments carry the leaderboard id and collection
     * label.
     */
    fun openLeaderboard(sessionId: String, activity: Activity, arguments: LeaderboardDialogArguments)

    /**
     * Registration and removal accept null callbacks; what null does depends on the
     * implementation.
     */
    fun registerLeaderboardCallback(sessionId: String, callback: TapTapLeaderboardCallback?)

    fun unregisterLeaderboardCallback(sessionId: String, callback: TapTapLeaderboardCallback?)

    fun setShareCallback(sessionId: String, callback: ITapTapLeaderboardShareCallback?)

    fun showTapUserProfile(sessionId: String, activity: Activity, arguments: UserProfileDialogArguments)

    /**
     * Takes a LeaderboardError alone, with no session id or callback; LeaderboardDelegate calls it
     * after each failure in the calls it wraps.
     */
    fun submit(leaderboardError: LeaderboardError)

    /**
     * A single call can carry scores for several leaderboards, because SubmitScoresRequest holds a
     * list.
     */
    fun submitScores(
        sessionId: String,
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>,
    )
}
