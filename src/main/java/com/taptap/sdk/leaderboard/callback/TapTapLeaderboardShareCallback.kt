package com.taptap.sdk.leaderboard.callback

/** The share callback the engine bridges implement. */
interface TapTapLeaderboardShareCallback : ITapTapLeaderboardShareCallback
