package com.taptap.sdk.profile.androidx.internal.ui

import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

/** Hands the leaderboard picked in the filter dialog to the card. */
internal class LeaderBoardFilterListener(private val viewModel: UserProfileViewModel) : LeaderboardCallback {
    override fun onLeaderboardChange(leaderboardId: String, leaderboardName: String, rank: Long?, rankDisplay: String?) {
        viewModel.onLeaderboardChange(leaderboardId, leaderboardName, rank, rankDisplay)
    }
}
