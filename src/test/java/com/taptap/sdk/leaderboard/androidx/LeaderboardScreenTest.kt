package com.taptap.sdk.leaderboard.androidx

import android.app.Activity
import android.app.DialogFragment
import android.graphics.Bitmap
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.taptap.sdk.components.androidx.webview.jsbridge.delegate.JavascriptInterfaceDelegate
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardShareCallback
import com.taptap.sdk.profile.androidx.ProfileTestHost
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.net.URL
import kotlin.concurrent.thread

/** The leaderboard screen: its page, and the bridge handlers the page calls. */
@RunWith(RobolectricTestRunner::class)
class LeaderboardScreenTest {
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).webView() } }

    /** What the page does: TapSDKApi.notice(json) on the bridge thread. */
    private fun JavascriptInterfaceDelegate.call(handler: String, data: String): String? {
        var result: String? = null
        val t = thread { result = notice("""{"handlerName":"$handler","data":$data}""") }
        while (t.isAlive) {
            ShadowLooper.idleMainLooper()
            t.join(5)
        }
        return result
    }

    @Test
    fun theScreenLoadsThePageWhoseHandlersShareCloseAndOpenCards() {
        val account = ProfileTestHost.start()
        val shared = mutableListOf<String>()
        val share = object : ITapTapLeaderboardShareCallback {
            override fun onShareSuccess(localPath: String) { shared += localPath }
            override fun onShareFailed(error: Throwable) = throw error
        }
        TapTapLeaderboard.setShareCallback(share)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapLeaderboard.openLeaderboard(activity, "lb-screen", "public")
        ShadowLooper.idleMainLooper()
        val screen = activity.fragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        val webView = ProfileTestHost.awaitNotNull { screen.view?.webView()?.takeIf { shadowOf(it).lastLoadedUrl != null } }
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith(ProfileTestHost.server.baseUrl() + "/leaderboard/?leaderboard_id=lb-screen&collection=public"))
        assertTrue(URL(url).readText().contains("TapSDKApi.notice"))

        val page = shadowOf(webView).getJavascriptInterface("TapSDKApi") as JavascriptInterfaceDelegate
        assertEquals(true, JSONObject(page.call("tapEnv", "{}")!!).getBoolean("isSharingEnable"))
        val accessToken = JSONObject(page.call("getCommonParams", "{}")!!).getString("accessToken")
        assertEquals(account.sdkToken!!.kid, JSONObject(accessToken).getString("kid"))

        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        page.call("openImgShareWindow", """{"base64Image":"data:image/png;base64,${Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)}","fileExtension":"png"}""")
        assertTrue(shared.single().endsWith(".png"))

        page.call("openTapUserCard", """{"open_id":"${account.openId}"}""")
        val card = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, card.component!!.className)

        page.call("showNativeClose", """{"status":"true"}""")
        val close = screen.view!!.findViewById<View>(com.taptap.sdk.leaderboard.androidx.R.id.leaderboard_web_close)!!
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.fragmentManager.fragments.isEmpty())

        TapTapLeaderboard.openLeaderboard(activity, "lb-screen", "public")
        ShadowLooper.idleMainLooper()
        assertEquals(1, activity.fragmentManager.fragments.size)
        activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.fragmentManager.fragments.isEmpty())
    }
}
