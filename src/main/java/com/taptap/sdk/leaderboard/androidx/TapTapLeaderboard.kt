/*
 * Serves as the static entry point for leaderboard features. Each action and registration call
 * makes a fresh session ID through SessionUtils and forwards it, with the caller's arguments, to
 * one shared delegate that wraps DefaultLeaderboardImpl. Callbacks registered or set here are
 * stored in that delegate, and the two getters read them back from it. @JvmStatic lets Java call
 * these as static methods. Without @JvmOverloads, though, Java callers must pass every parameter,
 * default-valued ones included.
 */
package com.taptap.sdk.leaderboard.androidx

import android.app.Activity

import com.taptap.sdk.leaderboard.androidx.core.DefaultLeaderboardImpl
import com.taptap.sdk.leaderboard.androidx.core.LeaderboardDelegate
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.core.LeaderboardInterface
import com.taptap.sdk.leaderboard.data.model.LeaderboardDialogArguments
import com.taptap.sdk.leaderboard.data.model.UserProfileDialogArguments
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import com.taptap.sdk.leaderboard.utils.SessionUtils

object TapTapLeaderboard {

    /**
     * The delegate is built on first use, under the default synchronized lazy mode. The same
     * instance then serves every method, which is why registered callbacks persist between calls.
     */
    private val sdkDelegate: LeaderboardInterface by lazy { LeaderboardDelegate(DefaultLeaderboardImpl()) }

    /**
     * userId defaults to null and is forwarded as given, with no substitution.
     */
    @JvmStatic
    fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String? = null,
        callback: ITapTapLeaderboardResponseCallback<UserScoreResponse>
    ) {
        sdkDelegate.loadCurrentPlayerLeaderboardScore(
            SessionUtils.generateSessionId(),
            leaderboardId,
            leaderboardCollection,
            userId,
            callback
        )
    }

    @JvmStatic
    fun loadLeaderboardScores(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        period: String? = null,
        userId: String? = null,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        // The delegate takes userId before period
        sdkDelegate.loadLeaderboardScores(
            SessionUtils.generateSessionId(),
            leaderboardId,
            leaderboardCollection,
            userId,
            period,
            callback
        )
    }

    /**
     * range is nullable and is passed through unchanged when omitted.
     */
    @JvmStatic
    fun loadPlayerCenteredScores(
        leaderboardId: String,
        leaderboardCollection: LeaderboardCollection,
        userId: String? = null,
        range: Int? = null,
        callback: ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>
    ) {
        sdkDelegate.loadPlayerCenteredScores(
            SessionUtils.generateSessionId(),
            leaderboardId,
            leaderboardCollection,
            userId,
            range,
            callback
        )
    }

    /**
     * The collection is taken here as a plain String, unlike the loaders, which take a
     * LeaderboardCollection.
     */
    @JvmStatic
    fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        sdkDelegate.openLeaderboard(
            SessionUtils.generateSessionId(),
            activity,
            LeaderboardDialogArguments(
                leaderboardId,
                collection
            )
        )
    }

    @JvmStatic
    fun registerLeaderboardCallback(callback: TapTapLeaderboardCallback?) {
        // Register and unregister each generate their own session ID, so the two calls for one
        // callback never carry the same ID.
        sdkDelegate.registerLeaderboardCallback(SessionUtils.generateSessionId(), callback)
    }

    @JvmStatic
    fun setShareCallback(callback: ITapTapLeaderboardShareCallback?) {
        sdkDelegate.setShareCallback(SessionUtils.generateSessionId(), callback)
    }

    @JvmStatic
    fun showTapUserProfile(activity: Activity, openId: String = "", unionId: String = "") {
        sdkDelegate.showTapUserProfile(
            SessionUtils.generateSessionId(),
            activity,
            UserProfileDialogArguments(openId, unionId)
        )
    }

    /**
     * The whole list goes to the delegate in a single call, under one session ID.
     */
    @JvmStatic
    fun submitScores(
        scores: List<SubmitScoresRequest.ScoreItem>,
        callback: ITapTapLeaderboardResponseCallback<SubmitScoresResponse>
    ) {
        sdkDelegate.submitScores(
            SessionUtils.generateSessionId(),
            scores,
            callback
        )
    }

    @JvmStatic
    fun unregisterLeaderboardCallback(callback: TapTapLeaderboardCallback?) {
        sdkDelegate.unregisterLeaderboardCallback(SessionUtils.generateSessionId(), callback)
    }

    /**
     * This getter and getShareCallback make no session ID. They only read state that earlier
     * register or set calls left in the shared delegate.
     */
    @JvmStatic
    fun getRegisteredLeaderboardCallbacks(): List<TapTapLeaderboardCallback> {
        return sdkDelegate.registeredLeaderboardCallbacks
    }

    @JvmStatic
    fun getShareCallback(): ITapTapLeaderboardShareCallback? {
        return sdkDelegate.shareCallback
    }
}
