/*
 * Gets a leaderboard's id and name, plus a nullable rank and rank text.
 */
package com.taptap.sdk.kit.internal.callback

interface LeaderboardCallback {
    fun onLeaderboardChange(leaderboardId: String, leaderboardName: String, rank: Long?, rankDisplay: String?)
}
