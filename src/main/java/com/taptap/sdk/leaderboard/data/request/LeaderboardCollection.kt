package com.taptap.sdk.leaderboard.data.request

/** Which scores a leaderboard query ranks: everyone's or the player's friends'. */
enum class LeaderboardCollection(val label: String) {
    PUBLIC("public"),
    FRIENDS("friends");

    companion object {
        /** By label or name, ignoring case; throws IllegalArgumentException for anything else. */
        @JvmStatic
        fun from(name: String): LeaderboardCollection = entries.firstOrNull {
            it.label.equals(name, true) || it.name.equals(name, true)
        } ?: throw IllegalArgumentException("Unknown leaderboard collection: $name")
    }
}
