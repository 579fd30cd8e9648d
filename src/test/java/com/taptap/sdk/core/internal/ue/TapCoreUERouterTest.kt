/*
 * Sends engine-style calls through the UnrealEngine stub to TapCoreUERouter, which takes a method
 * name and a JSON parameter string. The router returns a JSON result string, or answers later
 * through a callback for async methods. Uploads go to a LocalServer installed as the core
 * endpoints in setUp. The events and open logs it records arrive asynchronously and are read with
 * awaitLast.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import com.taptap.stubs.engine.UnrealEngine
import com.taptap.stubs.server.CoreEndpoints
import com.taptap.stubs.server.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TapCoreUERouterTest {
    /**
     * The router is addressed by its class name, as the engine side would do.
     */
    private val router = TapCoreUERouter::class.java.name
    private val ok = """{"success":true}"""
    private lateinit var activity: Activity
    private lateinit var engine: UnrealEngine

    @Before
    fun setUp() {
        // The local server is installed before any init, so every upload in a test reaches it.
        CoreEndpoints.install(LocalServer.start())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = UnrealEngine(activity)
    }

    private fun route(method: String, params: String? = null, cb: UnrealEngine.Callback? = null) = engine.route(router, method, params, cb)

    /**
     * gameVersion, channel and the custom property level_max given here appear later in the user
     * agent and in event properties.
     */
    private fun init() = route(
        "init",
        """{"clientId":"client-id-0001","clientToken":"client-token-0001","gameVersion":"1.2","channel":"store","customProperties":{"level_max":"30"}}""",
    )

    /**
     * Server lists fill from other threads. This helper polls every 20 ms for up to 10 seconds and
     * returns the newest matching entry.
     */
    private fun <T> awaitLast(list: List<T>, match: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            list.lastOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing arrived")
    }

    @Test
    fun initReportsItsOutcomeToTheEngine() {
        val cb = UnrealEngine.Callback()
        assertEquals(ok, init())
        // An async method replies at once with async true. Its result comes later through the
        // callback: code 0 with a numeric content string.
        assertEquals("""{"success":true,"async":true}""", route("addInitCallback", cb = cb))
        assertTrue(cb.await(1)!!.matches(Regex("""\{"code":0,"message":null,"content":"\d+"\}""")))
        assertEquals("""{"success":true,"data":"true"}""", route("isInitialized"))
        // The gameVersion passed to init shows up in the tracking user agent as TapSDK-UE/1.2.
        assertTrue(PlatformXUA.getTrackUA().contains("TapSDK-UE/1.2"))
        assertEquals(ok, route("setPlatformAndVersion", """{"platform":"UE5","version":"5.3"}"""))
        assertTrue(PlatformXUA.getTrackUA().contains("UE5/5.3"))
        // The language is given as a numeric code. 4 becomes Japanese here, while a non-numeric
        // value such as zh is rejected below.
        assertEquals(ok, route("updateLanguage", "4"))
        assertEquals("ja", TapLocalizeUtil.getPreferredLanguage().language)
    }

    @Test
    fun routeRejectsBadRequests() {
        assertEquals("""{"success":false,"message":"ClientId is too short"}""", route("init", """{"clientId":"short","clientToken":"client-token-0001"}"""))
        assertEquals("""{"success":false,"message":"Activity is required for init method"}""",
            UnrealEngine(null).route(router, "init", "{}", null))
        assertEquals("""{"success":false,"message":"Callback is required for async method: addInitCallback"}""", route("addInitCallback"))
        assertEquals("""{"success":false,"message":"Invalid language code: zh"}""", route("updateLanguage", "zh"))
        // Method names are case-sensitive, so "Init" is unknown.
        assertEquals("""{"success":false,"message":"Unknown method: Init"}""", route("Init"))
        assertEquals("""{"success":false,"message":"Action is empty"}""", route("sendOpenLog", """{"project":"p"}"""))
        // An order without an amount is refused before anything is sent.
        assertEquals("""{"success":false,"message":"Amount is negative or missing"}""",
            route("logPurchaseEvent", """{"orderId":"o1","productName":"gem"}"""))
    }

    @Test
    fun initFailureAndLateCallbacksGetTheOutcomeWithSession() {
        val seen = mutableListOf<String>()
        val cb = object : SessionAwareTapInitCallback {
            override fun onInitSuccess(session: Long) { seen += "ok $session" }
            override fun onInitFail(errorCode: Int, errorMessage: String, session: Long) { seen += "fail $errorCode $session" }
        }
        // Init with empty credentials fails. The callback added afterwards still receives that
        // failure, then the success of the next init.
        TapTapSdk.init(activity, TapTapSdkOptions("", ""))
        TapTapSdk.addInitCallback(cb)
        TapTapSdk.init(activity, TapTapSdkOptions("client-id-0001", "client-token-0001"))
        assertEquals(2, seen.size)
        assertTrue(seen[0].startsWith("fail 100 "))
        assertTrue(seen[1].startsWith("ok "))
        // Each outcome carries its own session number, so the failure and the success must report
        // different ones.
        assertTrue(seen[0].substringAfterLast(' ') != seen[1].substringAfterLast(' '))
    }

    @Test
    fun openLogReachesTheLogServer() {
        init()
        // properties is passed as a JSON string and arrives at the server as an object, tagged
        // with the client_id given to init.
        assertEquals(ok, route("sendOpenLog", """{"project":"UEGame","version":"1","action":"start","properties":"{\"stage\":\"2\"}"}"""))
        val log = awaitLast(CoreEndpoints.openLogs) { it.optString("project") == "UEGame" }
        assertEquals("start", log.getString("action"))
        assertEquals("2", log.getJSONObject("properties").getString("stage"))
        assertEquals("client-id-0001", log.getString("client_id"))
    }

    @Test
    fun eventsMergeOptionCommonDynamicAndOwnProperties() {
        init()
        // Dynamic properties come from the engine stub's map when registerDynamicProperties is
        // routed.
        UnrealEngine.dynamicProperties["scene"] = "boss"
        assertEquals(ok, route("registerDynamicProperties"))
        assertEquals(ok, route("addCommonProperty", """{"key":"server","value":"s1"}"""))
        assertEquals(ok, route("setUserId", """{"userId":"u1"}"""))
        assertEquals(ok, route("logEvent", """{"eventName":"level_up","properties":"{\"level\":3,\"channel\":\"mine\"}"}"""))
        val event = awaitLast(CoreEndpoints.events) { it.optString("name") == "level_up" }
        val props = event.getJSONObject("properties")
        assertEquals("u1", event.getString("user_id"))
        // The event's own channel "mine" yields to the init channel "store". level keeps its
        // integer type, and scene, server and level_max come from the dynamic, common and custom
        // properties.
        assertEquals(listOf(3, "boss", "s1", "30", "store"), listOf("level", "scene", "server", "level_max", "channel").map { props.get(it) })

        assertEquals(ok, route("clearAllCommonProperties"))
        assertEquals(ok, route("logPurchaseEvent", """{"orderId":"o1","productName":"gem","amount":600,"currencyType":"CNY","paymentMethod":"card"}"""))
        val charge = awaitLast(CoreEndpoints.events) { it.optString("name") == "charge" }.getJSONObject("properties")
        assertEquals(600.0, charge.getDouble("amount"), 0.0)
        // clearAllCommonProperties removes server, so later events such as charge no longer carry
        // it.
        assertTrue(!charge.has("server"))

        assertEquals(ok, route("setOAID", """{"oaid":"oaid-7"}"""))
        assertEquals(ok, route("logDeviceLogin"))
        // The OAID set before logDeviceLogin is sent as a top-level field of a device_login event.
        assertEquals("oaid-7", awaitLast(CoreEndpoints.events) { it.optString("name") == "device_login" && it.has("oaid") }.getString("oaid"))
    }

    @Test
    fun propertyOperationsSendOnlyTheirOwnProperties() {
        init()
        assertEquals(ok, route("addCommonProperty", """{"key":"server","value":"s1"}"""))
        // A device property operation sends only its own properties. The common property server
        // added just before is absent.
        assertEquals(ok, route("deviceAdd", """{"coins":7}"""))
        val event = awaitLast(CoreEndpoints.events) { it.optString("type") == "device_add" }
        assertEquals(TapTapEvent.getDeviceId(), event.getString("device_id"))
        assertEquals("""{"coins":7}""", event.getJSONObject("properties").toString())
    }
}
