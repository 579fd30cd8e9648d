/*
 * Picks a leaderboard UI factory at runtime by using jOOR reflection to instantiate an AndroidX
 * implementation class, or else a support-library one. A double-checked singleton holds the
 * provider, and the provider resolves its factory only once, lazily, on first access.
 */
package com.taptap.sdk.leaderboard.ui

import android.util.Log
import org.joor.Reflect

internal class LeaderboardFactoryProvider private constructor() {
    companion object {
        private const val TAG = "LeaderboardProvider"

        private const val ANDROIDX_LEADERBOARD_FACTORY =
            "com.taptap.sdk.leaderboard.androidx.AndroidXLeaderboardFactory"
        private const val SUPPORT_LEADERBOARD_FACTORY =
            "com.taptap.sdk.leaderboard.support.SupportLeaderboardFactory"

        @Volatile
        private var cachedInstance: LeaderboardFactoryProvider? = null

        val instance: LeaderboardFactoryProvider
            get() =
                cachedInstance ?: synchronized(this) {
                    // The second null check inside the lock keeps two threads that both saw null
                    // from each building a provider.
                    cachedInstance ?: LeaderboardFactoryProvider().also { cachedInstance = it }
                }
    }

    /**
     * Kotlin's default lazy is synchronized; if loading throws, nothing is cached and the next
     * access retries.
     */
    val factory: ILeaderboardFactory by lazy { loadFactoryByReflect() }

    private fun createFactoryByReflect(className: String): ILeaderboardFactory {
        // create() calls the public no-argument constructor, and get() casts the result to the
        // expected return type.
        return Reflect.onClass(className)
            .create()
            .get()
    }

    // Prefers the AndroidX implementation and falls back to the support library one.
    private fun loadFactoryByReflect(): ILeaderboardFactory {
        return try {
            checkNotNull(createFactoryByReflect(ANDROIDX_LEADERBOARD_FACTORY))
        } catch (e: Exception) {
            Log.d(TAG, "AndroidX implementation not available: ${e.message}")
            try {
                checkNotNull(createFactoryByReflect(SUPPORT_LEADERBOARD_FACTORY))
            } catch (supportError: Exception) {
                Log.d(TAG, "Support implementation not available: ${supportError.message}")
                throw IllegalStateException("No suitable implementation found for LeaderboardFactory")
            }
        }
    }
}
