/*
 * Stores the options passed to execute in a volatile companion field, so other leaderboard code
 * can read them through sdkOptions (requireSdkOptions from Java) or getSdkOptions.
 */
package com.taptap.sdk.leaderboard

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/** Run by TapTapSdk.init: keeps the SDK options the leaderboard screens and requests are built with. */
@Initialize(dependsOn = "com.taptap.sdk.login.LoginInitializeTask")
class LeaderboardInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        Companion.options = options
    }

    companion object {
        @Volatile
        private var options: TapTapSdkOptions? = null

        /**
         * Throws IllegalStateException until execute has stored options, so readers must run after
         * SDK initialization.
         */
        @get:JvmName("requireSdkOptions")
        val sdkOptions: TapTapSdkOptions
            get() = options ?: throw IllegalStateException("TapTapSdk is not initialized")

        @JvmStatic
        fun getSdkOptions(): TapTapSdkOptions = sdkOptions
    }
}
