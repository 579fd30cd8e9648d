package com.taptap.sdk.leaderboard.ui

/** The leaderboard UI implementation that LeaderboardFactoryProvider loads by name. */
interface ILeaderboardFactory
