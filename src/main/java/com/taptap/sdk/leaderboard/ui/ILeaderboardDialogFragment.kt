/*
 * Lets callers show a leaderboard dialog over an Activity and hide it.
 */
package com.taptap.sdk.leaderboard.ui

import android.app.Activity

interface ILeaderboardDialogFragment {
    fun show(activity: Activity)
    fun hide()
}
