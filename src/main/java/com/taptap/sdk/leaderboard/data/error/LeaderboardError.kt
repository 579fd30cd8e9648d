package com.taptap.sdk.leaderboard.data.error

/** What went wrong with a leaderboard call, as reported to the game. */
data class LeaderboardError(val errorCode: LeaderboardErrorCode, val message: String)

enum class LeaderboardErrorCode(val clientCode: Int) {
    UNKNOWN(-1),
    NETWORK(-2),
    CANCELLED(-3),
    DATA_PARSE(-4),
    NOT_LOGGED_IN(-5),
    SERVER(-6),
}
