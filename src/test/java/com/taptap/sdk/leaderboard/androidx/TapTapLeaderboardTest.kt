/*
 * Runs the leaderboard API end to end against the local server. Each test defines a new board and
 * signs players in through ProfileTestHost. Each call gets a Result callback whose await or
 * failure keeps pumping the main looper until an answer is stored. Eleven accounts submit scores
 * for the ranking and paging checks. An unknown board and a logged-out player drive the failure
 * checks, and those failures must also reach a globally registered callback.
 */
package com.taptap.sdk.leaderboard.androidx

import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import java.util.concurrent.CopyOnWriteArrayList
import com.taptap.sdk.leaderboard.data.error.LeaderboardErrorCode
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest.ScoreItem
import com.taptap.sdk.leaderboard.ui.LeaderboardFactoryProvider
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.profile.androidx.ProfileTestHost
import com.taptap.stubs.server.LeaderboardEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapTapLeaderboardTest {
    /** The answer of one call: the data, or the failure's code and message. */
    class Result<T> : ITapTapLeaderboardResponseCallback<T> {
        /**
         * Holds the one answer a call gives, whether success or failure, so either outcome ends
         * the wait. Null means no answer yet. It is volatile because replies may be stored off the
         * polling thread.
         */
        @Volatile var value: Any? = null
        override fun onSuccess(data: T) { value = data }
        /**
         * A failure is kept as a code-to-message pair, which failure() reads back.
         */
        override fun onFailure(code: Int, message: String) { value = code to message }

        @Suppress("UNCHECKED_CAST")
        fun await(): T = ProfileTestHost.awaitNotNull { value } as T
        fun failure(): Pair<Int, String> = ProfileTestHost.awaitNotNull { value } as Pair<Int, String>
    }

    /**
     * A new board id for each test instance, so scores submitted by other tests never share its
     * ranking.
     */
    private val board = "lb" + System.nanoTime()

    @Before
    fun setUp() {
        // Defines the board on the local server so submissions and loads for it succeed. An id
        // never defined, such as "nope" below, fails.
        LeaderboardEndpoints.define(board, "总榜", "默认")
    }

    /**
     * Signs in as the given account, then submits one score and blocks until the response. Because
     * start signs in again on each call, consecutive calls submit as different players.
     */
    private fun submitAs(account: String, score: Long) = Result<com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse>().also {
        ProfileTestHost.start(account)
        TapTapLeaderboard.submitScores(listOf(ScoreItem(board, score)), it)
    }.await()

    @Test
    fun factoryProviderLoadsTheAndroidXFactory() {
        assertTrue(LeaderboardFactoryProvider.instance.factory is AndroidXLeaderboardFactory)
    }

    @Test
    fun submittedScoresAreRankedAndPaged() {
        // Players p1..p11 score 10..110, so p11 leads with 110 and p1 is last with 10.
        for (i in 1..11) submitAs("p$i", i * 10L)
        // Raising p1 to 500 beats its earlier 10, so the item reports a new best and p1 moves from
        // 11th to 1st.
        assertEquals(true, submitAs("p1", 500).items.single().newBest)

        val mine = Result<com.taptap.sdk.leaderboard.data.response.UserScoreResponse>()
        TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(board, LeaderboardCollection.PUBLIC, callback = mine)
        assertEquals(1L, mine.await().currentScore!!.rank)
        assertEquals(500L, mine.await().currentScore!!.score)

        val first = Result<com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse>()
        // Without a token the first page loads. With eleven entries on the board it holds ten.
        TapTapLeaderboard.loadLeaderboardScores(board, LeaderboardCollection.PUBLIC, callback = first)
        assertEquals(10, first.await().scores.size)
        val next = Result<com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse>()
        // Passing the first page's continuation token gives the one remaining entry, rank 11. The
        // empty token then shows that no further page follows.
        TapTapLeaderboard.loadLeaderboardScores(board, LeaderboardCollection.PUBLIC, first.await().nextContinuationToken, callback = next)
        assertEquals(listOf(11L), next.await().scores.map { it.rank })
        assertEquals("", next.await().nextContinuationToken)

        // As p6, the player now ranks 7th (p1 at 500, then p11 down to p7 at 110..70). A range of
        // 3 centered on it therefore yields ranks 6, 7 and 8.
        ProfileTestHost.start("p6")
        val around = Result<com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse>()
        TapTapLeaderboard.loadPlayerCenteredScores(board, LeaderboardCollection.PUBLIC, range = 3, callback = around)
        assertEquals(listOf(6L, 7L, 8L), around.await().scores.map { it.rank })
    }

    @Test
    fun unknownLeaderboardAndSignedOutPlayerFailAndReachTheRegisteredCallbacks() {
        // Signing in first means the unknown-board call fails with the server's error, not with
        // the not-logged-in code.
        ProfileTestHost.start("p1")
        val heard = CopyOnWriteArrayList<Pair<Int, String>>()
        // Collects every result pushed to the global listener. The copy-on-write list lets
        // callbacks add entries while the test thread reads it.
        val listener = object : TapTapLeaderboardCallback {
            override fun onLeaderboardResult(code: Int, message: String) { heard += code to message }
        }
        TapTapLeaderboard.registerLeaderboardCallback(listener)
        val unknown = Result<com.taptap.sdk.leaderboard.data.response.UserScoreResponse>()
        TapTapLeaderboard.loadCurrentPlayerLeaderboardScore("nope", LeaderboardCollection.PUBLIC, callback = unknown)
        // The undefined id fails with the SERVER error's client code and the server's own message,
        // delivered to the per-call callback.
        assertEquals(LeaderboardErrorCode.SERVER.clientCode to "排行榜不存在", unknown.failure())

        // After logout the same kind of submit fails with the NOT_LOGGED_IN client code. Only the
        // code is checked.
        TapTapLogin.logout()
        val signedOut = Result<com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse>()
        TapTapLeaderboard.submitScores(listOf(ScoreItem(board, 1)), signedOut)
        assertEquals(LeaderboardErrorCode.NOT_LOGGED_IN.clientCode, signedOut.failure().first)
        // Both failures reach the registered listener, and the first one heard matches the
        // unknown-board failure.
        ProfileTestHost.await { heard.size == 2 }
        assertEquals(unknown.failure(), heard[0])
        // After unregistering, the listener no longer appears among the registered callbacks.
        TapTapLeaderboard.unregisterLeaderboardCallback(listener)
        assertEquals(false, listener in TapTapLeaderboard.getRegisteredLeaderboardCallbacks())
    }
}
