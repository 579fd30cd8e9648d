package com.taptap.sdk.components.androidx.webview.jsbridge

import com.taptap.sdk.components.androidx.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.androidx.webview.jsbridge.data.response.JS2NativeResponse
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/** Process-wide registry of JS handlers by action; a later handler for an action replaces the earlier. */
class DefaultJSBridgeManager private constructor() : JSBManager {
    private val handlers = ConcurrentHashMap<String, JSHandler>()

    override fun registerHandler(handler: JSHandler) {
        handlers[handler.action] = handler
    }

    override fun unregisterHandler(action: String) {
        handlers.remove(action)
    }

    /** An action with no handler is answered with the bridge's error envelope. */
    override suspend fun execute(request: JS2NativeRequest): JS2NativeResponse =
        handlers[request.action]?.handle(request)
            ?: JS2NativeResponse(false, JSONObject().put("success", false).put("message", "no handler for ${request.action}").toString())

    companion object {
        private val instance = DefaultJSBridgeManager()

        @JvmStatic
        fun getInstance(): DefaultJSBridgeManager = instance
    }
}
