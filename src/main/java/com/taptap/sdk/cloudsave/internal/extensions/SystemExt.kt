/*
 * Coroutine helpers that share one lazily created scope: runAsync launches on the IO dispatcher,
 * runOnMain and runOnMainWithDelay launch on main, and dispatchMain switches a suspending caller
 * to main and waits for it.
 */
package com.taptap.sdk.cloudsave.internal.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

internal val cloudSaveScope: CoroutineScope by lazy {
    CoroutineScope(Executors.newSingleThreadExecutor { Thread(it, "tap_achievement") }.asCoroutineDispatcher())
}

/**
 * The dispatcher passed to launch replaces the scope's single-thread executor, so the block runs
 * on the IO pool.
 */
internal fun runAsync(block: suspend () -> Unit): Job = cloudSaveScope.launch(Dispatchers.IO) {
    block.invoke()
}

internal fun runOnMain(block: suspend () -> Unit): Job = runOnMainWithDelay(0, block)

internal fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit): Job =
    cloudSaveScope.launch(Dispatchers.Main) {
        delay(delayMillis)
        block.invoke()
    }

internal suspend fun dispatchMain(block: suspend () -> Unit) =
    withContext(Dispatchers.Main) {
        block.invoke()
    }
