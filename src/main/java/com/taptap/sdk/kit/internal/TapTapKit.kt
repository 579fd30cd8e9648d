/*
 * TapTapSdk.init calls setup before markInitialized; reading context or sdkOptions before setup
 * throws, so code that may run earlier uses contextOrNull.
 */
package com.taptap.sdk.kit.internal

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions

/** Global SDK state, set by TapTapSdk.init. */
object TapTapKit {
    @JvmStatic
    var isRND: Boolean = false

    @JvmStatic
    lateinit var context: Context

    @JvmStatic
    lateinit var sdkOptions: TapTapSdkOptions

    @Volatile
    private var initialized = false

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    @JvmStatic
    fun contextOrNull(): Context? = if (::context.isInitialized) context else null

    @JvmStatic
    fun setup(context: Context, options: TapTapSdkOptions) {
        // The application context is stored so that a passed-in activity is not kept; the given
        // context is the fallback when the application context is null.
        this.context = context.applicationContext ?: context
        sdkOptions = options
    }

    @JvmStatic
    fun markInitialized(value: Boolean) {
        initialized = value
    }
}
