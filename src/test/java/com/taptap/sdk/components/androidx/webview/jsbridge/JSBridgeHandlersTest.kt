/*
 * Drives the JavaScript bridge as a page would, by calling notice(json) on the TapSDKApi interface
 * from a background thread. Each handler is registered under its handler name, with lambdas that
 * record what it reports into the lists below. Some handlers do their work on the main looper, so
 * the notice helper keeps idling that looper while it waits. Results come back either as notice's
 * return value or as a script evaluated on the WebView, which lastStatus parses.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import com.taptap.sdk.components.androidx.webview.TapSDKWebViewFactory
import com.taptap.sdk.components.androidx.webview.jsbridge.delegate.JavascriptInterfaceDelegate
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.NativeCloseHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.OpenUserProfileDialogHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.SaveImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.ShareImageHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkCommonParamsHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.handler.TapSdkEnvHandler
import com.taptap.sdk.initializer.api.model.Language
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapTapKit
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** Calls the bridge as a page does: TapSDKApi.notice(json) on a bridge thread. */
@RunWith(RobolectricTestRunner::class)
class JSBridgeHandlersTest {
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 1
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 1
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri) = null
    }

    private val context = RuntimeEnvironment.getApplication()
    /**
     * TapTapKit.setup and the env and common-params handlers all share these options. The clientId
     * and clientToken strings are read back in the assertions.
     */
    private val options = TapTapSdkOptions("cid", "ctoken", 0, "1.0", false, Language.AUTO, 1)
    /**
     * Each close is recorded as its status paired with whether the handler ran on the main looper.
     */
    private val closes = mutableListOf<Pair<Boolean, Boolean>>()
    private val openIds = mutableListOf<String>()
    private val shared = mutableListOf<String>()
    private val shareErrors = mutableListOf<Throwable>()
    /**
     * Collects every permission the save handler asks for. The requester always answers false,
     * which acts as a refusal.
     */
    private val asked = mutableListOf<String>()
    private lateinit var webView: WebView
    private lateinit var bridge: JavascriptInterfaceDelegate

    @Before
    fun setUp() {
        // The kit is set up before the WebView is built, so handlers that read SDK state find it
        // initialised.
        TapTapKit.setup(context, options)
        webView = TapSDKWebViewFactory.create(context)
            .registerJSBridgeHandler(SaveImageHandler("saveImage", context).apply { setPermissionRequester { asked += it; false } })
            .registerJSBridgeHandler(ShareImageHandler("openImgShareWindow", context, { shared += it }, { shareErrors += it }))
            .registerJSBridgeHandler(NativeCloseHandler("showNativeClose", context) { closes += it to (Looper.myLooper() == Looper.getMainLooper()) })
            .registerJSBridgeHandler(OpenUserProfileDialogHandler("openTapUserCard", context) { openIds += it })
            .registerJSBridgeHandler(TapSdkEnvHandler("tapEnv", context, options, true))
            .registerJSBridgeHandler(TapSdkCommonParamsHandler("getCommonParams", context, options, "{\"kid\":\"k1\"}"))
            .build()
        // The handler registry is reached through the object that the builder added as the
        // TapSDKApi JavaScript interface.
        bridge = shadowOf(webView).getJavascriptInterface("TapSDKApi") as JavascriptInterfaceDelegate
    }

    /**
     * A page's call arrives on a thread other than the main one. While that thread runs, the main
     * looper is idled every 5 ms, so handlers that post to the main thread and wait for it can
     * finish instead of hanging.
     */
    private fun notice(handlerName: String, data: String): String? {
        var result: String? = null
        val t = thread { result = bridge.notice("{\"handlerName\":\"$handlerName\",\"data\":$data}") }
        while (t.isAlive) {
            ShadowLooper.idleMainLooper()
            t.join(5)
        }
        return result
    }

    /**
     * NO_WRAP keeps the Base64 text on one line, so it can be placed inside a JSON string without
     * escaping.
     */
    private fun pngBase64(): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The save handler reports back through evaluated script whose last argument is a quoted JSON
     * string. The text between the first ",'" and the final "')" is that JSON.
     */
    private fun lastStatus() = JSONObject(shadowOf(webView).lastEvaluatedJavascript.substringAfter(",'").substringBeforeLast("')"))

    @Test
    fun noticeReachesHandlersAndUnknownNamesGetTheBridgeError() {
        // The status arrives as the string "false" and maps to false. An empty payload maps to
        // true. Both calls should reach the callback on the main looper, and notice returns null
        // for them.
        assertNull(notice("showNativeClose", "{\"status\":\"false\"}"))
        notice("showNativeClose", "{}")
        assertEquals(listOf(false to true, true to true), closes)

        notice("openTapUserCard", "{\"open_id\":\"o-42\"}")
        assertEquals(listOf("o-42"), openIds)

        // An unregistered name yields a failure JSON whose message names the missing handler.
        val error = JSONObject(notice("noSuchHandler", "{}")!!)
        assertFalse(error.getBoolean("success"))
        assertTrue(error.getString("message").contains("noSuchHandler"))
        // Input that is not JSON gives null rather than an error object.
        assertNull(bridge.notice("not json"))
    }

    @Test
    fun envAndCommonParamsDescribeTheSdk() {
        val env = JSONObject(notice("tapEnv", "{}")!!)
        assertEquals(Build.MANUFACTURER, env.getString("brand"))
        assertEquals(Build.VERSION.SDK_INT, env.getInt("osVersionInt"))
        assertEquals(1, env.getInt("screenOrientation"))
        // isSharingEnable reflects the true passed to TapSdkEnvHandler at registration.
        assertTrue(env.getBoolean("isSharingEnable"))

        val params = JSONObject(notice("getCommonParams", "{}")!!)
        assertEquals("cid", params.getString("clientId"))
        assertEquals("ctoken", params.getString("clientToken"))
        // The access-token string given to the handler is returned unchanged, as a string.
        assertEquals("{\"kid\":\"k1\"}", params.getString("accessToken"))
        assertTrue(params.getString("deviceId").isNotEmpty())
        // X-Tap-Ts is in seconds. It only has to be within 60 seconds of the test's clock.
        assertTrue(Math.abs(params.getString("X-Tap-Ts").toLong() - System.currentTimeMillis() / 1000) < 60)
    }

    @Test
    fun shareWritesImageFileOrReportsFailure() {
        // The image comes as a data URL. The written file must sit in a directory named
        // shared_images and carry the given extension.
        notice("openImgShareWindow", "{\"base64Image\":\"data:image/png;base64,${pngBase64()}\",\"fileExtension\":\"png\"}")
        val file = File(shared.single())
        assertTrue(file.exists() && file.parentFile!!.name == "shared_images" && file.name.endsWith(".png"))

        // Without base64Image the share fails, and the error callback runs exactly once.
        notice("openImgShareWindow", "{\"fileExtension\":\"png\"}")
        assertEquals(1, shareErrors.size)
    }

    @Test
    fun chunkedSaveGoesToFilesAndAlbumAndPermissionRefusalKeepsLocalCopy() {
        // The fake provider is registered under MediaStore's authority so that inserts into the
        // images collection reach it.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val album = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), album)
        val image = pngBase64()
        // The Base64 text is cut in two at a character position that need not be a multiple of 4.
        // For example, a length of 200 gives chunk 1 = characters 100 to 199 and chunk 0 =
        // characters 0 to 99.
        val half = image.length / 2
        // Chunk 1 is sent first. With chunk 0 still missing nothing is saved, and the call returns
        // null.
        assertNull(notice("saveImage", "{\"imageId\":\"img1\",\"chunkIndex\":1,\"totalChunks\":2,\"base64Data\":\"${image.substring(half)}\",\"saveAlbum\":true}"))
        notice("saveImage", "{\"imageId\":\"img1\",\"chunkIndex\":0,\"totalChunks\":2,\"base64Data\":\"${image.substring(0, half)}\",\"saveAlbum\":true}")
        val bytes = Base64.decode(image, Base64.DEFAULT)
        // The saved bytes equal the decoded whole string, so the chunks are joined in index order,
        // not arrival order. The local file is named from the imageId with a .jpg ending, under
        // the web_images directory.
        assertArrayEquals(bytes, File(context.getDir("web_images", 0), "img1.jpg").readBytes())
        assertArrayEquals(bytes, album.toByteArray())
        assertEquals("img1", lastStatus().getString("imageId"))
        assertTrue(lastStatus().getBoolean("success") && lastStatus().getBoolean("albumSaved"))

        val sdk = Build.VERSION.SDK_INT
        // Emulating API 28 makes the handler ask for WRITE_EXTERNAL_STORAGE before writing to the
        // album. The finally block restores the real level so later tests see it again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            notice("saveImage", "{\"imageId\":\"img2\",\"chunkIndex\":0,\"totalChunks\":1,\"base64Data\":\"$image\",\"saveAlbum\":true}")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked)
        // The requester refused the permission. The save still succeeds with its local copy, but
        // albumSaved is false.
        assertTrue(lastStatus().getBoolean("success"))
        assertFalse(lastStatus().getBoolean("albumSaved"))

        // Chunk index 3 is outside a total of 1 chunk, so the save reports failure.
        notice("saveImage", "{\"imageId\":\"img3\",\"chunkIndex\":3,\"totalChunks\":1,\"base64Data\":\"$image\"}")
        assertFalse(lastStatus().getBoolean("success"))
    }
}
