/*
 * Receives a call's data, or a failure code and message.
 */
package com.taptap.sdk.leaderboard.callback

interface ITapTapLeaderboardResponseCallback<T> {
    fun onSuccess(data: T)
    fun onFailure(code: Int, message: String)
}
