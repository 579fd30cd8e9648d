/*
 * Declares a tracking event: a coroutine scope, the parameters to report and a submit call, plus
 * the parameter holder builders update.
 */
package com.taptap.sdk.profile.internal.track.event

import kotlinx.coroutines.CoroutineScope

internal interface TrackEvent {

    val coroutineScope: CoroutineScope

    val trackParams: TrackParams

    fun submit()

    data class TrackParams(
        val action: String = "",
        val page: String = "",
        val objectType: String = "",
        val ctx: Map<String, String?> = mapOf(),
        val extras: Map<String, String?> = mapOf(),
        val args: Map<String, String?> = mapOf(),
    ) {
        fun reduce(reducer: (TrackParams) -> TrackParams): TrackParams {
            // Gives the reducer a shallow copy; the maps inside are shared, not duplicated.
            return reducer(this.copy())
        }
    }
}
