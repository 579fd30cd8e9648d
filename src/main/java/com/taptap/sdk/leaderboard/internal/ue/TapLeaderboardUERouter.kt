/*
 * Dispatches leaderboard requests from the engine: the request is a JSON envelope whose "method"
 * string is matched against RouteMethod and whose "params" string is handed as-is to the matching
 * TapLeaderboardUEBridge function. The bridge's string result is returned unchanged. Unknown
 * methods and any Exception produce a hand-built failure reply of the form
 * {"success":false,"message":...}. nativeOnLeaderboardResult is a JNI declaration, so a native
 * library providing it must be loaded before it is called, or the call throws
 * UnsatisfiedLinkError.
 */
package com.taptap.sdk.leaderboard.internal.ue

import android.app.Activity

import androidx.annotation.Keep

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback

import org.json.JSONObject

/**
 * Tap Leaderboard 引擎桥接路由器
 *
 * 根据 method 路由到对应的 TapLeaderboardUEBridge 方法，并返回 JSON 字符串结果。
 */
@Keep
object TapLeaderboardUERouter {

    /**
     * 路由方法枚举
     */
    enum class RouteMethod(val methodName: String) {
        /**
         * Each methodName is the exact, case-sensitive string expected in the request's "method"
         * field.
         */
        OPEN_LEADERBOARD("openLeaderboard"),
        OPEN_USER_PROFILE("openUserProfile"),
        SUBMIT_SCORES("submitScores"),
        LOAD_LEADERBOARD_SCORES("loadLeaderboardScores"),
        LOAD_CURRENT_PLAYER_SCORE("loadCurrentPlayerLeaderboardScore"),
        LOAD_PLAYER_CENTERED_SCORES("loadPlayerCenteredScores"),
        REGISTER_LEADERBOARD_CALLBACK("registerLeaderboardCallback"),
        UNREGISTER_LEADERBOARD_CALLBACK("unregisterLeaderboardCallback"),
        SET_SHARE_CALLBACK("setShareCallback");

        companion object {
            /**
             * Scans every constant and compares methodName, not the enum name, returning null when
             * nothing matches; for example "submitScores" gives SUBMIT_SCORES, while
             * "SUBMIT_SCORES" gives null.
             */
            fun fromString(name: String): RouteMethod? {
                return values().find { it.methodName == name }
            }
        }
    }

    /**
     * 路由调用方法
     * @param activity 当前 Activity（用于打开排行榜 UI）
     * @param requestJson JSON格式参数：{"method": "methodName", "params": "jsonParams"}
     * @param callback 引擎回调
     * @return JSON 字符串结果
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String {
        try {
            TapLogger.logi("TapLeaderboardUERouter", "========================================")
            TapLogger.logi("TapLeaderboardUERouter", "Routing request: $requestJson")

            // 解析 JSON 外层结构
            val json = JSONObject(requestJson)
            // optString returns an empty string when "method" is absent, and that empty name then
            // takes the unknown-method branch.
            val method = json.optString("method")
            // If "params" holds a JSON object rather than a string, optString returns the object's
            // text form, so the bridge still receives one string.
            val params = json.optString("params", "")

            TapLogger.logi("TapLeaderboardUERouter", "Method: $method, Params: $params")

            // 路由到对应的 TapLeaderboardUEBridge 方法
            val result = when (RouteMethod.fromString(method)) {
                // Only the two UI routes receive the activity, and it may be null.
                RouteMethod.OPEN_LEADERBOARD -> TapLeaderboardUEBridge.openLeaderboard(activity, params)
                RouteMethod.OPEN_USER_PROFILE -> TapLeaderboardUEBridge.openUserProfile(activity, params)
                RouteMethod.SUBMIT_SCORES -> TapLeaderboardUEBridge.submitScores(params)
                RouteMethod.LOAD_LEADERBOARD_SCORES -> TapLeaderboardUEBridge.loadLeaderboardScores(params)
                RouteMethod.LOAD_CURRENT_PLAYER_SCORE -> TapLeaderboardUEBridge.loadCurrentPlayerLeaderboardScore(params)
                RouteMethod.LOAD_PLAYER_CENTERED_SCORES -> TapLeaderboardUEBridge.loadPlayerCenteredScores(params)
                // The three callback routes take no arguments, so any params sent with them are
                // ignored.
                RouteMethod.REGISTER_LEADERBOARD_CALLBACK -> TapLeaderboardUEBridge.registerLeaderboardCallback()
                RouteMethod.UNREGISTER_LEADERBOARD_CALLBACK -> TapLeaderboardUEBridge.unregisterLeaderboardCallback()
                RouteMethod.SET_SHARE_CALLBACK -> TapLeaderboardUEBridge.setShareCallback()
                null -> {
                    // An unknown name does not throw; it is logged and answered with a failure
                    // reply.
                    TapLogger.loge("TapLeaderboardUERouter", "Unknown method: $method")
                    "{\"success\":false,\"message\":\"Unknown method: $method\"}"
                }
            }

            TapLogger.logi("TapLeaderboardUERouter", "Route success: $method, result: $result")
            TapLogger.logi("TapLeaderboardUERouter", "========================================")
            return result
        } catch (e: Exception) {
            // Malformed request JSON and exceptions thrown by bridge calls both land here, so
            // route returns a reply instead of passing an Exception to the engine.
            TapLogger.loge("TapLeaderboardUERouter", "Route error: ${e.message}", e)
            TapLogger.logi("TapLeaderboardUERouter", "========================================")
            // Backslashes, double quotes and control characters are escaped before the message is
            // placed in the hand-built reply. A null message becomes "unknown".
            val errorMsg = e.message?.replace("\\", "\\\\")?.replace("\"", "\\\"")
                ?.replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) } ?: "unknown"
            // For example, the message bad "x" is returned as {"success":false,"message":"bad
            // \"x\""}.
            return "{\"success\":false,\"message\":\"$errorMsg\"}"
        }
    }

    /**
     * 本地 native 方法：将排行榜结果传给原生层
     */
    @JvmStatic
    external fun nativeOnLeaderboardResult(eventData: String)


}
