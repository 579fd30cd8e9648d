/*
 * Opens the leaderboard picker through the LeaderboardService from a host fragment attached to a
 * fresh activity. It then polls for the filter dialog fragment's dialog, and polls again until the
 * empty-tips view is visible and its title holds the expected empty-list text.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.taptap.sdk.kit.internal.callback.LeaderboardCallback
import com.taptap.sdk.leaderboard.androidx.R
import com.taptap.sdk.leaderboard.api.LeaderboardService
import com.taptap.sdk.profile.androidx.ProfileTestHost
import com.taptap.sdk.servicemanager.ServiceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardFilterDialogTest {
    @Test
    fun theFilterShowsTheEmptyTipsWhenTheUsersLeaderboardsCantBeHad() {
        ProfileTestHost.start()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        // The callback throws if any leaderboard is picked, because this flow must end in the
        // empty state without a choice.
        ServiceManager.getService(LeaderboardService::class.java)!!.showLeaderboard(host, "any", "", object : LeaderboardCallback {
            override fun onLeaderboardChange(leaderboardId: String, leaderboardName: String, rank: Long?, rankDisplay: String?) =
                throw AssertionError("nothing was picked")
        })
        val filter = ProfileTestHost.awaitNotNull {
            activity.supportFragmentManager.fragments.filterIsInstance<AndroidxLeaderboardFilterDialogFragment>().firstOrNull()?.dialog
        }
        // The empty state appears only after the list's load finishes, so the test polls instead
        // of checking once.
        ProfileTestHost.await { filter.findViewById<View>(R.id.empty_tips)?.visibility == View.VISIBLE }
        assertEquals("暂无排行榜", filter.findViewById<TextView>(R.id.tv_empty_title)!!.text.toString())
    }
}
