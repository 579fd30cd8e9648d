package com.taptap.sdk.leaderboard.androidx

import com.taptap.sdk.leaderboard.ui.ILeaderboardFactory

/** The AndroidX leaderboard UI, which LeaderboardFactoryProvider creates by name. */
class AndroidXLeaderboardFactory : ILeaderboardFactory
