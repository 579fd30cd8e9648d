/*
 * Runs the cloud-save module end to end against a LocalServer with the core and login endpoints
 * installed, through two engine bridges. The UnrealEngine stub routes JSON calls by router class
 * name and returns an async marker at once, and its callback later receives an envelope with code
 * and content. UnityDriver calls a named bridge service with positional arguments. Each test
 * starts logged out with a fresh SDK init; tests that need a session call login(), which pumps the
 * main looper until the login callback fires. Save and cover files are written to the activity's
 * cache directory and passed as paths, and their bytes come back as Base64 text.
 */
package com.taptap.sdk.cloudsave

import android.app.Activity
import android.util.Base64
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback
import com.taptap.sdk.cloudsave.internal.ue.TapCloudSaveUERouter
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.stubs.engine.UnityDriver
import com.taptap.stubs.engine.UnrealEngine
import com.taptap.stubs.server.CoreEndpoints
import com.taptap.stubs.server.LocalServer
import com.taptap.stubs.server.LoginEndpoints
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TapTapCloudSaveTest {
    private val router = TapCloudSaveUERouter::class.java.name
    /**
     * Every async route is expected to return exactly this text right away; the real result
     * arrives through the callback.
     */
    private val async = """{"success":true,"async":true}"""
    private lateinit var activity: Activity
    private lateinit var engine: UnrealEngine

    @Before
    fun setUp() {
        val server = LocalServer.start()
        CoreEndpoints.install(server)
        LoginEndpoints.install(server)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = UnrealEngine(activity)
        // Logging out before init makes each test begin without a session.
        TapTapLogin.logout()
        TapTapSdk.init(activity, TapTapSdkOptions("client-id-0001", "client-token-0001", enableLog = true))
    }

    private fun login() {
        System.setProperty(LoginEndpoints.ACCOUNT_PROPERTY, "player1")
        var done = false
        TapTapLogin.loginWithScopes(activity, arrayOf("public_profile"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) { done = true }
            override fun onFail(exception: TapTapException) = throw AssertionError(exception)
        })
        // The login callback is delivered through the main looper, so the loop idles it and polls
        // every 10 ms for up to ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (!done && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        assertTrue(done)
    }

    /**
     * Writes the bytes to a cache file and returns its path, because archive calls take file paths
     * and not raw bytes.
     */
    private fun file(name: String, bytes: ByteArray) = File(activity.cacheDir, name).apply { writeBytes(bytes) }.path

    /** Routes an async call and answers the envelope it sends back. */
    private fun ue(method: String, params: String?): JSONObject {
        // The synchronous reply must be the async marker; the envelope that later reaches the
        // callback is parsed and returned.
        val cb = UnrealEngine.Callback()
        assertEquals(async, engine.route(router, method, params, cb))
        return JSONObject(cb.await(1)!!)
    }

    private fun unity(driver: UnityDriver, method: String, vararg args: Any?): JSONObject {
        val cb = UnityDriver.Callback()
        driver.call(method, *args, cb)
        return JSONObject(cb.await())
    }

    /**
     * Builds the uuid and fileId pair that data, cover and delete calls use to address one
     * archive.
     */
    private fun ids(archive: JSONObject) = """{"archiveUUID":"${archive.getString("uuid")}","archiveFileID":"${archive.getString("fileId")}"}"""

    /**
     * The content of an error envelope is itself a JSON string; this returns its errorCode and
     * errorMessage as a pair.
     */
    private fun errorOf(envelope: JSONObject) = JSONObject(envelope.getString("content")).let { it.getInt("errorCode") to it.getString("errorMessage") }

    @Test
    fun engineCreatesListsReadsUpdatesAndDeletesAnArchive() {
        login()
        // The bytes 0 and -1 make the Base64 round trip cover values outside plain text, and the
        // five bytes give the expected saveSize of 5.
        val save = byteArrayOf(0, 1, 2, -1, 42)
        val created = ue("createArchive", """{"archiveMetadata":{"name":"slot1","summary":"forest","playtime":90},"archiveFilePath":"${file("s1", save)}","archiveCoverPath":"${file("c1", byteArrayOf(9, 9))}"}""")
        assertEquals(0, created.getInt("code"))
        val archive = JSONObject(created.getString("content"))
        // getLong is used for the numeric fields so that they compare equal to the Long literals
        // 90L and 5L.
        assertEquals(listOf("slot1", "forest", 90L, 5L), listOf(archive.get("name"), archive.get("summary"), archive.getLong("playtime"), archive.getLong("saveSize")))

        val list = JSONArray(ue("getArchiveList", null).getString("content"))
        assertEquals(archive.getString("uuid"), list.getJSONObject(0).getString("uuid"))
        assertArrayEquals(save, Base64.decode(ue("getArchiveData", ids(archive)).getString("content"), Base64.NO_WRAP))
        assertArrayEquals(byteArrayOf(9, 9), Base64.decode(ue("getArchiveCover", ids(archive)).getString("content"), Base64.NO_WRAP))

        // Here archiveMetadata is an escaped JSON string and not an object, and no cover path is
        // given; the asserts below show that the string form is accepted and the old cover is
        // kept.
        val updated = JSONObject(ue("updateArchive", """{"archiveUUID":"${archive.getString("uuid")}","archiveMetadata":"{\"name\":\"slot1\",\"summary\":\"castle\"}","archiveFilePath":"${file("s2", byteArrayOf(7))}"}""").getString("content"))
        assertEquals("castle", updated.getString("summary"))
        assertArrayEquals(byteArrayOf(7), Base64.decode(ue("getArchiveData", ids(updated)).getString("content"), Base64.NO_WRAP))
        // The update gave the archive a new fileId, so the old ids now answer 404 while
        // ids(updated) reach the new data.
        assertEquals(404, errorOf(ue("getArchiveData", ids(archive))).first)
        assertArrayEquals(byteArrayOf(9, 9), Base64.decode(ue("getArchiveCover", ids(updated)).getString("content"), Base64.NO_WRAP))

        assertEquals(archive.getString("uuid"), JSONObject(ue("deleteArchive", ids(archive)).getString("content")).getString("uuid"))
        assertEquals("[]", ue("getArchiveList", null).getString("content"))
        // Deleting the same archive a second time reports 404.
        assertEquals(404, errorOf(ue("deleteArchive", ids(archive))).first)

        // Collects TapCloudSave tracking logs as the action plus the func_name parsed from the
        // args string inside properties.
        val tracked = { CoreEndpoints.openLogs.filter { it.optString("project") == "TapCloudSave" }
            .map { it.getString("action") + " " + JSONObject(it.getJSONObject("properties").getString("args")).getString("func_name") } }
        val expected = listOf("init init", "start createArchive", "success createArchive", "fail getArchiveData")
        val end = System.currentTimeMillis() + 10_000
        // Tracking logs can arrive after the calls return, so this polls for up to ten seconds;
        // containsAll ignores order and extra entries.
        while (!tracked().containsAll(expected) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(tracked().containsAll(expected))
    }

    @Test
    fun engineRequestsFailWithTheirErrors() {
        login()
        // A missing save file fails inside the create job and comes back as an error envelope with
        // code -1 and the create-failure prefix.
        val missing = errorOf(ue("createArchive", """{"archiveMetadata":{"name":"a","summary":"b"},"archiveFilePath":"/no/such/file"}"""))
        assertEquals(-1, missing.first)
        assertTrue(missing.second.startsWith("创建存档失败: "))
        // Missing or bad parameters fail in the route call itself: it returns success false with a
        // message and not the async marker.
        assertEquals("""{"success":false,"message":"archiveFileID is required"}""", engine.route(router, "getArchiveCover", """{"archiveUUID":"u"}""", UnrealEngine.Callback()))
        assertEquals("""{"success":false,"message":"Failed to parse archiveMetadata"}""",
            engine.route(router, "createArchive", """{"archiveMetadata":{"summary":"no name"},"archiveFilePath":"x"}""", UnrealEngine.Callback()))
    }

    @Test
    fun unityGameRunsTheSameJobsByName() {
        login()
        // The Unity side reaches the same jobs through a bridge service class named as a string;
        // create takes the metadata, the file path and the cover path, and null means no cover.
        val driver = UnityDriver("com.taptap.sdk.cloudsave.unity.BridgeCloudSaveServiceImpl")
        val archive = JSONObject(unity(driver, "createArchive", """{"name":"u1","summary":"s","extra":"e"}""", file("u", byteArrayOf(5, 6)), null).getString("content"))
        assertEquals("e", archive.getString("extra"))
        assertEquals(archive.getString("uuid"), JSONArray(unity(driver, "getArchiveList").getString("content")).getJSONObject(0).getString("uuid"))
        assertArrayEquals(byteArrayOf(5, 6), Base64.decode(unity(driver, "getArchiveData", archive.getString("uuid"), archive.getString("fileId")).getString("content"), Base64.NO_WRAP))
        // This archive was created without a cover, so fetching its cover answers 404.
        assertEquals(404, errorOf(unity(driver, "getArchiveCover", archive.getString("uuid"), archive.getString("fileId"))).first)
        val updated = JSONObject(unity(driver, "updateArchive", archive.getString("uuid"), """{"name":"u2","summary":"t"}""", file("u", byteArrayOf(8)), null).getString("content"))
        assertEquals("u2", updated.getString("name"))
        // Metadata that is not JSON makes the update come back as an error envelope with code -1.
        assertEquals(-1, errorOf(unity(driver, "updateArchive", archive.getString("uuid"), "not json", file("u", byteArrayOf(8)), null)).first)
        unity(driver, "deleteArchive", archive.getString("uuid"))
        assertEquals("[]", unity(driver, "getArchiveList").getString("content"))
    }

    @Test
    fun statusCallbacksAndTokenFollowTheLogin() {
        val unityStatus = UnityDriver.Callback()
        val driver = UnityDriver("com.taptap.sdk.cloudsave.unity.BridgeCloudSaveServiceImpl")
        driver.call("registerCloudSaveCallback", unityStatus)
        // Without a login, getArchiveList fails with 300001, and the status callback registered
        // just before receives the same code.
        assertEquals(300001, errorOf(unity(driver, "getArchiveList")).first)
        assertEquals(300001, JSONObject(unityStatus.await()).getInt("content"))

        val ueStatus = UnrealEngine.Callback()
        assertEquals(async, engine.route(router, "registerCloudSaveCallback", null, ueStatus))
        assertEquals(300001, errorOf(ue("getArchiveList", null)).first)
        // The status callback gets its own envelope whose content is the bare code.
        assertEquals("""{"code":0,"content":300001}""", ueStatus.await(1))
        assertEquals("""{"success":true}""", engine.route(router, "unregisterCloudSaveCallback", null, null))
        // After unregistering, another failing call must not add a second status result.
        ue("getArchiveList", null)
        assertEquals(1, ueStatus.results.size)

        login()
        TapTapLogin.logout()
        // A login and a logout should log token set and then token cleared under the cloud-save
        // tag, with the clear as the last line.
        val lines = ShadowLog.getLogs().filter { it.tag == "TapSDK-CloudSave" }.map { it.msg }
        assertTrue(lines.any { it.endsWith("token set") } && lines.last().endsWith("token cleared"))
    }

    @Test
    fun initFailureReachesTheStatusCallbacks() {
        val codes = CopyOnWriteArrayList<Int>()
        TapTapCloudSave.registerCloudSaveCallback(object : TapCloudSaveCallback {
            override fun onResult(code: Int) { codes += code }
        })
        // A plain file now sits where the cloudsave directory was, which makes the second init
        // fail; the registered callback is expected to receive exactly one 300002.
        File(activity.cacheDir, "cloudsave").apply { deleteRecursively(); writeText("in the way") }
        TapTapSdk.init(activity, TapTapSdkOptions("client-id-0001", "client-token-0001"))
        assertEquals(listOf(300002), codes)
    }
}
