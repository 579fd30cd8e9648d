/*
 * Implements LeaderboardInterface by forwarding score loading, score submission, profile display
 * and error reporting to a LeaderApiViewModel. That view model is held in this object's own
 * ViewModelStore, since no activity or fragment owns it. The sessionId parameters are accepted but
 * never passed on. openLeaderboard bypasses the view model and shows a dialog fragment directly.
 * Leaderboard callbacks live in a list that is replaced on every add or remove. The share callback
 * is stored through the softReference delegate instead of a plain field.
 */
package com.taptap.sdk.leaderboard.androidx.core

import android.app.Activity

import androidx.lifecycle.ViewModelStore

import com.taptap.sdk.leaderboard.androidx.dialog.PlatformLeaderboardDialogFragment
import com.taptap.sdk.leaderboard.androidx.utils.softReference
import com.taptap.sdk.leaderboard.androidx.utils.viewModels
import com.taptap.sdk.leaderboard.androidx.viewmodel.LeaderApiViewModel
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.core.LeaderboardInterface
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.model.UserProfileDialogArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse

class DefaultLeaderboardImpl : LeaderboardInterface {

    /**
     * Created once per instance; nothing in this class clears it, so the view model lives as long
     * as this object.
     */
    private val viewModelStore = ViewModelStore()

    private val viewModel by viewModels<LeaderApiViewModel> { viewModelStore }

    private var leaderboardShareCallback: ITapTapLeaderboardShareCallback? by softReference()

    /**
     * A read-only List that is reassigned, so += and -= build new lists. A caller holding an
     * earlier registeredLeaderboardCallbacks value keeps an unchanged snapshot. Duplicates are
     * allowed: registering the same callback twice stores two entries.
     */
    private var leaderboardCallbacks: List<TapTapLeaderboardCallback> = emptyList()

    override val registeredLeaderboardCallbacks: List<TapTapLeaderboardCallback>
        get() = leaderboardCallbacks

    override val shareCallback: ITapTapLeaderboardShareCallback?
        get() = leaderboardShareCallback

    override fun loadCurrentPlayerLeaderboardScore(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>
    ) {
        viewModel.loadCurrentPlayerLeaderboardScore(leaderboardId, leaderboardCollection, userId, callback)
    }

    override fun loadLeaderboardScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        pageToken: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        viewModel.loadLeaderboardScores(leaderboardId, leaderboardCollection, userId, pageToken, callback)
    }

    override fun loadPlayerCenteredScores(
        sessionId: String,
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String?,
        limit: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        viewModel.loadPlayerCenteredScores(leaderboardId, leaderboardCollection, userId, limit, callback)
    }

    /**
     * The activity only hosts the dialog; the arguments go straight to the fragment.
     */
    override fun openLeaderboard(sessionId: String, activity: Activity, arguments: LeaderboardDialogArguments) {
        PlatformLeaderboardDialogFragment.show(activity, arguments)
    }

    /**
     * A null callback is ignored rather than stored.
     */
    override fun registerLeaderboardCallback(sessionId: String, callback: TapTapLeaderboardCallback?) {
        if (callback != null) {
            leaderboardCallbacks += callback
        }
    }

    override fun setShareCallback(sessionId: String, callback: ITapTapLeaderboardShareCallback?) {
        leaderboardShareCallback = callback
    }

    /**
     * Only openId and unionId are forwarded; the activity is not used.
     */
    override fun showTapUserProfile(sessionId: String, activity: Activity, arguments: UserProfileDialogArguments) {
        viewModel.showProfile(arguments.openId, arguments.unionId)
    }

    override fun submit(leaderboardError: LeaderboardError) {
        viewModel.submit(leaderboardError)
    }

    override fun submitScores(
        sessionId: String,
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>
    ) {
        viewModel.submitScores(scores, callback)
    }

    /**
     * List minus drops only the first matching entry. A callback registered twice needs two
     * unregister calls, for example [a, a] becomes [a] after one call.
     */
    override fun unregisterLeaderboardCallback(sessionId: String, callback: TapTapLeaderboardCallback?) {
        if (callback != null) {
            leaderboardCallbacks -= callback
        }
    }
}
