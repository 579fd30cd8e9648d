/*
 * Defines the sealed tracking-event contract and its immutable parameter record. The record's
 * reduce applies a transformation to a copy.
 */
package com.taptap.sdk.leaderboard.event

import kotlinx.coroutines.CoroutineScope

public sealed interface TrackEvent {

    public val trackParams: TrackParams

    public val coroutineScope: CoroutineScope

    public fun submit()

    public data class TrackParams(
        val action: String = "",
        val page: String = "",
        val objectType: String = "",
        val ctx: Map<String, String?> = mapOf(),
        val extras: Map<String, String?> = mapOf(),
        val args: Map<String, String?> = mapOf()
    ) {

        // The reducer receives a shallow copy, so the original record stays unchanged.
        fun reduce(reducer: (TrackParams) -> TrackParams) : TrackParams{
            return reducer(copy())
        }
    }
}
