/*
 * Decodes the list under the key saves; a missing key gives an empty list.
 */
package com.taptap.sdk.cloudsave.internal.model

import com.taptap.sdk.cloudsave.ArchiveData
import kotlinx.serialization.Serializable

@Serializable
internal data class ArchiveListResponse(val saves: List<ArchiveData> = emptyList())
