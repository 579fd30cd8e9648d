/*
 * Receives a base64 image from web content in numbered chunks, reassembles it, writes it into
 * app-private storage and can also copy it into the device photo album. Each bridge call goes
 * through handle to processImageChunk, which merges the chunk into imageChunks under lock. When
 * the image is complete, it runs saveImage and then saveToAlbumWithPermission. The outcome reaches
 * the page as a notifyImageSaveStatusChanged JavaScript event, not as the bridge response. On
 * Android versions below 10, album saving may need a permission requester or launcher to be
 * installed beforehand.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.taptap.sdk.components.androidx.webview.jsbridge.JSContext
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.ImageChunk
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.SaveImageRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.ImageSaveStatusData
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SaveImageHandler(
    private val action: String,
    private val context: Context,
) : JSHandler {
    override fun getAction() = action
    override fun getContext() = context

    companion object {
        private const val TAG = "SaveImageHandler"
        /**
         * Measured from the first chunk recorded for an imageId, not from the most recent chunk.
         */
        private const val CHUNK_TIMEOUT_MS = 5 * 60 * 1000L // 5分钟超时
    }

    /**
     * Partially received images keyed by imageId; each entry is replaced by an updated ImageChunk
     * rather than mutated, and is removed once the image is saved, times out or cleanup runs.
     */
    private val imageChunks = ConcurrentHashMap<String, ImageChunk>()
    /**
     * Arrival time of the first chunk per imageId, read only by cleanupTimeoutChunks to expire
     * stale uploads.
     */
    private val imageStartTimes = ConcurrentHashMap<String, Long>()
    // 权限结果回调
    private var permissionResult = CompletableDeferred<Boolean>()

    // 权限请求启动器
    private var permissionLauncher: ActivityResultLauncher<String>? = null
    
    // 协程权限请求回调
    private var permissionRequester: (suspend (String) -> Boolean)? = null

    /**
     * Always answers true once the payload decodes; success or failure of the save is reported
     * later through notifyImageSaveResult, so the page must listen for that event.
     */
    override suspend fun handle(req: JS2NativeRequest): JS2NativeResponse {
        val data = TapJson.json.decodeFromString<SaveImageRequest>(req.data)
        processImageChunk(req.webContext, data)
        return JS2NativeResponse(true)
    }

    private suspend fun processImageChunk(context: JSContext, request: SaveImageRequest): Unit =
        withContext(Dispatchers.IO) {
            val imageId = request.imageId
            val chunkIndex = request.chunkIndex
            
            // 参数验证
            if (chunkIndex < 0) {
                Log.e(TAG, "无效的分片索引: $chunkIndex, imageId: $imageId")
                notifyImageSaveResult(context, ImageSaveStatusData(imageId, false, false))
                return@withContext
            }
            
            // A totalChunks of zero or less skips the upper bound check; with totalChunks 3, index
            // 3 is rejected while 0 to 2 pass.
            if (request.totalChunks > 0 && chunkIndex >= request.totalChunks) {
                Log.e(TAG, "分片索引超出范围: $chunkIndex >= ${request.totalChunks}, imageId: $imageId")
                notifyImageSaveResult(context, ImageSaveStatusData(imageId, false, false))
                return@withContext
            }

            try {
                // 记录第一个分片的开始时间
                synchronized(imageStartTimes) {
                    // Only the first chunk sets the start time, so the timeout counts the whole
                    // upload rather than the gap between chunks.
                    if (!imageStartTimes.containsKey(imageId)) {
                        imageStartTimes[imageId] = System.currentTimeMillis()
                    }
                }

                // 清理超时的分片
                cleanupTimeoutChunks()

                // 原子操作：获取或创建分片
                val chunk = synchronized(imageChunks) {
                    // Lookup, creation and store share one lock, so two chunks of the same image
                    // arriving together cannot each create their own entry and lose the other's
                    // data.
                    val existing = imageChunks[imageId]
                    // totalChunks, mimeType and saveAlbum come only from the chunk that creates
                    // the entry; values carried by later chunks are ignored.
                    val chunk = existing ?: ImageChunk(
                        request.totalChunks,
                        mimeType = request.mimeType,
                        saveAlbum = request.saveAlbum
                    )
                    
                    // 检查重复接收
                    if (chunk.receivedChunks.containsKey(chunkIndex)) {
                        Log.w(TAG, "重复接收分片: index=$chunkIndex, imageId=$imageId")
                        // A repeated index keeps the data first received for it; the new
                        // base64Data is discarded.
                        chunk
                    } else {
                        // 添加新分片
                        val updatedChunk = chunk.reduce {
                            it.copy(
                                receivedChunks = it.receivedChunks + (chunkIndex to request.base64Data)
                            )
                        }
                        imageChunks[imageId] = updatedChunk
                        updatedChunk
                    }
                }

                Log.d(TAG, "接收分片: imageId=$imageId, index=$chunkIndex, " +
                        "已接收=${chunk.receivedCount}/${request.totalChunks}")

                // 检查是否完成
                if (chunk.isComplete) {
                    // 开始保存图片
                    try {
                        Log.i(TAG, "所有分片接收完成，开始保存图片: $imageId")
                        // Reads the merged chunk snapshot taken under the lock, so chunks arriving
                        // during the save do not affect it.
                        val result = saveImage(chunk, imageId)
                        notifyImageSaveResult(context, result)
                    } catch (saveException: Exception) {
                        Log.e(TAG, "图片保存失败: $imageId", saveException)
                        notifyImageSaveResult(context, ImageSaveStatusData(imageId, false, false))
                    } finally {
                        // 无论成功失败，都清理分片数据
                        synchronized(imageChunks) {
                            // Runs after the result has been sent, whether the save succeeded or
                            // failed, so a retry with the same imageId starts from an empty chunk
                            // set.
                            imageChunks.remove(imageId)
                        }
                        synchronized(imageStartTimes) {
                            imageStartTimes.remove(imageId)
                        }
                        Log.d(TAG, "清理图片块缓存: $imageId")
                    }
                } else {
                    // 检查是否有缺失的分片
                    val missing = chunk.missingChunkIndices
                    // Lists missing indices only when one to five remain, which keeps large
                    // uploads from flooding the log.
                    if (missing.isNotEmpty() && missing.size <= 5) {
                        Log.d(TAG, "等待分片: imageId=$imageId, 缺失索引=${missing.take(5)}")
                    }
                }
                
            } catch (e: Exception) {
                Log.e(TAG, "处理分片时发生异常: imageId=$imageId, chunkIndex=$chunkIndex", e)
                notifyImageSaveResult(context, ImageSaveStatusData(imageId, false, false))
            }
        }

    // Post image save result to JavaScript
    private suspend fun notifyImageSaveResult(context: JSContext, data: ImageSaveStatusData) {
        // WebView requires evaluateJavascript to be called on the main thread, hence the switch
        // from the IO dispatcher.
        withContext(Dispatchers.Main) {
            val json = Json.encodeToString(data)
            // Backslashes are doubled before single quotes are escaped, so the JSON fits inside
            // the single-quoted JS literal; for example a'b becomes a\'b, whereas escaping quotes
            // first would then double the backslash just added.
            val js = String.format(
                "javascript:webviewEmit('notifyImageSaveStatusChanged','%s');",
                json.replace("\\", "\\\\").replace("'", "\\'")
            )
            context.evaluateJavascript(js)
            Log.i(TAG, "通知保存结果: $json")
        }
    }

    // Save complete image
    private suspend fun saveImage(chunk: ImageChunk, imageId: String): ImageSaveStatusData {
        // Create file in internal storage
        val imageFile = createImageFile(context, imageId, "jpg")

        try {
            // Decode and save to file
            chunk.decodeToFile(imageFile)
            Log.d(TAG, "本地保存成功: ${imageFile.absolutePath}")

            // Save to album (if specified)
            val albumSaved = if (chunk.saveAlbum) {
                saveToAlbumWithPermission(imageFile)
            } else {
                false
            }

            return ImageSaveStatusData(imageId, true, albumSaved)
        } catch (e: Exception) {
            Log.e(TAG, "图片保存失败: $imageId", e)
            // Decode or write errors become a failed status here instead of propagating, so the
            // caller's catch block only sees errors thrown outside this try.
            return ImageSaveStatusData(imageId, false, false)
        }
    }

    // Create image file
    private fun createImageFile(context: Context, imageId: String, extension: String): File {
        // getDir returns a private directory under the app's data folder that other apps cannot
        // read.
        val imagesDir = context.getDir("web_images", Context.MODE_PRIVATE)
        if (!imagesDir.exists()) {
            imagesDir.mkdirs()
        }
        // Keep only the last path segment so the file stays inside imagesDir
        val safeName = File(imageId).name
        return File(imagesDir, "$safeName.$extension")
    }

    // Permission check
    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Save to album (considering Android version and permissions)
    private suspend fun saveToAlbumWithPermission(file: File): Boolean {
        try {
            // From Android 10 the permission branches are never reached; below it, a saved grant
            // skips the prompt and only a missing grant triggers requestStoragePermission.
            when {
                // Android 10+ doesn't need storage permission (using MediaStore)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    saveToAlbum(file)
                    Log.d(TAG, "相册保存成功")
                    return true
                }
                
                // Below Android 10, storage permission is needed
                hasStoragePermission() -> {
                    saveToAlbum(file)
                    Log.d(TAG, "相册保存成功")
                    return true
                }
                
                // Permission not granted, request permission
                else -> {
                    if (requestStoragePermission()) {
                        saveToAlbum(file)
                        Log.d(TAG, "权限获取后，相册保存成功")
                        return true
                    } else {
                        Log.w(TAG, "存储权限被拒绝，无法保存到相册")
                        return false
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "相册保存失败", e)
            return false
        }
    }
    
    // Save to album (auto-select method based on system version)
    private fun saveToAlbum(file: File) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                saveToAlbumAndroidQAbove(file)
            }
            else -> {
                saveToAlbumLegacy(file)
            }
        }
    }
    
    // Android 10+ save method (using MediaStore)
    private fun saveToAlbumAndroidQAbove(file: File) {
        // IS_PENDING set to 1 keeps the new entry hidden from other apps until its bytes are fully
        // written; the timestamp in the name keeps successive saves from colliding.
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "TapSDK_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.IS_PENDING, 1)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/TapSDK")
        }
        
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw RuntimeException("无法创建 MediaStore 条目")
        
        try {
            resolver.openOutputStream(uri)?.use { output ->
                file.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: throw RuntimeException("无法打开输出流")
            
            // Clearing the values sends only the IS_PENDING change, which publishes the finished
            // image.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            
            Log.d(TAG, "Android Q+ 保存成功: $uri")
        } catch (e: Exception) {
            // Deletes the half-written row so no empty or pending entry is left in the gallery,
            // then rethrows so the caller reports album failure.
            resolver.delete(uri, null, null)
            throw e
        }
    }
    
    // Pre-Android 10 save method
    private fun saveToAlbumLegacy(file: File) {
        val albumDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "TapSDK"
        )
        
        if (!albumDir.exists()) {
            albumDir.mkdirs()
        }
        
        val targetFile = File(albumDir, "TapSDK_${System.currentTimeMillis()}.jpg")
        // overwrite is true, so a second save in the same millisecond replaces the first copy
        // instead of throwing.
        file.copyTo(targetFile, overwrite = true)
        // A file copied directly into public storage is not shown in the gallery until the media
        // scanner indexes it.
        mediaScan(targetFile.absolutePath)
        
        Log.d(TAG, "Legacy 保存成功: ${targetFile.absolutePath}")
    }

    // Media scan for the legacy save method
    private fun mediaScan(path: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val uri = android.net.Uri.fromFile(File(path))
        intent.data = uri
        context.sendBroadcast(intent)
    }
    
    // Request storage permission
    private suspend fun requestStoragePermission(): Boolean {
        // 优先使用协程权限请求
        permissionRequester?.let { requester ->
            return withContext(Dispatchers.Main) {
                requester.invoke(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        
        // 回退到 ActivityResultLauncher
        val launcher = permissionLauncher
        if (launcher == null) {
            Log.e(TAG, "权限启动器未设置，无法请求权限")
            return false
        }
        
        // Reset permission result
        permissionResult = CompletableDeferred()

        return withContext(Dispatchers.Main) {
            Log.d(TAG, "请求存储权限")
            // The launcher callback completes whatever permissionResult holds when it fires, which
            // is the deferred created just above.
            launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissionResult.await()
        }
    }
    
    // Set permission requester
    fun setPermissionRequester(requester: suspend (String) -> Boolean) {
        // Must be set before an album save on Android below 10 if the launcher path is not used;
        // otherwise the request returns false.
        this.permissionRequester = requester
    }
    
    // Set permission launcher
    fun setPermissionLauncher(launcher: ActivityResultLauncher<String>) {
        this.permissionLauncher = launcher
    }
    
    // Create permission launcher for Fragment
    fun createPermissionLauncher(fragment: Fragment): ActivityResultLauncher<String> {
        // Only creates the launcher; the caller still has to pass it to setPermissionLauncher.
        // AndroidX requires this registration before the fragment is started.
        return fragment.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            permissionResult.complete(isGranted)
        }
    }
    
    // Create permission launcher for Activity
    fun createPermissionLauncher(activity: FragmentActivity): ActivityResultLauncher<String> {
        // Same as the Fragment overload; it has to be registered before the activity is started,
        // and the result still needs setPermissionLauncher.
        return activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            permissionResult.complete(isGranted)
        }
    }

    // Clean up timeout image chunks
    private fun cleanupTimeoutChunks() {
        val now = System.currentTimeMillis()
        // Collects expired ids under the lock first, then removes them one by one, so the map is
        // not modified while it is being filtered.
        val timeoutKeys = synchronized(imageStartTimes) {
            imageStartTimes.filter { now - it.value > CHUNK_TIMEOUT_MS }.map { it.key }
        }
        
        timeoutKeys.forEach { imageId ->
            synchronized(imageChunks) {
                imageChunks.remove(imageId)
            }
            synchronized(imageStartTimes) {
                imageStartTimes.remove(imageId)
            }
            Log.w(TAG, "清理超时图片分片: $imageId (超时${CHUNK_TIMEOUT_MS}ms)")
        }
    }
    
    /**
     * 清理资源
     */
    fun cleanup() {
        // Reports only how many images were pending; images whose save is already running are
        // unaffected because each holds its own chunk snapshot.
        val count = synchronized(imageChunks) {
            val size = imageChunks.size
            imageChunks.clear()
            size
        }
        synchronized(imageStartTimes) {
            imageStartTimes.clear()
        }
        if (count > 0) {
            Log.i(TAG, "清理了 $count 个未完成的图片分片")
        }
    }
}
