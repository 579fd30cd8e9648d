/*
 * Receives a leaderboard result as a code and message.
 */
package com.taptap.sdk.leaderboard.callback

interface TapTapLeaderboardCallback {
    fun onLeaderboardResult(code: Int, message: String)
}
