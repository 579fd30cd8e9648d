/*
 * Drives the compliance module against LocalServer compliance and login endpoints, both through
 * the UnrealEngine router and through the TapTapCompliance API. ShadowTapComplianceUERouter.events
 * records router callbacks as text, and the tests wait for those entries or for callback codes in
 * until(), which idles the main looper while it polls. setUp installs the endpoints, inits the SDK
 * and clears events. tearDown exits, unregisters and resets switch account, so one test's state
 * does not leak into the next. Test users are added to the stub server with a birth date worked
 * out from the wanted age.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.stubs.engine.ShadowTapComplianceUERouter
import com.taptap.stubs.engine.UnrealEngine
import com.taptap.stubs.server.ComplianceEndpoints
import com.taptap.stubs.server.LocalServer
import com.taptap.stubs.server.LoginEndpoints
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class TapTapComplianceTest {
    private val router = TapComplianceUERouter::class.java.name
    private val ok = """{"success":true}"""
    /**
     * Shared record of router callback events, written as code followed by extra, for example 500
     * {}.
     */
    private val events = ShadowTapComplianceUERouter.events
    private lateinit var activity: Activity
    private lateinit var engine: UnrealEngine

    @Before
    fun setUp() {
        LocalServer.start().let { ComplianceEndpoints.install(it); LoginEndpoints.install(it) }
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("compliance-game", "compliance-token"))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = UnrealEngine(activity)
        events.clear()
    }

    @After
    fun tearDown() {
        route("exit")
        route("unregisterComplianceCallback")
        route("setShowSwitchAccount", "{}")
    }

    private fun route(method: String, params: String? = null, cb: UnrealEngine.Callback? = null) =
        engine.route(router, method, params, cb)

    /**
     * The birth date is age years and one day back, so the user has been that age for a day, for
     * example 30 for adult-1; the id is returned so it can be used inline.
     */
    private fun user(id: String, age: Long, played: Int = 0) =
        id.also { ComplianceEndpoints.addUser(it, LocalDate.now().minusYears(age).minusDays(1), played) }

    /**
     * Polls every 10 ms for up to ten seconds, idling the main looper before each try, and returns
     * the first non-null value; on timeout it fails and lists the events seen.
     */
    private fun <T : Any> until(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing arrived; events $events")
    }

    /**
     * Takes the newest event with the prefix, so a code that appears twice in a run matches its
     * latest occurrence.
     */
    private fun awaitEvent(prefix: String) = until { events.lastOrNull { it.startsWith(prefix) } }

    /**
     * Turns a callback API into a blocking call: success stores the result and failure stores the
     * exception, so callers check the type of what comes back.
     */
    private fun <T> await(block: (TapTapCallback<T>) -> Unit): Any {
        val out = AtomicReference<Any>()
        block(object : TapTapCallback<T> {
            override fun onSuccess(result: T) = out.set(result)
            override fun onFail(exception: TapTapException) = out.set(exception)
        })
        return until { out.get() }
    }

    /**
     * Keeps the callback registered only while block runs and unregisters it even when an
     * assertion inside block fails.
     */
    private fun withCallback(onCode: (Int) -> Unit, block: () -> Unit) {
        val callback = object : TapTapComplianceCallback {
            override fun onComplianceResult(code: Int, extra: Map<String, Any?>?) = onCode(code)
        }
        TapTapCompliance.registerComplianceCallback(callback)
        try {
            block()
        } finally {
            TapTapCompliance.unregisterComplianceCallback(callback)
        }
    }

    @Test
    fun engineStartsAnAdultAndPays() {
        assertEquals(ok, route("registerComplianceCallback"))
        assertEquals(ok, route("startup", """{"userId":"${user("adult-1", 30)}"}"""))
        assertEquals("500 {}", awaitEvent("500"))
        assertEquals("""{"success":true,"data":{"ageRange":18}}""", route("getAgeRange"))
        // The remaining time must be an 8 followed by four digits, a value from 80000 to 89999.
        assertTrue(route("getUserRemainTime").matches(Regex(""".*"remainTime":8\d{4}}}""")))
        assertTrue(route("getCurrentAccessToken").matches(Regex(""".*"token":"\w{32}"}}""")))
        // With age ranges turned off, getAgeRange answers -1; the call with empty params after it
        // resets the option before the payment steps.
        assertEquals(ok, route("setUseAgeRange", """{"useAgeRange":false}"""))
        assertEquals("""{"success":true,"data":{"ageRange":-1}}""", route("getAgeRange"))
        route("setUseAgeRange", "{}")

        val check = UnrealEngine.Callback()
        // The payment check is async: route returns the async marker, and status 1 for this adult
        // arrives on the callback.
        assertEquals("""{"success":true,"async":true}""", route("checkPaymentLimit", """{"amount":100000}""", check))
        assertEquals("""{"success":true,"data":{"status":1}}""", check.await(1))
        val submit = UnrealEngine.Callback()
        route("submitPayment", """{"amount":100000}""", submit)
        assertEquals(ok, submit.await(1))

        assertEquals(ok, route("exit"))
        assertEquals("1000 {}", awaitEvent("1000"))
        assertEquals("""{"success":true,"data":{"token":""}}""", route("getCurrentAccessToken"))
        // With the router callback gone, a startup through the Kotlin API reaches only the API
        // callback, so events still hold just the earlier 500 and 1000.
        route("unregisterComplianceCallback")
        val codes = mutableListOf<Int>()
        withCallback({ codes.add(it) }) {
            TapTapCompliance.startup(activity, "adult-1")
            assertEquals(500, until { codes.firstOrNull() })
        }
        assertEquals(listOf("500 {}", "1000 {}"), events)
    }

    @Test
    fun signedInTapAccountVouchesForANewUserId() {
        // The signed-in account belongs to a 25-year-old on the server, and a game user id the
        // server does not know is expected to start with 500 because of that account.
        System.setProperty(LoginEndpoints.ACCOUNT_PROPERTY, user("tap-adult", 25))
        assertTrue(await<TapTapAccount> { TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), it) } is TapTapAccount)
        val codes = mutableListOf<Int>()
        try {
            withCallback({ codes.add(it) }) {
                TapTapCompliance.startup(activity, "new-game-user")
                assertEquals(listOf(500), until { codes.takeIf { it.isNotEmpty() } })
            }
        } finally {
            TapTapLogin.logout()
        }
    }

    @Test
    fun minorPaymentsAreRefusedOverTheMonthlyCap() {
        val codes = mutableListOf<Int>()
        withCallback({ codes.add(it) }) {
            TapTapCompliance.startup(activity, user("teen-1", 12))
            assertEquals(listOf(500), until { codes.takeIf { it.isNotEmpty() } })
            // Four payments of 5000 each succeed, and the limit message then reports 200.0 already
            // spent: 4 × 5000 = 20000, shown as 200.0, so any further amount such as 100 is
            // refused with status 0.
            repeat(4) { assertTrue(await<JsonElement> { cb -> TapTapCompliance.submitPayment(5000, cb) } is JsonElement) }
            val cb = UnrealEngine.Callback()
            route("checkPaymentLimit", """{"amount":100}""", cb)
            assertEquals("""{"success":true,"data":{"status":0,"title":"健康消费提示","description":"本月充值不得超过 200 元，已充值 200.0 元。"}}""", cb.await(1))
        }
    }

    @Test
    fun blockedPlayersSeeWhyAndMaySwitchAccount() {
        route("registerComplianceCallback")
        // With switch account shown, the block dialog for the unknown user offers a negative
        // button, and clicking it gives 1001.
        assertEquals(ok, route("setShowSwitchAccount", """{"showSwitchAccount":true}"""))
        route("startup", """{"userId":"nobody"}""")
        assertTrue(awaitEvent("9002").contains("实名认证"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("1001 {}", awaitEvent("1001"))

        // A 12-year-old registered with 3600 as played time is expected to get 1050.
        route("startup", """{"userId":"${user("teen-tired", 12, 3600)}"}""")
        awaitEvent("1050")
        route("setShowSwitchAccount", "{}")
        // After a re-init under a game with an age limit of 18, a 17-year-old gets 1100; switch
        // account was reset, so the tip's negative button is hidden.
        ComplianceEndpoints.setAgeLimit("adults-only-game", 18)
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("adults-only-game", "token"))
        route("startup", """{"userId":"${user("teen-2", 17)}"}""")
        assertTrue(awaitEvent("1100").contains("18 岁"))
        val tip = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.GONE, tip.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("1000 {}", awaitEvent("1000"))
    }

    @Test
    fun anIdentifiedPlayerOfUnknownAgeMeetsNoAgeLimitWhenNoneIsSet() {
        val codes = mutableListOf<Int>()
        withCallback({ codes.add(it) }) {
            TapTapCompliance.startup(activity, user("adult-3", 30))
            assertEquals(listOf(500), until { codes.takeIf { it.isNotEmpty() } })
            // Passing back an identified result without an age is expected to give a second 500,
            // as this game has no age limit set.
            TapComplianceInternal.handleVerifyResult(activity, IdentityVerifyState(identified = true, remainingTime = 600))
            assertEquals(listOf(500, 500), codes)
        }
    }

    @Test
    fun startupAndPaymentErrors() {
        route("registerComplianceCallback")
        // A blank userId is refused in the route call itself.
        assertEquals("""{"success":false,"message":"userId is required"}""", route("startup", """{"userId":" "}"""))
        val cb = UnrealEngine.Callback()
        route("submitPayment", """{"amount":1}""", cb)
        // Paying before any startup fails with the unknown-token message.
        assertEquals("""{"success":false,"message":"unknown compliance token"}""", cb.await(1))
        val url = System.getProperty(LocalServer.URL_PROPERTY)
        // Binding port 0 picks a free port, and use closes the socket at once, so the URL points
        // at a port where nothing listens; startup is then expected to report 1200. The old URL is
        // restored in finally.
        System.setProperty(LocalServer.URL_PROPERTY, java.net.ServerSocket(0).use { "http://localhost:${it.localPort}" })
        try {
            TapTapCompliance.startup(activity, user("adult-2", 40))
            assertTrue(awaitEvent("1200").contains("应用配置参数无效"))
        } finally {
            System.setProperty(LocalServer.URL_PROPERTY, url)
        }
    }
}
