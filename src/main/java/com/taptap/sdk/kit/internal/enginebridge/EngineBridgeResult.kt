package com.taptap.sdk.kit.internal.enginebridge

import kotlinx.serialization.Serializable

/** The envelope sent back to engines: code 0 with the payload in content, or a failure code with the error payload. */
@Serializable
data class EngineBridgeResult<T>(
    val code: Int,
    val message: String? = null,
    val content: T? = null,
)

const val BRIDGE_CODE_SUCCESS = 0
const val BRIDGE_CODE_FAILURE = -1

fun <T> generateBridgeSuccessResult(data: T): EngineBridgeResult<T> = EngineBridgeResult(BRIDGE_CODE_SUCCESS, null, data)

fun generateBridgeFailureResult(data: String): EngineBridgeResult<String> =
    EngineBridgeResult(BRIDGE_CODE_FAILURE, "failure", data)
