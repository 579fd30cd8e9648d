/*
 * A ViewModel that runs leaderboard repository calls in viewModelScope and reports each outcome
 * through the caller's typed callback. Each load method builds a query map from its arguments,
 * calls the repository, and on any Throwable passes the result of BizErrorConverter.convert to
 * onFailure as a client code and a message. The two score-list loaders also normalize the response
 * before handing it over. Separately, errors given to submit travel through a shared flow that the
 * init block collects, and each one is sent to every registered leaderboard callback.
 */
package com.taptap.sdk.leaderboard.androidx.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.taptap.sdk.leaderboard.BizErrorConverter
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.repository.LeaderboardRepository
import com.taptap.sdk.profile.androidx.TapTapProfile
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class LeaderApiViewModel(
    private val baseUrl: String,
    private val repository: LeaderboardRepository
) :
    ViewModel() {

    /**
     * Created with no replay and no extra buffer, so an error emitted while no collector is active
     * is dropped rather than stored for later.
     */
    private val event = MutableSharedFlow<LeaderboardError>()

    init {
        // Forward every submitted error to all registered leaderboard callbacks.
        viewModelScope.launch {
            event.collect {
                // The callback list is fetched again for each error, so callbacks registered after
                // init still receive errors emitted later.
                TapTapLeaderboard.getRegisteredLeaderboardCallbacks().forEach { callback ->

                    callback.onLeaderboardResult(
                        it.errorCode.clientCode, it.message
                    )
                }
            }
        }
    }

    // Keeps only the parameters whose value is neither null nor empty.
    private fun buildQueryMap(vararg params: Pair<String, String?>): Map<String, String> {
        // Example: ("leaderboard_id" to "lb1", "period_token" to null, "continuation_token" to "")
        // yields {leaderboard_id=lb1}, so optional parameters are left out of the request instead
        // of being sent blank; a repeated key keeps its last non-empty value.
        val map = HashMap<String, String>()
        for ((key, value) in params) {
            if (!value.isNullOrEmpty()) {
                map[key] = value
            }
        }
        return map
    }

    fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        periodToken: String?,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>
    ) {
        // viewModelScope runs on the main dispatcher, so onSuccess and onFailure are invoked on
        // the main thread.
        viewModelScope.launch {
            try {
                val queryMap = buildQueryMap(
                    "leaderboard_id" to leaderboardId,
                    "period_token" to periodToken
                )
                // Unlike loadLeaderboardScores, this repository call takes no baseUrl.
                val result = repository.loadCurrentPlayerLeaderboardScore(
                    leaderboardCollection, queryMap
                )
                callback.onSuccess(result)
            } catch (e: Throwable) {
                val tapTapLeaderboardError = BizErrorConverter.convert(e)
                callback.onFailure(tapTapLeaderboardError.errorCode.clientCode, tapTapLeaderboardError.message)
            }
        }
    }

    fun loadLeaderboardScores(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        periodToken: String?,
        nextPageToken: String?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        viewModelScope.launch {
            try {
                val queryMap = buildQueryMap(
                    "leaderboard_id" to leaderboardId,
                    "period_token" to periodToken,
                    "continuation_token" to nextPageToken
                )
                // Only this loader passes the constructor's baseUrl to the repository.
                val resultData =
                    repository.loadLeaderboardScores(baseUrl, leaderboardCollection, queryMap)
                callback.onSuccess(
                    LeaderboardScoresResponse(
                        leaderboard = resultData.leaderboard,
                        scores = resultData.scores ?: emptyList(),
                        nextContinuationToken = resultData.nextContinuationToken ?: ""
                    )
                )
            } catch (e: Throwable) {
                val tapTapLeaderboardError = BizErrorConverter.convert(e)
                callback.onFailure(tapTapLeaderboardError.errorCode.clientCode, tapTapLeaderboardError.message)
            }
        }
    }


    fun loadPlayerCenteredScores(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        periodToken: String?,
        maxCount: Int?,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        viewModelScope.launch {
            try {
                val queryMap = buildQueryMap(
                    "leaderboard_id" to leaderboardId,
                    "period_token" to periodToken,
                    "max_results" to maxCount?.toString()
                )
                val resultData = repository.loadPlayerCenteredScores(leaderboardCollection, queryMap)
                callback.onSuccess(
                    LeaderboardScoresResponse(
                        leaderboard = resultData.leaderboard,
                        scores = resultData.scores ?: emptyList(),
                        nextContinuationToken = resultData.nextContinuationToken ?: ""
                    )

                )
            } catch (e: Throwable) {
                val tapTapLeaderboardError = BizErrorConverter.convert(e)
                callback.onFailure(tapTapLeaderboardError.errorCode.clientCode, tapTapLeaderboardError.message)
            }
        }
    }

    /**
     * Called directly rather than in a coroutine, so it runs on the caller's thread.
     */
    fun showProfile(openId: String, unionId: String) {
        TapTapProfile.showProfile(openId, unionId)
    }

    fun submit(leaderboardError: LeaderboardError) {
        // Emitting inside a launched coroutine lets submit return at once, even while emit is
        // suspended waiting for the collector.
        viewModelScope.launch {
            event.emit(leaderboardError)
        }
    }

    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>
    ) {
        viewModelScope.launch {
            try {
                // The list is passed through unchecked, so an empty list still reaches the
                // repository.
                val result = repository.submitScores(scores)
                callback.onSuccess(result)
            } catch (e: Throwable) {
                val tapTapLeaderboardError = BizErrorConverter.convert(e)
                callback.onFailure(tapTapLeaderboardError.errorCode.clientCode, tapTapLeaderboardError.message)
            }
        }
    }
}
