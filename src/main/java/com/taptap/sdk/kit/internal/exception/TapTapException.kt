/*
 * Exception carrying a numeric code beside its message and optional cause; open to subclasses.
 */
package com.taptap.sdk.kit.internal.exception

open class TapTapException @JvmOverloads constructor(
    val code: Int,
    message: String?,
    cause: Throwable? = null,
) : Exception(message, cause)
