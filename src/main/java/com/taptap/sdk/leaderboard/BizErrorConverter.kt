/*
 * Maps a failure to a LeaderboardError by exception type; branches are checked in order, so the
 * first match wins.
 */
package com.taptap.sdk.leaderboard

import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.leaderboard.data.error.LeaderboardError
import com.taptap.sdk.leaderboard.data.error.LeaderboardErrorCode
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import java.io.IOException

/** Turns any failure of a leaderboard call into the code and message the game is given. */
object BizErrorConverter {
    /**
     * A 401 network error means NOT_LOGGED_IN and any other status SERVER, using the server's
     * message or, when that is empty, e.g. "server error 500". Cancellation, parse failure
     * (IllegalArgumentException included), IO failure and everything else each get their own code,
     * with a default text when the exception has no message.
     */
    fun convert(e: Throwable): LeaderboardError = when (e) {
        is TapNetworkException -> LeaderboardError(
            if (e.status == 401) LeaderboardErrorCode.NOT_LOGGED_IN else LeaderboardErrorCode.SERVER,
            e.err.msg.ifEmpty { "server error ${e.status}" },
        )
        is CancellationException -> LeaderboardError(LeaderboardErrorCode.CANCELLED, e.message ?: "cancelled")
        is SerializationException, is IllegalArgumentException -> LeaderboardError(LeaderboardErrorCode.DATA_PARSE, e.message ?: "bad data")
        is IOException -> LeaderboardError(LeaderboardErrorCode.NETWORK, e.message ?: "network error")
        else -> LeaderboardError(LeaderboardErrorCode.UNKNOWN, e.message ?: e.toString())
    }
}
