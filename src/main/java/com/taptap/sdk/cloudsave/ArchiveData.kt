/*
 * Serializable archive record. Every field has a default, so replies lacking any key still decode.
 */
package com.taptap.sdk.cloudsave

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveData(
    val uuid: String = "",
    val fileId: String = "",
    val name: String = "",
    val summary: String = "",
    val extra: String = "",
    val playtime: Long = 0,
    val saveSize: Long = 0,
    val coverSize: Long = 0,
    val createdTime: Long = 0,
    val modifiedTime: Long = 0
)
