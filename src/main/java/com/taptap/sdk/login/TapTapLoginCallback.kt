package com.taptap.sdk.login

/** Login status changes: [STATUS_LOGGED_IN] (also on a new token) and [STATUS_LOGGED_OUT]. */
fun interface TapTapLoginCallback {
    fun onLoginStatusChange(status: Int)

    companion object {
        const val STATUS_LOGGED_IN = 200001
        const val STATUS_LOGGED_OUT = 200004
    }
}
