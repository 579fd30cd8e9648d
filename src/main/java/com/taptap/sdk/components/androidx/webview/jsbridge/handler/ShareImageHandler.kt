/*
 * Decodes a base64 image sent from web-page JavaScript, writes it as a PNG or JPEG file under the
 * app's private files directory, and reports the saved path or the error through the two
 * constructor callbacks. handle runs on the IO dispatcher. It first drops stale entries from
 * processingRequests, then parses the request, then claims the image's hash in that map so that
 * identical data already in flight is skipped. Decoding and saving happen only after the claim,
 * and the finally block releases it. Whenever handle returns normally the response is success =
 * true, so the outcome reaches the app only through the callbacks.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.handler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.taptap.sdk.components.androidx.webview.jsbridge.JSHandler
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.ShareImageRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * 图片分享处理器
 * 
 * 防重复机制说明：
 *    - 使用基于base64数据hash的防重复机制
 *    - 正在处理中的相同图片数据不会重复处理，超过30秒的处理记录会被清理
 *    - 不同的图片数据可以正常分享
 * 
 * 技术实现说明：
 *    - 使用ConcurrentHashMap存储正在处理的请求hash
 *    - 添加请求ID用于日志追踪和问题排查
 *    - 请求处理结束后总会移除对应的hash
 */
class ShareImageHandler(
    private val action: String,
    private val context: Context,
    private val onShareSuccess: (filePath: String) -> Unit,
    private val onShareFailed: (error: Throwable) -> Unit
) : JSHandler {
    override fun getAction() = action
    override fun getContext() = context
    
    companion object {
        private const val TAG = "ShareImageHandler"
        private const val IMAGE_DIR = "shared_images"
        private const val IMAGE_PREFIX = "IMG_"
        private const val IMAGE_QUALITY = 100
        
        /**
         * 处理记录的超时时间（30秒）
         * 处理中的相同hash请求会被忽略，超过此时间的记录会被清理
         */
        private const val REQUEST_TIMEOUT_MS = 30000L
    }
    
    /**
     * 正在处理的请求集合
     * 使用ConcurrentHashMap确保线程安全
     * Key: base64图片hash值
     * Value: 请求开始时间戳
     */
    private val processingRequests = ConcurrentHashMap<String, Long>()
    
    /**
     * 请求ID计数器，用于日志追踪
     */
    private val requestIdCounter = AtomicLong(0)

    /**
     * 清理超时的请求
     */
    private fun cleanupTimeoutRequests() {
        // Entries whose start time is more than REQUEST_TIMEOUT_MS old are removed. For example,
        // an entry stored at 1,000 ms is dropped at 31,001 ms but kept at exactly 31,000 ms, since
        // the comparison is strict.
        val currentTime = System.currentTimeMillis()
        // ConcurrentHashMap iterators are weakly consistent, so removing through this iterator
        // while other coroutines put or remove entries does not throw
        // ConcurrentModificationException.
        val iterator = processingRequests.iterator()
        
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (currentTime - entry.value > REQUEST_TIMEOUT_MS) {
                iterator.remove()
                Log.w(TAG, "清理超时的分享请求: hash=${entry.key} (超时${REQUEST_TIMEOUT_MS}ms)")
            }
        }
    }

    /**
     * 将base64字符串转换为Bitmap
     *
     * 支持带前缀的base64字符串，自动去除前缀
     *
     * @param base64Image base64格式的图片数据
     * @return 转换后的Bitmap对象
     */
    private fun convertBase64ToBitmap(base64Image: String): Bitmap {
        // Strips a data-URL header such as "data:image/png;base64," so only bare base64 is
        // decoded; input without a header passes through unchanged.
        val cleanBase64 = base64Image.replace("data:image/\\w+;base64,".toRegex(), "")
        // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and handle's
        // inner catch turns that into an onShareFailed call.
        val imageBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }

    /**
     * 将Bitmap保存到内部存储
     *
     * 文件命名规则：IMG_yyyyMMdd_HHmmss.fileExtension（同名文件已存在时追加 _序号）
     *
     * @param bitmap 要保存的Bitmap对象
     * @param fileExtension 文件扩展名
     * @return 保存后的文件对象
     * @throws IOException 文件保存失败时抛出异常
     */
    private fun saveImageToInternalStorage(bitmap: Bitmap, fileExtension: String): File {
        // The directory is created on first use; if creation fails, createNewFile below throws
        // IOException, which reaches onShareFailed.
        val directory = File(context.filesDir, IMAGE_DIR)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        
        // The timestamp has one-second resolution, so two saves in the same second share a base
        // name, and the loop below separates them.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        var filename = "$IMAGE_PREFIX$timestamp.$fileExtension"
        var file = File(directory, filename)
        var index = 1
        // createNewFile creates the file only if it is absent, so the loop tries IMG_ts.ext, then
        // IMG_ts_1.ext, then IMG_ts_2.ext, and so on until one is claimed; a third save in the
        // same second gets the _2 suffix.
        while (true) {
            // The extension comes from the request, so a value with path separators such as
            // "png/../../x" would resolve outside shared_images; comparing canonical parent
            // directories rejects any name that does not land directly inside it, before any file
            // is created.
            if (file.canonicalFile.parentFile != directory.canonicalFile) {
                throw IOException("invalid file extension: $fileExtension")
            }
            if (file.createNewFile()) break
            filename = "$IMAGE_PREFIX${timestamp}_${index++}.$fileExtension"
            file = File(directory, filename)
        }
        
        // Only "png", in any letter case, selects PNG; every other extension is written as JPEG.
        val format = if (fileExtension.equals("png", ignoreCase = true)) {
            Bitmap.CompressFormat.PNG
        } else {
            Bitmap.CompressFormat.JPEG
        }
        // use closes the stream even if compress throws, and the block yields compress's boolean
        // so a failure can be handled after the stream is closed.
        val compressed = FileOutputStream(file).use { fos ->
            val ok = bitmap.compress(format, IMAGE_QUALITY, fos)
            fos.flush()
            ok
        }
        // The file already exists from createNewFile, so it is deleted here to leave no zero-byte
        // file behind after a failed compression.
        if (!compressed) {
            file.delete()
            throw IOException("failed to compress image")
        }
        
        return file
    }

    /**
     * 清理所有正在处理的分享请求
     */
    fun cleanup() {
        // The size is read before clear so the log reports how many entries were dropped; entries
        // added between these two calls are cleared but not counted.
        val requestCount = processingRequests.size
        processingRequests.clear()
        if (requestCount > 0) {
            Log.i(TAG, "清理了 $requestCount 个未完成的分享请求")
        }
    }

    /**
     * 处理图片分享请求
     *
     * 【防重复调用机制】
     * - 基于base64图片数据的hash值进行防重复
     * - 正在处理中的相同图片数据不会重复处理
     * - 不同的图片数据可以正常分享
     * - 每个请求都有唯一的ID用于日志追踪
     *
     * @param request JS端发送的请求数据，包含base64格式的图片
     * @return JS2NativeResponse 处理结果
     */
    override suspend fun handle(request: JS2NativeRequest): JS2NativeResponse {
        // 生成请求唯一标识
        val requestId = "share_${requestIdCounter.incrementAndGet()}_${System.currentTimeMillis()}"
        
        // All work, including both callbacks, runs on Dispatchers.IO, so onShareSuccess and
        // onShareFailed are invoked off the main thread.
        return withContext(Dispatchers.IO) {
            try {
                // 清理超时请求
                cleanupTimeoutRequests()
                
                // 解析请求数据
                val shareRequest = TapJson.json.decodeFromString<ShareImageRequest>(request.data)
                // A missing base64Image throws IllegalStateException here, before any hash is
                // claimed, so the outer catch reports it without touching processingRequests.
                val base64Image = shareRequest.base64Image ?: error("base64 image is null")
                
                // 生成图片数据的hash值作为防重复标识
                val requestHash = base64Image.hashCode().toString()
                val currentTime = System.currentTimeMillis()
                
                // 防重复检查：基于图片hash值
                if (processingRequests.putIfAbsent(requestHash, currentTime) != null) {
                    // putIfAbsent is atomic, so of two concurrent requests with the same hash
                    // exactly one gets null and proceeds; the other lands here and is answered
                    // with success without invoking either callback.
                    Log.w(TAG, "检测到重复的图片分享请求: hash=$requestHash, 忽略重复请求")
                    return@withContext JS2NativeResponse(success = true)
                }
                
                Log.d(TAG, "开始处理图片分享请求: requestId=$requestId, hash=$requestHash")
                
                try {
                    // 执行图片分享流程
                    val bitmap = convertBase64ToBitmap(base64Image)
                    val savedFile = saveImageToInternalStorage(bitmap, shareRequest.fileExtension)
                    
                    Log.i(TAG, "图片分享成功: requestId=$requestId, path=${savedFile.absolutePath}")
                    // onShareSuccess runs inside the inner try, so if it throws, onShareFailed is
                    // also called for the same request.
                    onShareSuccess(savedFile.absolutePath)
                    
                } catch (e: Throwable) {
                    Log.e(TAG, "图片分享失败: requestId=$requestId", e)
                    onShareFailed(e)
                    
                } finally {
                    // 确保资源释放
                    processingRequests.remove(requestHash)
                    // The hash is removed only after whichever callback ran has returned, so a
                    // repeat of this image stays blocked for the whole time the callbacks take.
                    Log.d(TAG, "完成图片分享请求处理: requestId=$requestId")
                }
                
            } catch (e: Throwable) {
                Log.e(TAG, "处理分享请求时发生异常: requestId=$requestId", e)
                // Reached for parse failures, a null image, or an exception thrown by
                // onShareFailed in the inner catch; in each case no hash entry for this request
                // remains in the map.
                onShareFailed(e)
            }
            
            // 返回成功响应
            JS2NativeResponse(success = true)
        }
    }
}
