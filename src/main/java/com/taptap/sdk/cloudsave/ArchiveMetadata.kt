/*
 * Name and summary must be given; extra and playtime have defaults.
 */
package com.taptap.sdk.cloudsave

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveMetadata(
    val name: String,
    val summary: String,
    val extra: String = "",
    val playtime: Long = 0
)
