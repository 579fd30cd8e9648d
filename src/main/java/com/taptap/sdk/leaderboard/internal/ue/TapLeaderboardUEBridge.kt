package com.taptap.sdk.leaderboard.internal.ue

import android.app.Activity
import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardCallback
import com.taptap.sdk.leaderboard.callback.TapTapLeaderboardShareCallback
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse
import com.taptap.sdk.leaderboard.data.response.UserScoreResponse
import kotlinx.serialization.serializer
import org.json.JSONObject

// region Bridge Object

@Keep
object TapLeaderboardUEBridge {

    private const val TAG = "TapLeaderboardUEBridge"

    /**
     * Holds the one leaderboard callback this bridge registered, so a later register or unregister
     * call can remove exactly that instance. It is null when nothing is registered through the
     * bridge.
     */
    private var registeredLeaderboardCallback: TapTapLeaderboardCallback? = null

    // region Result Envelope

    private fun buildResult(
        op: String,
        success: Boolean,
        data: String,
        errCode: Int,
        errMessage: String
    ): String = JSONObject().apply {
        // Every result sent to the router carries "op" so the native side can tell which request
        // it answers. A failure comes out as, for example,
        // {"op":"submitScores","state":"failure","errCode":-1,"errMessage":"..."}. A success
        // carries "data" and no error fields.
        put("op", op)
        if (success) {
            put("state", "success")
            // data goes in as a String, so a serialized payload such as {"rank":3} is nested as an
            // escaped JSON string and not as an object. The receiver must parse it a second time.
            put("data", data)
        } else {
            // The failure shape leaves out "data" entirely, and the success shape leaves out
            // errCode and errMessage. So the receiver should branch on "state" before reading
            // either set of fields.
            put("state", "failure")
            put("errCode", errCode)
            put("errMessage", errMessage)
        }
    }.toString()

    // endregion

    private fun createSuccessResponse(): String {
        // This is the synchronous acknowledgement returned to the caller. For the load and submit
        // methods it only means the request was handed off. The real outcome arrives later through
        // the router.
        return "{\"success\":true}"
    }

    private fun createErrorResponse(message: String): String {
        // Backslashes, double quotes and control characters are escaped so the message stays
        // inside the hand-built JSON string literal below.
        val errorMsg = message.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
        return "{\"success\":false,\"message\":\"$errorMsg\"}"
    }

    /**
     * Answers on two channels. The return value says whether the request could be started. The
     * outcome arrives asynchronously at TapLeaderboardUERouter under op "loadCurrentPlayerScore".
     * A missing leaderboardId or leaderboardCollection makes getString throw, and the catch block
     * then reports on both channels.
     */
    @JvmStatic
    fun loadCurrentPlayerLeaderboardScore(params: String): String {
        return try {
            val json = JSONObject(params)
            val leaderboardId = json.getString("leaderboardId")
            val collectionName = json.getString("leaderboardCollection")
            // Any exception that LeaderboardCollection.from throws for the given name lands in the
            // catch below. The caller then gets a failure event with errCode -1 as well as an
            // error return.
            val collection = LeaderboardCollection.from(collectionName)
            // An empty periodToken is treated the same as a missing one. Both {"periodToken":""}
            // and no key at all pass null on.
            val periodToken = json.optString("periodToken", "").takeIf { it.isNotEmpty() }

            TapLogger.logi(TAG, "loadCurrentPlayerLeaderboardScore: id=$leaderboardId")
            TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(
                leaderboardId, collection, periodToken,
                object : ITapTapLeaderboardResponseCallback<UserScoreResponse> {
                    override fun onSuccess(data: UserScoreResponse) {
                        TapLogger.logi(TAG, "loadCurrentPlayerLeaderboardScore onSuccess")
                        // A serialization error does not turn the result into a failure. It is
                        // logged, and the success envelope is still sent with data "{}".
                        val dataJson = try {
                            val tapJson = TapJson.json
                            tapJson.encodeToString(tapJson.serializersModule.serializer<UserScoreResponse>(), data)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", null, e)
                            null
                        }
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "loadCurrentPlayerScore",
                            success = true,
                            data = dataJson ?: "{}",
                            errCode = 0,
                            errMessage = "",
                        ))
                    }

                    // The SDK's own code and message are forwarded unchanged. The value -1 is used
                    // only by this bridge's own catch blocks.
                    override fun onFailure(code: Int, message: String) {
                        TapLogger.loge(TAG, "loadCurrentPlayerLeaderboardScore onFailure: code=$code, msg=$message")
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "loadCurrentPlayerScore",
                            success = false,
                            data = "",
                            errCode = code,
                            errMessage = message,
                        ))
                    }
                }
            )
            // Returned as soon as the request has been passed on, usually before onSuccess or
            // onFailure has run. The caller must not treat it as the loaded score.
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "loadCurrentPlayerLeaderboardScore error: ${e.message}", e)
            // A failure event is sent here as well as the error return, so a native listener
            // waiting for this op still gets an answer. Callers that watch both channels see the
            // same failure twice.
            TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                op = "loadCurrentPlayerScore",
                success = false,
                data = "",
                errCode = -1,
                errMessage = "Error in loadCurrentPlayerLeaderboardScore: ${e.message}",
            ))
            createErrorResponse("Error in loadCurrentPlayerLeaderboardScore: ${e.message}")
        }
    }

    /**
     * Works like loadCurrentPlayerLeaderboardScore but adds an optional paging token. Its results
     * are routed under op "loadScores".
     */
    @JvmStatic
    fun loadLeaderboardScores(params: String): String {
        return try {
            val json = JSONObject(params)
            val leaderboardId = json.getString("leaderboardId")
            val collectionName = json.getString("leaderboardCollection")
            val collection = LeaderboardCollection.from(collectionName)
            // A missing or empty nextPage is passed as null, in the same way as periodToken below.
            val nextPage = json.optString("nextPage", "").takeIf { it.isNotEmpty() }
            val periodToken = json.optString("periodToken", "").takeIf { it.isNotEmpty() }

            TapLogger.logi(TAG, "loadLeaderboardScores: id=$leaderboardId")
            TapTapLeaderboard.loadLeaderboardScores(
                leaderboardId, collection, nextPage, periodToken,
                object : ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> {
                    override fun onSuccess(data: LeaderboardScoresResponse) {
                        TapLogger.logi(TAG, "loadLeaderboardScores onSuccess")
                        val dataJson = try {
                            val tapJson = TapJson.json
                            tapJson.encodeToString(tapJson.serializersModule.serializer<LeaderboardScoresResponse>(), data)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", null, e)
                            null
                        }
                        // The op here is "loadScores", not the method name. The native side must
                        // match on this exact string.
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "loadScores",
                            success = true,
                            data = dataJson ?: "{}",
                            errCode = 0,
                            errMessage = "",
                        ))
                    }

                    override fun onFailure(code: Int, message: String) {
                        TapLogger.loge(TAG, "loadLeaderboardScores onFailure: code=$code, msg=$message")
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "loadScores",
                            success = false,
                            data = "",
                            errCode = code,
                            errMessage = message,
                        ))
                    }
                }
            )
            createSuccessResponse()
        } catch (e: Exception) {
            // Parse errors, such as malformed params or a missing required key, are reported both
            // as a failure event with errCode -1 and as the error return.
            TapLogger.loge(TAG, "loadLeaderboardScores error: ${e.message}", e)
            TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                op = "loadScores",
                success = false,
                data = "",
                errCode = -1,
                errMessage = "Error in loadLeaderboardScores: ${e.message}",
            ))
            createErrorResponse("Error in loadLeaderboardScores: ${e.message}")
        }
    }

    /**
     * Same two-channel pattern, adding an optional maxCount. Its results are routed under op
     * "loadPlayerCenteredScores".
     */
    @JvmStatic
    fun loadPlayerCenteredScores(params: String): String {
        return try {
            val json = JSONObject(params)
            val leaderboardId = json.getString("leaderboardId")
            val collectionName = json.getString("leaderboardCollection")
            val collection = LeaderboardCollection.from(collectionName)
            val periodToken = json.optString("periodToken", "").takeIf { it.isNotEmpty() }
            // A missing key gives null. If the key is present with a value that is not an integer,
            // including a JSON null, getInt throws and the whole call fails through the catch.
            // org.json does accept a numeric string, so "10" is read as 10.
            val maxCount = if (json.has("maxCount")) json.getInt("maxCount") else null

            TapLogger.logi(TAG, "loadPlayerCenteredScores: id=$leaderboardId, maxCount=$maxCount")
            TapTapLeaderboard.loadPlayerCenteredScores(
                leaderboardId, collection, periodToken, maxCount,
                object : ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> {
                    override fun onSuccess(data: LeaderboardScoresResponse) {
                        TapLogger.logi(TAG, "loadPlayerCenteredScores onSuccess")
                        val dataJson = try {
                            val tapJson = TapJson.json
                            tapJson.encodeToString(tapJson.serializersModule.serializer<LeaderboardScoresResponse>(), data)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", null, e)
                            null
                        }
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "loadPlayerCenteredScores",
                            success = true,
                            data = dataJson ?: "{}",
                            errCode = 0,
                            errMessage = "",
                        ))
                    }

                    override fun onFailure(code: Int, message: String) {
                        TapLogger.loge(TAG, "loadPlayerCenteredScores onFailure: code=$code, msg=$message")
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "loadPlayerCenteredScores",
                            success = false,
                            data = "",
                            errCode = code,
                            errMessage = message,
                        ))
                    }
                }
            )
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "loadPlayerCenteredScores error: ${e.message}", e)
            TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                op = "loadPlayerCenteredScores",
                success = false,
                data = "",
                errCode = -1,
                errMessage = "Error in loadPlayerCenteredScores: ${e.message}",
            ))
            // The synchronous error and the failure event carry the same "Error in
            // loadPlayerCenteredScores: ..." message text.
            createErrorResponse("Error in loadPlayerCenteredScores: ${e.message}")
        }
    }

    /**
     * UI call with no asynchronous result. Only the return value reports errors. Unlike the load
     * methods, the collection name is passed on as the raw string, and the catch sends no router
     * event.
     */
    @JvmStatic
    fun openLeaderboard(activity: Activity?, params: String): String {
        return try {
            val json = JSONObject(params)
            val leaderboardId = json.getString("leaderboardId")
            val collectionName = json.getString("leaderboardCollection")

            TapLogger.logi(TAG, "openLeaderboard: id=$leaderboardId, collection=$collectionName")
            // With a null activity nothing is opened, yet the method still returns the success
            // response.
            if (activity != null) {
                TapTapLeaderboard.openLeaderboard(activity, leaderboardId, collectionName)
            }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "openLeaderboard error: ${e.message}", e)
            createErrorResponse("Error in openLeaderboard: ${e.message}")
        }
    }

    /**
     * Both ids default to empty strings, so params of "{}" still succeed. Only JSON that cannot be
     * parsed reaches the catch. As in openLeaderboard, a null activity is skipped silently and
     * still reported as success.
     */
    @JvmStatic
    fun openUserProfile(activity: Activity?, params: String): String {
        return try {
            val json = JSONObject(params)
            val openId = json.optString("openId", "")
            val unionId = json.optString("unionId", "")

            TapLogger.logi(TAG, "openUserProfile: openId=$openId, unionId=$unionId")
            if (activity != null) {
                TapTapLeaderboard.showTapUserProfile(activity, openId, unionId)
            }
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "openUserProfile error: ${e.message}", e)
            createErrorResponse("Error in openUserProfile: ${e.message}")
        }
    }

    /**
     * Can be called repeatedly. Each call replaces the callback this bridge registered before, so
     * this bridge keeps at most one registered. Events it receives go to the router as op
     * "leaderboardCallback".
     */
    @JvmStatic
    fun registerLeaderboardCallback(): String {
        return try {
            // The previous instance is removed first. Otherwise two registrations in a row would
            // leave both active, and each event would reach the router twice.
            registeredLeaderboardCallback?.let {
                TapTapLeaderboard.unregisterLeaderboardCallback(it)
            }

            val callback = object : TapTapLeaderboardCallback {
                override fun onLeaderboardResult(code: Int, message: String) {
                    TapLogger.logi(TAG, "leaderboardCallback: code=$code, message=$message")
                    // Events use state "event" with plain "code" and "message" fields, not the
                    // success and failure shape from buildResult.
                    TapLeaderboardUERouter.nativeOnLeaderboardResult(JSONObject().apply {
                        put("op", "leaderboardCallback")
                        put("state", "event")
                        put("code", code)
                        put("message", message)
                    }.toString())
                }
            }
            // The instance is kept so that unregisterLeaderboardCallback and the next register
            // call can pass the same object back to TapTapLeaderboard.
            registeredLeaderboardCallback = callback
            TapTapLeaderboard.registerLeaderboardCallback(callback)
            TapLogger.logi(TAG, "registerLeaderboardCallback: registered")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "registerLeaderboardCallback error: ${e.message}", e)
            createErrorResponse("Error in registerLeaderboardCallback: ${e.message}")
        }
    }

    private inline fun safeExecute(
        name: String,
        resultOp: String? = null,
        block: () -> String
    ): String {
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$name error: ${e.message}", e)
            if (resultOp != null) {
                TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                    op = resultOp,
                    success = false,
                    data = "",
                    errCode = -1,
                    errMessage = "Error in $name: ${e.message}",
                ))
            }
            createErrorResponse("Error in $name: ${e.message}")
        }
    }

    /**
     * Installs a new share listener on each call and keeps no reference to it. Share outcomes go
     * to the router as op "shareCallback". A success carries the local file path as "data".
     */
    @JvmStatic
    fun setShareCallback(): String {
        return try {
            TapTapLeaderboard.setShareCallback(object : TapTapLeaderboardShareCallback {
                override fun onShareSuccess(localPath: String) {
                    TapLogger.logi(TAG, "shareCallback onShareSuccess: path=$localPath")
                    TapLeaderboardUERouter.nativeOnLeaderboardResult(JSONObject().apply {
                        put("op", "shareCallback")
                        put("state", "success")
                        put("data", localPath)
                    }.toString())
                }

                override fun onShareFailed(error: Throwable) {
                    TapLogger.loge(TAG, "shareCallback onShareFailed: ${error.message}")
                    TapLeaderboardUERouter.nativeOnLeaderboardResult(JSONObject().apply {
                        put("op", "shareCallback")
                        put("state", "failure")
                        put("errCode", -1)
                        // A Throwable can have a null message, so a fixed text keeps errMessage a
                        // string for the receiver.
                        put("errMessage", error.message ?: "share failed")
                    }.toString())
                }
            })
            TapLogger.logi(TAG, "setShareCallback: registered")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "setShareCallback error: ${e.message}", e)
            createErrorResponse("Error in setShareCallback: ${e.message}")
        }
    }

    /**
     * Reads "scores" as a string and decodes it into a list of SubmitScoresRequest.ScoreItem. The
     * outcome is routed under op "submitScores" with the same two-channel pattern as the load
     * methods.
     */
    @JvmStatic
    fun submitScores(params: String): String {
        return try {
            val json = JSONObject(params)
            // getString throws when "scores" is missing, which fails the whole call through the
            // catch. A present but empty value does not throw.
            val scoresJson = json.getString("scores")
            // An empty string, or text that does not decode, does not fail the call. Both end up
            // as an empty list at the next step, so the request is still sent with zero items and
            // logged as count=0.
            val scoreItemsData = if (scoresJson.isNotEmpty()) {
                try {
                    val tapJson = TapJson.json
                    tapJson.decodeFromString(
                        tapJson.serializersModule.serializer<List<SubmitScoresRequest.ScoreItem>>(),
                        scoresJson
                    )
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", null, e)
                    null
                }
            } else null
            // From here on scoreItems is never null. Both the empty-input case and the
            // decode-failure case submit emptyList().
            val scoreItems = scoreItemsData ?: emptyList()

            TapLogger.logi(TAG, "submitScores: count=${scoreItems.size}")
            TapTapLeaderboard.submitScores(
                scoreItems,
                object : ITapTapLeaderboardResponseCallback<SubmitScoresResponse> {
                    override fun onSuccess(data: SubmitScoresResponse) {
                        TapLogger.logi(TAG, "submitScores onSuccess")
                        val dataJson = try {
                            val tapJson = TapJson.json
                            tapJson.encodeToString(tapJson.serializersModule.serializer<SubmitScoresResponse>(), data)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", null, e)
                            null
                        }
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "submitScores",
                            success = true,
                            data = dataJson ?: "{}",
                            errCode = 0,
                            errMessage = "",
                        ))
                    }

                    override fun onFailure(code: Int, message: String) {
                        TapLogger.loge(TAG, "submitScores onFailure: code=$code, msg=$message")
                        TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                            op = "submitScores",
                            success = false,
                            data = "",
                            errCode = code,
                            errMessage = message,
                        ))
                    }
                }
            )
            // As in the load methods, this only confirms the submission was started. The scores
            // are only known to be accepted when the router receives state "success".
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "submitScores error: ${e.message}", e)
            TapLeaderboardUERouter.nativeOnLeaderboardResult(buildResult(
                op = "submitScores",
                success = false,
                data = "",
                errCode = -1,
                errMessage = "Error in submitScores: ${e.message}",
            ))
            createErrorResponse("Error in submitScores: ${e.message}")
        }
    }

    /**
     * Removes only the callback this bridge registered. When none is held, it does nothing and
     * still returns success, so calling it twice is harmless.
     */
    @JvmStatic
    fun unregisterLeaderboardCallback(): String {
        return try {
            registeredLeaderboardCallback?.let {
                TapTapLeaderboard.unregisterLeaderboardCallback(it)
                // Cleared only after the unregister call returns. If that call throws, the field
                // still holds the callback, and the catch returns an error.
                registeredLeaderboardCallback = null
            }
            TapLogger.logi(TAG, "unregisterLeaderboardCallback: done")
            createSuccessResponse()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "unregisterLeaderboardCallback error: ${e.message}", e)
            createErrorResponse("Error in unregisterLeaderboardCallback: ${e.message}")
        }
    }
}

// endregion
