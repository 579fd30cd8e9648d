/*
 * Builds the leaderboard web URL and forwards leaderboard score queries and score submissions to
 * LeaderboardApi. Each load method adds the collection's label to the caller's params under the
 * key "collection". The current-player and player-centered loads pass a bare relative path, while
 * loadLeaderboardScores joins a caller-supplied base URL with a fixed path. The suspend methods
 * return the API response directly, and any exception from the API reaches the caller.
 */
package com.taptap.sdk.leaderboard.repository

import android.net.Uri

import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardGroupResponse
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse2
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.service.LeaderboardApi

/**
 * Holds only the two injected services and keeps no state of its own.
 */
class LeaderboardRepository(
    private val apiService: LeaderboardApi,
    private val initializerService: InitializerService
) {
    /**
     * 获取排行榜完整URL
     * @param leaderboardId 排行榜id
     * @param collection 榜单集合
     */
    fun getLeaderboardUrl(leaderboardId: String, collection: String): String {

        val baseUrl = initializerService.getLeaderboardUrl()
        // A configured URL that is empty or only whitespace yields "about:blank" instead of a
        // malformed link.
        if (baseUrl.isBlank()) {
            return "about:blank"
        }

        val uri = Uri.parse(baseUrl)
        val builder = uri.buildUpon()
            .appendQueryParameter("leaderboard_id", leaderboardId)
            .appendQueryParameter("collection", collection)

        return builder.build().toString()
    }

    /**
     * 当前用户在排行榜中的记录
     */
    suspend fun loadCurrentPlayerLeaderboardScore(
        collection: LeaderboardCollection,
        params: Map<String, String>
    ): UserScoreResponse {

        // With Map plus, the right-hand entries win, so any "collection" key already in params is
        // replaced by collection.label.
        return apiService.loadCurrentPlayerLeaderboardScore("my-score",params + mapOf("collection" to collection.label))

    }

    suspend fun loadLeaderboardScores(
        baseUrl:String,
        collection: LeaderboardCollection,
        params: Map<String, String>
    ): LeaderboardScoresResponse2 {
        return apiService.loadLeaderboardScores(baseUrl+"/leaderboard/v1/scores", params + mapOf("collection" to collection.label))
    }

    suspend fun loadPlayerCenteredScores(
        collection: LeaderboardCollection,
        params: Map<String, String>
    ): LeaderboardScoresResponse2 {

        // As with the other loads, collection.label overrides any "collection" entry passed in
        // params.
        return apiService.loadPlayerCenteredScores("user-centered-scores", params + mapOf("collection" to collection.label))
    }

    suspend fun getUserScores(sdkUserId: String): LeaderboardGroupResponse {
        // Sends only the sdk_user_id query entry, with no collection.
        return apiService.getUserScores(mapOf("sdk_user_id" to sdkUserId))
    }

    suspend fun submitScores(scores: List<SubmitScoresRequest.ScoreItem>): SubmitScoresResponse {
        // Wraps the whole list into one request body, and an empty list is passed through
        // unchanged.
        return apiService.submitScores(SubmitScoresRequest(scores))
    }

}
