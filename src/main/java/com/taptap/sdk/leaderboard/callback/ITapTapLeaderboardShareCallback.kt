/*
 * Receives a share's local file path, or the error that stopped it.
 */
package com.taptap.sdk.leaderboard.callback

interface ITapTapLeaderboardShareCallback {
    fun onShareSuccess(localPath: String)
    fun onShareFailed(error: Throwable)
}
