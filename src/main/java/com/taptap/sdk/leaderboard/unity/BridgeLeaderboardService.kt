/*
 * The three load methods and submitScrores each take a callback for that one call's answer, while
 * registerLeaderboardCallback and setShareCallback take only a callback. openLeaderboard and
 * openUserProfile need an Activity and take no callback.
 */
package com.taptap.sdk.leaderboard.unity

import android.app.Activity
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

/** The leaderboard calls the Unity engine makes; results go back through [EngineBridgeCallback] as JSON. */
interface BridgeLeaderboardService {
    fun loadCurrentPlayerLeaderboardScore(leaderboardId: String, collection: String, userId: String?, callback: EngineBridgeCallback)

    /**
     * pageToken is nullable, so a request can be made without a page token.
     */
    fun loadLeaderboardScores(leaderboardId: String, collection: String, userId: String?, pageToken: String?, callback: EngineBridgeCallback)

    fun loadPlayerCenteredScores(leaderboardId: String, collection: String, userId: String?, maxCount: Int?, callback: EngineBridgeCallback)

    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String)

    fun openUserProfile(activity: Activity, openId: String, unionId: String)

    fun registerLeaderboardCallback(callback: EngineBridgeCallback)

    fun setShareCallback(callback: EngineBridgeCallback)

    fun submitScrores(scores: String, callback: EngineBridgeCallback)
}
