/*
 * code is required when decoding; a missing msg becomes empty.
 */
package com.taptap.sdk.cloudsave.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal data class CloudSaveError(val code: Int, val msg: String = "")
