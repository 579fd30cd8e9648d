package com.taptap.sdk.profile.androidx

import android.widget.TextView
import com.taptap.sdk.profile.androidx.ProfileTestHost.await
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileActivity
import org.junit.Assert.assertEquals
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
    @Before
    fun setUp() {
        ProfileTestHost.start()
    }

    private fun open(openId: String, unionId: String = ""): UserProfileActivity {
        TapTapProfile.showProfile(openId, unionId)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
    }

    private fun UserProfileActivity.text(id: Int): String? = findViewById<TextView>(id)?.text?.toString()


    @Test
    fun showsTheCardOfTheUserAsked() {
        val card = open("bob")
        await { card.text(R.id.item_user_profile_header_name) != null }
        assertEquals("Player bob", card.text(R.id.item_user_profile_header_name))
        assertEquals("关注", card.text(R.id.item_user_profile_follow_button))
        assertTrue(card.text(R.id.item_user_profile_game_duration_value)!!.endsWith("小时"))
        assertTrue(card.text(R.id.item_user_profile_achievement_value_text)!!.endsWith("/30"))
    }

    @Test
    fun aFailedLoadToastsTheServerMessageAndCloses() {
        val card = open("", "")
        await { card.isFinishing }
        assertEquals("缺少用户标识", ShadowToast.getTextOfLatestToast())
    }
}
