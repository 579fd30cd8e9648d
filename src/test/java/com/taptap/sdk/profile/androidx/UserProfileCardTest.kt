package com.taptap.sdk.profile.androidx

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.taptap.stubs.server.CoreEndpoints
import com.taptap.stubs.server.ProfileEndpoints
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.taptap.sdk.profile.androidx.ProfileTestHost.await
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.taptap.sdk.login.TapTapAccount
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserProfileCardTest {
    private lateinit var me: TapTapAccount

    @Before
    fun setUp() {
        me = ProfileTestHost.start()
    }

    private fun open(openId: String, unionId: String = ""): UserProfileActivity {
        TapTapProfile.showProfile(openId, unionId)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
    }

    private fun UserProfileActivity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()


    @Test
    fun showsTheCardOfTheUserAsked() {
        val card = open(bob)
        await { card.text(R.id.item_user_profile_header_name) != null }
        assertEquals("Player $bob", card.text(R.id.item_user_profile_header_name))
        assertEquals("关注", card.text(R.id.item_user_profile_follow_button))
        assertTrue(card.text(R.id.item_user_profile_game_duration_value)!!.endsWith("小时"))
        assertTrue(card.text(R.id.item_user_profile_achievement_value_text)!!.endsWith("/30"))

        ProfileEndpoints.followers.getOrPut(me.openId) { ConcurrentHashMap.newKeySet() }.add("sdk_fan$bob")
        val fan = open("fan$bob")
        await { fan.text(R.id.item_user_profile_follow_button) == "回关" }
    }

    private fun UserProfileActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun openLog(action: String, objectType: String): JSONObject = ProfileTestHost.awaitNotNull {
        CoreEndpoints.openLogs.lastOrNull {
            it.getString("project") == "TapProfile" && it.getString("action") == action &&
                it.getJSONObject("properties").optString("object_type") == objectType
        }
    }

    /** A user no test has met yet (the server keeps its state across tests). */
    private val bob = "bob" + System.nanoTime()

    /** Opens bob's card and follows him from it. */
    private fun followBob(): UserProfileActivity {
        val card = open(bob)
        await { card.text(R.id.item_user_profile_follow_button) != null }
        (card.findViewById<View>(R.id.item_user_profile_follow_button)!!.parent as View).performClick()
        await { card.findViewById<View>(R.id.profile_chat_container) != null }
        return card
    }

    @Test
    fun followingShowsTheFriendActionsAndIsTracked() {
        val card = followBob()
        assertEquals(null, card.findViewById<View>(R.id.item_user_profile_follow_button))
        val log = openLog("follow", "user")
        assertEquals("{\"follow_sdk_user_id\":\"sdk_$bob\"}", log.getJSONObject("properties").getString("extra"))
        val reopened = open(bob)
        await { reopened.findViewById<View>(R.id.profile_unfollow_container) != null }
    }

    @Test
    fun unfollowAsksFirstThenUnfollows() {
        val card = followBob()
        card.click(R.id.profile_unfollow_container)
        val dialog = ProfileTestHost.awaitNotNull {
            card.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog
        }
        openLog("view", "not_follow_dialog")
        dialog.findViewById<View>(R.id.btn_cancel)!!.performClick()
        await { !dialog.isShowing }
        assertTrue(card.findViewById<View>(R.id.profile_chat_container) != null)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        card.click(R.id.profile_unfollow_container)
        val again = ProfileTestHost.awaitNotNull {
            card.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.dialog?.takeIf { it !== dialog }
        }
        again.findViewById<View>(R.id.btn_confirm)!!.performClick()
        await { card.text(R.id.item_user_profile_follow_button) == "关注" }
        openLog("not_follow", "user")
    }

    @Test
    fun chatAndInviteGoToTheRelationServerAndCloseTheCard() {
        val card = followBob()
        card.click(R.id.profile_chat_container)
        assertTrue(card.isFinishing)
        openLog("click", "message_btn")
        val invite = open(bob)
        await { invite.findViewById<View>(R.id.profile_invite_container) != null }
        invite.click(R.id.profile_invite_container)
        assertTrue(invite.isFinishing)
        await { ProfileTestHost.server.requests.any { it.startsWith("POST /relation/v1/chat ") } }
        await { ProfileTestHost.server.requests.any { it.startsWith("POST /relation/v1/invite {\"user_id\":\"sdk_$bob\"}") } }
    }

    @Test
    fun closesOnATouchOutsideTheCardOrTheCloseButton() {
        val card = open(bob)
        await { card.text(R.id.item_user_profile_header_name) != null }
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertTrue(card.isFinishing)
        val other = open(bob)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, other.findViewById<View>(R.id.profile_portrait_close)!!.visibility)
        other.click(R.id.profile_portrait_close)
        assertTrue(other.isFinishing)
    }

    @Test
    fun theOwnCardHasNoFollowButtonNorActionsAndOfflineFailuresSaySo() {
        val card = open(me.openId)
        await { card.text(R.id.item_user_profile_header_name) != null }
        assertNull(card.findViewById<View>(R.id.item_user_profile_follow_button))
        assertNull(card.findViewById<View>(R.id.profile_chat_container))
        ProfileTestHost.setOnline(false)
        val offline = open("", "")
        await { offline.isFinishing }
        assertEquals("当前无网络连接", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedLoadToastsTheServerMessageAndCloses() {
        val card = open("", "")
        await { card.isFinishing }
        assertEquals("缺少用户标识", ShadowToast.getTextOfLatestToast())
    }
}
