/*
 * Holds the shared setup and polling for the Robolectric tests. start installs every endpoint
 * group on the local server, marks the device online and initializes the SDK. It then signs an
 * account in through the real login call. The await helpers pump the main looper while polling,
 * because results are posted back to it. Tests call start before touching the SDK, and call it
 * again to switch accounts.
 */
package com.taptap.sdk.profile.androidx

import android.app.Activity
import android.app.Application
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.stubs.server.CoreEndpoints
import com.taptap.stubs.server.LeaderboardEndpoints
import com.taptap.stubs.server.LocalServer
import com.taptap.stubs.server.LoginEndpoints
import com.taptap.stubs.server.ProfileEndpoints
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The host the profile and leaderboard tests run in: the local server, the SDK initialized and a player signed in. */
object ProfileTestHost {
    /**
     * A getter, so every read calls LocalServer.start again and returns whatever server that
     * gives.
     */
    val server: LocalServer get() = LocalServer.start()

    /**
     * The account name goes to the login endpoints through a system property before login. The
     * call blocks until the login callback stores the account, and a failed login throws from the
     * callback.
     */
    fun start(account: String = "alice"): TapTapAccount {
        CoreEndpoints.install(server)
        LoginEndpoints.install(server)
        ProfileEndpoints.install(server)
        LeaderboardEndpoints.install(server)
        val app: Application = RuntimeEnvironment.getApplication()
        // start sets the network online on every call, so a test that went offline can call it to
        // restore connectivity.
        setOnline(true)
        TapTapSdk.init(app, TapTapSdkOptions("profile-client-id", "profile-client-token"))
        System.setProperty(LoginEndpoints.ACCOUNT_PROPERTY, account)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var signedIn: TapTapAccount? = null
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) { signedIn = result }
            override fun onFail(exception: TapTapException) = throw exception
        })
        return awaitNotNull { signedIn }
    }

    /** The device's connectivity: online gives the active network internet access. */
    fun setOnline(online: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        // A fresh capability set each time. Going offline replaces the active network's
        // capabilities with a set lacking internet.
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [value] answers non-null (network replies come from other threads). */
    fun <T> awaitNotNull(value: () -> T?): T {
        // Ten-second limit. Each round idles the main looper, checks the value, then sleeps 10 ms
        // so other threads can deliver.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * False maps to null, which keeps awaitNotNull polling until the condition holds.
     */
    fun await(condition: () -> Boolean) = awaitNotNull { if (condition()) true else null }
}
