/*
 * Builds the LeaderboardApi on a Retrofit rooted at baseUrl plus /leaderboard/v1/, so
 * LeaderboardApi's relative paths resolve under it.
 */
package com.taptap.sdk.leaderboard.androidx.utils

import com.taptap.sdk.base.network.TapNetwork
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.leaderboard.service.LeaderboardApi
import com.taptap.sdk.profile.internal.network.api.dataRetrofit

internal object NetworkUtils {
    fun getBaseUrl(): String = TapNetwork.baseUrl

    fun provideApiService(baseUrl: String, sdkOptions: TapTapSdkOptions): LeaderboardApi =
        dataRetrofit("$baseUrl/leaderboard/v1/").create(LeaderboardApi::class.java)
}
