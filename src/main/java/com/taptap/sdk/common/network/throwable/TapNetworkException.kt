package com.taptap.sdk.common.network.throwable

import kotlinx.serialization.Serializable
import java.io.IOException

/** A server's error reply: the HTTP status and the body's error object. */
class TapNetworkException(val status: Int, val err: Error) : IOException(err.msg) {
    @Serializable
    data class Error(val code: Int = 0, val msg: String = "", val error: String? = null)
}
