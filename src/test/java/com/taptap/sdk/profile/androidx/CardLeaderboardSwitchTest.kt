package com.taptap.sdk.profile.androidx

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.androidx.dialog.AndroidxLeaderboardFilterDialogFragment
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest.ScoreItem
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.profile.androidx.ProfileTestHost.await
import com.taptap.sdk.profile.androidx.ProfileTestHost.awaitNotNull
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileActivity
import com.taptap.stubs.server.CoreEndpoints
import com.taptap.stubs.server.LeaderboardEndpoints
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The card's leaderboard row opens the leaderboard filter, and the leaderboard picked there shows on the card. */
@RunWith(RobolectricTestRunner::class)
class CardLeaderboardSwitchTest {
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** The row (the list's child) holding [text]. */
    private fun View.row(text: String): View {
        var v = awaitNotNull { withText(text) }
        while (v.parent !is RecyclerView) v = v.parent as View
        return v
    }

    @Test
    fun pickingAnotherLeaderboardShowsItOnTheCard() {
        val total = "lb" + System.nanoTime()
        val weekly = total + "w"
        LeaderboardEndpoints.define(total, "总榜", "默认")
        LeaderboardEndpoints.define(weekly, "周榜$weekly", "每周")
        val carol = ProfileTestHost.start("carol$total")
        var submitted: Any? = null
        TapTapLeaderboard.submitScores(listOf(ScoreItem(total, 10), ScoreItem(weekly, 20)), object : ITapTapLeaderboardResponseCallback<SubmitScoresResponse> {
            override fun onSuccess(data: SubmitScoresResponse) { submitted = data }
            override fun onFailure(code: Int, message: String) { submitted = message }
        })
        await { submitted is SubmitScoresResponse }
        ProfileTestHost.start()

        TapTapProfile.showProfile(carol.openId, "")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val card = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        val rank = { card.findViewById<TextView>(R.id.item_user_profile_leaderboard_rank)?.text?.toString() }
        await { rank() == "No.1" }
        card.window.decorView.row("总榜").performClick()

        val filter = awaitNotNull {
            card.supportFragmentManager.fragments.filterIsInstance<AndroidxLeaderboardFilterDialogFragment>().firstOrNull()?.dialog
        }
        filter.window!!.decorView.row("每周").performClick()
        filter.window!!.decorView.row("周榜$weekly").performClick()
        await { card.findViewById<TextView>(R.id.item_user_profile_leaderboard_name)?.text == "周榜$weekly" }
        assertEquals(false, filter.isShowing)
        for ((project, action, objectType) in listOf(
            Triple("TapProfile", "click", "user_card_leader_board_button"),
            Triple("TapLeaderboard", "view", "leader_board_switch_dialog"),
            Triple("TapLeaderboard", "click", "leader_board_switch"),
        )) {
            await {
                CoreEndpoints.openLogs.any {
                    it.getString("project") == project && it.getString("action") == action &&
                        it.getJSONObject("properties").optString("object_type") == objectType
                }
            }
        }
    }
}
