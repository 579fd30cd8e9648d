package com.taptap.sdk.cloudsave.internal

/** Receives the module's status codes: 300001 not logged in, 300002 init failed. */
interface TapCloudSaveCallback {
    fun onResult(code: Int)
}
