package com.taptap.sdk.leaderboard.androidx.core

import com.taptap.sdk.leaderboard.core.LeaderboardInterface

/** The public API's entry: hands each call, with its session id, to [impl]. */
class LeaderboardDelegate(private val impl: LeaderboardInterface) : LeaderboardInterface by impl
