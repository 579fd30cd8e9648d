package com.taptap.sdk.kit.internal.time

/** A clock kept in step with the server: the network layer reports each response's server time. */
object TapTime {
    @Volatile
    private var offset = 0L

    @JvmStatic
    val currentTimeInMillis: Long
        get() = System.currentTimeMillis() + offset

    @JvmStatic
    fun syncServerTime(serverMillis: Long) {
        if (serverMillis > 0) offset = serverMillis - System.currentTimeMillis()
    }
}
