package com.taptap.sdk.leaderboard.internal.ue

import android.app.Activity
import com.taptap.sdk.profile.androidx.ProfileTestHost
import com.taptap.stubs.engine.ShadowTapLeaderboardUERouter
import com.taptap.stubs.engine.UnityDriver
import com.taptap.stubs.engine.UnrealEngine
import com.taptap.stubs.server.LeaderboardEndpoints
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileActivity

@RunWith(RobolectricTestRunner::class)
class LeaderboardEngineBridgesTest {
    private val board = "lb" + System.nanoTime()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        LeaderboardEndpoints.define(board, "总榜", "默认")
        ProfileTestHost.start("unreal-player")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** The next envelope the Unreal side receives for [op]. */
    private fun unrealResult(op: String): JSONObject = ProfileTestHost.awaitNotNull {
        ShadowTapLeaderboardUERouter.results.firstOrNull { JSONObject(it).getString("op") == op }
            ?.also { ShadowTapLeaderboardUERouter.results.remove(it) }?.let(::JSONObject)
    }

    @Test
    fun unrealSubmitsAndLoadsThroughTheRouter() {
        val engine = UnrealEngine(activity)
        val router = TapLeaderboardUERouter::class.java.name
        val ok = """{"success":true}"""
        assertEquals(ok, engine.route(router, "submitScores", """{"scores":"[{\"leaderboard_id\":\"$board\",\"score\":42}]"}""", null))
        assertEquals("success", unrealResult("submitScores").getString("state"))
        assertEquals(ok, engine.route(router, "loadCurrentPlayerLeaderboardScore", """{"leaderboardId":"$board","leaderboardCollection":"public"}""", null))
        val mine = JSONObject(unrealResult("loadCurrentPlayerScore").getString("data"))
        assertEquals(42, mine.getJSONObject("current_score").getInt("score"))
        assertEquals(ok, engine.route(router, "loadLeaderboardScores", """{"leaderboardId":"$board","leaderboardCollection":"public"}""", null))
        assertEquals(1, JSONObject(unrealResult("loadScores").getString("data")).getJSONArray("scores").length())
        assertEquals(ok, engine.route(router, "registerLeaderboardCallback", null, null))
        assertEquals(ok, engine.route(router, "loadPlayerCenteredScores", """{"leaderboardId":"nope","leaderboardCollection":"public"}""", null))
        val failure = unrealResult("loadPlayerCenteredScores")
        assertEquals("failure", failure.getString("state"))
        assertEquals("排行榜不存在", failure.getString("errMessage"))
        assertEquals("排行榜不存在", unrealResult("leaderboardCallback").getString("message"))
        assertEquals(ok, engine.route(router, "unregisterLeaderboardCallback", null, null))

        assertEquals(ok, engine.route(router, "openUserProfile", """{"openId":"someone"}""", null))
        assertEquals(UserProfileActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun unitySubmitsAndLoadsThroughTheBridgeService() {
        val unity = UnityDriver("com.taptap.sdk.leaderboard.unity.BridgeLeaderboardServiceImpl")
        val submitted = UnityDriver.Callback()
        unity.call("submitScrores", """[{"leaderboard_id":"$board","score":7}]""", submitted)
        assertEquals("success", JSONObject(submitted.await()).getString("status"))
        val page = UnityDriver.Callback()
        unity.call("loadLeaderboardScores", board, "public", null, null, page)
        val scores = JSONObject(JSONObject(page.await()).getString("data")).getJSONArray("scores")
        assertEquals(7, scores.getJSONObject(0).getInt("score"))
        val unknown = UnityDriver.Callback()
        unity.call("loadCurrentPlayerLeaderboardScore", "nope", "public", null, unknown)
        val failure = JSONObject(unknown.await())
        assertEquals("failure", failure.getString("status"))
        assertTrue(failure.getInt("errCode") < 0)

        val events = UnityDriver.Callback()
        unity.call("registerLeaderboardCallback", events)
        unity.call("loadPlayerCenteredScores", "nope", "public", null, null, UnityDriver.Callback())
        assertEquals("排行榜不存在", JSONObject(events.await()).getString("errMessage"))
        unity.call("openUserProfile", activity, "someone", "")
        assertEquals(UserProfileActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
