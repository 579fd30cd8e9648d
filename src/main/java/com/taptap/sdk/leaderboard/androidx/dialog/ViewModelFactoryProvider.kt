/*
 * Supplies the leaderboard ViewModel factory: each call builds a new LeaderboardFactory from the
 * SDK options read at that moment.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import androidx.lifecycle.ViewModelProvider

import com.taptap.sdk.leaderboard.LeaderboardInitializeTask
import com.taptap.sdk.leaderboard.androidx.LeaderboardFactory

internal object ViewModelFactoryProvider : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return LeaderboardFactory(
            LeaderboardInitializeTask.sdkOptions
        )
    }
}
