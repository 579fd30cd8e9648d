/*
 * Bridges string calls from WebView JavaScript to the shared DefaultJSBridgeManager. notice
 * decodes the JSON payload into a RawJSResponse and wraps its handler name and data in a
 * JS2NativeRequest bound to this WebView. It then blocks the calling JavaScript thread with
 * runBlocking on Dispatchers.IO until the manager returns. A concurrent map, keyed by handler name
 * and payload hash, records calls in flight. An identical payload that arrives while one is still
 * running gets an immediate reply and is not executed again. Each record is removed when its call
 * ends, swept once it is older than five seconds, or dropped by cleanup.
 */
package com.taptap.sdk.components.androidx.webview.jsbridge.delegate

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultJSBridgeManager
import com.taptap.sdk.components.androidx.webview.jsbridge.DefaultWebViewContext
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.RawJSResponse
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString

/**
 * [JavascriptInterfaceDelegate] 是一个不公开的辅助类，主要负责处理 JavaScript 与 Android 之间的接口调用。
 *
 * 这个类为 WebView 提供了一个中间层，使得 WebView 中的 JavaScript 脚本可以调用 Android 原生应用的功能和服务。
 *
 * @property webView 与该接口关联的 WebView 实例。
 */
internal class JavascriptInterfaceDelegate(private val webView: WebView) {

    companion object {
        private const val TAG = "JavascriptInterfaceDelegate"
        // 请求超时时间：5秒
        private const val REQUEST_TIMEOUT_MS = 5000L
    }

    /**
     * JSBridge管理器，负责管理JavaScript与原生代码之间的通信桥梁。
     */
    private val jsBridgeManager: DefaultJSBridgeManager = DefaultJSBridgeManager.getInstance()
    
    /**
     * 用于防止短时间内重复调用的记录Map
     * Key: 请求的唯一标识符 (action + params的hash)
     * Value: 请求开始时间戳
     */
    private val processingRequests = ConcurrentHashMap<String, Long>()
    
    /**
     * 调用ID生成器，用于追踪每次调用
     */
    private val callIdCounter = AtomicLong(0)
    
    /**
     * 清理超时的请求记录
     */
    private fun cleanupTimeoutRequests() {
        val currentTime = System.currentTimeMillis()
        val iterator = processingRequests.entries.iterator()
        val timeoutKeys = mutableListOf<String>()
        
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // An entry counts as stale only once it is strictly more than 5000 ms old. For
            // example, a call that reaches this check at t=6001 removes an entry stamped at
            // t=1000, but a call at t=6000 keeps it.
            if (currentTime - entry.value > REQUEST_TIMEOUT_MS) {
                timeoutKeys.add(entry.key)
            }
        }
        
        // Keys are collected first and removed in a separate pass rather than during the iteration
        // above.
        timeoutKeys.forEach { key ->
            processingRequests.remove(key)
            TapLogger.logi(TAG, "清理超时的JS请求: key=$key (超时${REQUEST_TIMEOUT_MS}ms)")
        }
    }
    
    /**
     * 清理所有未完成的请求记录
     */
    fun cleanup() {
        // The size is read before clear so the log can report how many records were discarded. A
        // call still running will later remove its own key in its finally block, which then does
        // nothing.
        val count = processingRequests.size
        processingRequests.clear()
        if (count > 0) {
            TapLogger.logi(TAG, "清理了 $count 个未完成的JS请求")
        }
    }
    
    /**
     * Javascript Interface方法，用于处理来自WebView的JS调用。
     *
     * 它通过JSBridgeManager来执行JS请求并返回结果。
     *
     * @param params JS传递过来的JSON数据
     * @return JS期望得到的结果，以JSON格式返回；如果出现异常或无有效结果，则返回null。
     *
     * 注意：
     * 1. 调用时需确保params是有效的、完整的JSON字符串。
     * 2. 该方法会阻塞调用线程，直到请求处理完成。
     */
    @JavascriptInterface
    fun notice(params: String?): String? {
        // Call ids only tag log lines, and they start at 1 for each delegate instance.
        val callId = callIdCounter.incrementAndGet()
        val startTime = System.currentTimeMillis()
        TapLogger.logi(TAG, "[CallId: $callId] notice方法被调用, params: $params")

        return try {
            // 清理超时的请求
            cleanupTimeoutRequests()
            
            // 解析参数
            val rawJSResponse = params?.let { TapJson.json.decodeFromString<RawJSResponse>(it) }

            if (rawJSResponse != null) {
                // 生成请求的唯一标识符：action + params的hash
                val requestKey = "${rawJSResponse.handlerName}_${params.hashCode()}"
                
                // 检查是否有相同请求正在处理
                val existingRequestTime = processingRequests.putIfAbsent(requestKey, startTime)
                // putIfAbsent is atomic. When two concurrent calls share the same handler name and
                // the same params hash, only the first stores its start time. The second sees the
                // existing timestamp and returns the fixed duplicate JSON without executing.
                if (existingRequestTime != null) {
                    TapLogger.logi(TAG, "[CallId: $callId] 检测到重复的JS调用: action=${rawJSResponse.handlerName}, 忽略重复请求")
                    return "{\"success\": true, \"message\": \"duplicate request ignored\"}"
                }
                
                TapLogger.logi(TAG, "[CallId: $callId] 开始处理JS调用: action=${rawJSResponse.handlerName}")

                // When data is absent, the string {} is passed instead.
                val request = JS2NativeRequest(
                    webContext = DefaultWebViewContext(webView),
                    action = rawJSResponse.handlerName,
                    data = rawJSResponse.data?.toString() ?: "{}"
                )

                val response = try {
                    // runBlocking keeps the JavaScript thread waiting while execute runs on the IO
                    // dispatcher.
                    runBlocking(Dispatchers.IO) {
                        jsBridgeManager.execute(request)
                    }
                } finally {
                    // 移除处理记录
                    processingRequests.remove(requestKey)
                    // The finally block releases the key whether execute returns or throws, so a
                    // failed call does not hold back an identical retry until the timeout sweep.
                    TapLogger.logi(TAG, "[CallId: $callId] 完成JS调用处理: action=${rawJSResponse.handlerName}")
                }
                
                TapLogger.logi(TAG, "[CallId: $callId] JS调用成功: action=${rawJSResponse.handlerName}")
                // This value is what JavaScript receives as the return value of notice.
                response.data
            } else {
                // A null params string also ends here and is reported through the catch below, in
                // the same way as a parse failure.
                throw IllegalStateException("parse raw js response failed, params: $params")
            }
        } catch (throwable: Throwable) {
            // Catching Throwable turns any parse, bridge or handler failure into a logged null
            // return to JavaScript.
            TapLogger.loge(TAG, "[CallId: $callId] JS调用失败", throwable)
            null
        }
    }
}
