/*
 * Models a result for Unity as either a success carrying data or a failure carrying an error code
 * and message, each tagged with a status string.
 */
package com.taptap.sdk.leaderboard.unity

import kotlinx.serialization.Serializable

sealed class UnityWrapper {
    abstract val status: String

    @Serializable
    data class Success<T>(
        override val status:String = "success",
        val data: T
    ): UnityWrapper()

    @Serializable
    data class Failure(
        override val status:String = "failure",
        val errCode: Int,
        val errMessage: String
    ): UnityWrapper() {
        /**
         * Lets callers pass code and message by position, since the primary constructor puts
         * status first; status keeps its "failure" default.
         */
        constructor(code: Int, message: String) : this(errCode = code, errMessage = message)
    }
}
