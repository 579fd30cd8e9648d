package com.taptap.sdk.kit.internal.utils

import android.os.Build

/** The user agent the SDK sends: its own artifact and version, tags added by engines and modules, and the device. */
object PlatformXUA {
    const val SDK_VERSION = "4.11.0"
    private val tags = LinkedHashMap<String, String>()

    @Volatile
    private var artifact = "Android"

    @JvmStatic
    @Synchronized
    fun addUA(key: String, value: String) {
        tags[key] = value
    }

    @JvmStatic
    fun setSDKArtifact(value: String) {
        artifact = value
    }

    @JvmStatic
    @Synchronized
    fun getTrackUA(): String = buildString {
        append("TapSDK-").append(artifact).append('/').append(SDK_VERSION)
        tags.forEach { (k, v) -> append(' ').append(k).append('/').append(v) }
        append(" (Android ").append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(')')
    }
}
