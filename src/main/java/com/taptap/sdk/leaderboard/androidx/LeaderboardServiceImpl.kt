/*
 * Implements LeaderboardService by packing the leaderboard and SDK user IDs into filter arguments.
 * It then shows the AndroidX filter dialog on the fragment's host activity and hands the caller's
 * callback to that dialog.
 */
package com.taptap.sdk.leaderboard.androidx

import androidx.fragment.app.Fragment

import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.leaderboard.androidx.dialog.AndroidxLeaderboardFilterDialogFragment
import com.taptap.sdk.leaderboard.api.LeaderboardService
import com.taptap.sdk.leaderboard.data.model.LeaderboardFilterArguments
import com.taptap.sdk.servicemanager.annotation.Service

@Service
class LeaderboardServiceImpl : LeaderboardService {
    override fun showLeaderboard(
        fragment: Fragment,
        leaderboardId: String,
        sdkUserId: String,
        callback: LeaderboardCallback
    ) {
        // requireActivity throws IllegalStateException if the fragment is not attached to an
        // activity.
        AndroidxLeaderboardFilterDialogFragment.newInstance(
            LeaderboardFilterArguments(leaderboardId, sdkUserId), callback
        ).show(fragment.requireActivity())
    }
}
