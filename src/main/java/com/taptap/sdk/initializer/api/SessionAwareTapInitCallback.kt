package com.taptap.sdk.initializer.api

/** The outcome of TapTapSdk.init; the session forms carry the id of the init run they report. */
interface SessionAwareTapInitCallback {
    fun onInitSuccess() {}

    fun onInitFail(errorCode: Int, errorMessage: String?) {}

    fun onInitSuccess(session: Long)

    fun onInitFail(errorCode: Int, errorMessage: String, session: Long)
}
