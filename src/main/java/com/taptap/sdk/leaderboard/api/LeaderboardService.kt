/*
 * Contract for showing a leaderboard inside a fragment, with results going to the given callback.
 */
package com.taptap.sdk.leaderboard.api

import androidx.fragment.app.Fragment
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback

interface LeaderboardService {
    fun showLeaderboard(fragment: Fragment, leaderboardId: String, sdkUserId: String, callback: LeaderboardCallback)
}
