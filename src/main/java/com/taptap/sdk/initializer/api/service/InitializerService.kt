/*
 * One-method contract for the leaderboard URL, answered by InitializerServiceImpl.
 */
package com.taptap.sdk.initializer.api.service

interface InitializerService {
    fun getLeaderboardUrl(): String
}
