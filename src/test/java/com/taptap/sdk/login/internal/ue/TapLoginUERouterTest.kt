/*
 * Tests the Unreal login router: login, account lookup, logout, cancel and error replies, plus
 * cloud-game detection. Each test installs the login endpoints on the local server and initializes
 * the SDK. The server's account is chosen through the LoginEndpoints.ACCOUNT_PROPERTY system
 * property, which tearDown clears. loginWithScopes answers at once with an async flag and delivers
 * its result to an Unreal callback, while the other methods reply directly with a JSON string.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.impl.utils.CloudGameUtils
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.stubs.engine.UnrealEngine
import com.taptap.stubs.server.LocalServer
import com.taptap.stubs.server.LoginEndpoints
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TapLoginUERouterTest {
    private val router = TapLoginUERouter::class.java.name
    private lateinit var activity: Activity
    private lateinit var engine: UnrealEngine

    @Before
    fun setUp() {
        LoginEndpoints.install(LocalServer.start())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = UnrealEngine(activity)
        TapTapSdk.init(activity, TapTapSdkOptions("client-id-0001", "client-token-0001"))
    }

    @After
    fun tearDown() {
        // Clears the chosen account so a value set by one test does not carry over to the next.
        System.clearProperty(LoginEndpoints.ACCOUNT_PROPERTY)
    }

    private fun login(): String? {
        // Returns what the Unreal callback received as a JSON string. The immediate reply only
        // confirms the call was accepted as asynchronous.
        val cb = UnrealEngine.Callback()
        assertEquals("""{"success":true,"async":true}""", engine.route(router, "loginWithScopes", """{"scopes":["public_profile","user_friends"]}""", cb))
        return cb.await(1)
    }

    @Test
    fun loginKeepsTheAccountUntilLogout() {
        System.setProperty(LoginEndpoints.ACCOUNT_PROPERTY, "alice")
        val statuses = mutableListOf<Int>()
        // Records login status codes pushed to the login service's callback. The full sequence is
        // checked after logout.
        ServiceManager.getService(LoginService::class.java)!!.registerTapLoginCallback { statuses += it }
        val data = JSONObject(login()!!).getJSONObject("data")
        assertEquals("alice", data.getString("name"))
        // The requested scopes come back comma-joined in the token detail, in the order requested.
        assertEquals("public_profile,user_friends", data.getJSONObject("accessTokenDetail").getString("scopes"))
        // The router's current account matches the login result, and TapTapLogin and LoginService
        // agree on the same open id.
        val current = JSONObject(engine.route(router, "getCurrentAccount", null, null)).getJSONObject("data")
        assertEquals(data.getString("openid"), current.getString("openid"))
        assertEquals(TapTapLogin.getCurrentTapAccount()!!.openId, ServiceManager.getService(LoginService::class.java)!!.currentTapAccount.openId)

        assertEquals("""{"success":true}""", engine.route(router, "logout", null, null))
        // After logout the account lookup fails with a message instead of returning data.
        assertEquals("""{"success":false,"message":"No account found"}""", engine.route(router, "getCurrentAccount", null, null))
        // Exactly two statuses arrived, one across the login and one across the logout, in that
        // order.
        assertEquals(listOf(200001, 200004), statuses)
    }

    @Test
    fun cancelAndFailureReplies() {
        // The account name "cancel" makes the login come back as a user cancellation with a
        // cancelled flag.
        System.setProperty(LoginEndpoints.ACCOUNT_PROPERTY, "cancel")
        assertEquals("""{"success":false,"cancelled":true,"message":"User cancelled login"}""", login())
        // With no account property set, the login fails. Its message is itself JSON carrying code
        // -1.
        System.clearProperty(LoginEndpoints.ACCOUNT_PROPERTY)
        val failure = JSONObject(login()!!)
        assertFalse(failure.getBoolean("success"))
        assertEquals(-1, JSONObject(failure.getString("message")).getInt("code"))
        // An empty JSON object as params gives a JSON parse error reply. Only the reply's start is
        // checked.
        assertTrue(engine.route(router, "loginWithScopes", "{}", UnrealEngine.Callback()).startsWith("""{"success":false,"message":"JSON parse error"""))
        // An unknown method is answered with a reply naming it, not with an exception.
        assertEquals("""{"success":false,"message":"Unknown method: login"}""", engine.route(router, "login", null, null))
        // Calling route directly with non-JSON input gives a route error reply. No character in it
        // may fall below a space, so no raw newline or other control character appears.
        val malformed = TapLoginUERouter.route(activity, "not json", null)
        assertTrue(malformed.startsWith("""{"success":false,"message":"Route error: """) && malformed.none { it < ' ' })
    }

    @Test
    fun cloudGameAnswersFromTheHostBind() {
        // Cloud gaming is judged by whether binding the daemon's service intent succeeds. The
        // intent is made bindable and then unbindable, and the answer follows each change.
        val daemon = Intent("com.cloud.taptap.gaming.daemon").setPackage("com.cloud.taptap.gaming")
        shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(daemon, ComponentName("com.cloud.taptap.gaming", "Daemon"), Binder())
        assertTrue(CloudGameUtils.isCloudGame(activity))
        shadowOf(activity.application).declareActionUnbindable(daemon.action)
        assertFalse(CloudGameUtils.isCloudGame(activity))
    }
}
