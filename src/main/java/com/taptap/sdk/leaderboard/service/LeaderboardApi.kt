/*
 * Retrofit suspend endpoints. The three score queries take their path through @Url plus free-form
 * query parameters, while user scores and submission use fixed paths. Retrofit resolves a relative
 * @Url or fixed path against the base URL, and @QueryMap appends each map entry as a query
 * parameter.
 */
package com.taptap.sdk.leaderboard.service

import com.taptap.sdk.base.network.annotation.Module
import com.taptap.sdk.base.network.annotation.RequiresAuthorization
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardGroupResponse
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse2
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/** The leaderboard server; paths are relative to `<server>/leaderboard/v1/`. */
@Module(name = "TapLeaderboard", version = "4.11.0")
@RequiresAuthorization
interface LeaderboardApi {
    @GET
    suspend fun loadCurrentPlayerLeaderboardScore(@Url path: String, @QueryMap params: Map<String, String>): UserScoreResponse

    /**
     * Both paged queries return the wire form LeaderboardScoresResponse2, with nullable scores and
     * continuation token.
     */
    @GET
    suspend fun loadLeaderboardScores(@Url url: String, @QueryMap params: Map<String, String>): LeaderboardScoresResponse2

    @GET
    suspend fun loadPlayerCenteredScores(@Url path: String, @QueryMap params: Map<String, String>): LeaderboardScoresResponse2

    @GET("user-scores")
    suspend fun getUserScores(@QueryMap params: Map<String, String>): LeaderboardGroupResponse

    @POST("scores")
    suspend fun submitScores(@Body body: SubmitScoresRequest): SubmitScoresResponse
}
