/*
 * Always queues the block on the main thread, even when called from it.
 */
package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun runOnMain(block: () -> Unit) {
    mainHandler.post(block)
}
