/*
 * Connects the leaderboard SDK to a string-based engine bridge. Each bridge method converts its
 * string arguments, forwards the request to TapTapLeaderboard, and turns the SDK's typed callback
 * into a single JSON string passed to EngineBridgeCallback.onResult. On success, the response
 * object is serialized first, and that string becomes the data field of UnityWrapper.Success,
 * which is then serialized again. Failures carry code and message in UnityWrapper.Failure. Two
 * private helpers hold the shared serialize-or-log-and-return-null logic.
 */
package com.taptap.sdk.leaderboard.unity

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

// Encodes with the shared TapJson instance; failures are logged and yield null.
private inline fun <reified T> encodeOrNull(value: T): String? {
    // Being inline with a reified T, the serializer is chosen from the static type at each call
    // site. Any exception is swallowed after logging, so callers must handle null.
    return try {
        TapJson.json.encodeToString(value)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}

// Decodes with the shared TapJson instance; failures are logged and yield null.
private inline fun <reified T> decodeOrNull(string: String): T? {
    return try {
        // Malformed or mismatched JSON gives null here instead of throwing into the bridge caller.
        TapJson.json.decodeFromString<T>(string)
    } catch (e: Exception) {
        TapLogger.loge("TapJson", throwable = e)
        null
    }
}

/**
 * Holds no state of its own. Every call registers a fresh anonymous SDK callback that wraps the
 * bridge callback it was given.
 */
class BridgeLeaderboardServiceImpl : BridgeLeaderboardService {
    override fun loadCurrentPlayerLeaderboardScore(
        leaderboardId: String,
        collection: String,
        userId: String?,
        callback: EngineBridgeCallback
    ) {
        // The collection string is converted with LeaderboardCollection.from before forwarding.
        // The load methods all do this, while openLeaderboard passes the raw string.
        TapTapLeaderboard.loadCurrentPlayerLeaderboardScore(
            leaderboardId, LeaderboardCollection.from(collection), userId,
            object : ITapTapLeaderboardResponseCallback<UserScoreResponse> {
                override fun onSuccess(data: UserScoreResponse) {
                    // Example: a UserScoreResponse becomes a JSON string, which is embedded as the
                    // string-valued data field, so the receiver must parse twice. If the inner
                    // encoding fails, data is null but the wrapper is still a Success.
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Success(data = encodeOrNull(data))).orEmpty()
                    )
                }

                override fun onFailure(code: Int, message: String) {
                    // If encoding the wrapper fails, orEmpty sends an empty string, so the bridge
                    // callback still fires once.
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Failure(code = code, message = message)).orEmpty()
                    )
                }
            }
        )
    }

    override fun loadLeaderboardScores(
        leaderboardId: String,
        collection: String,
        userId: String?,
        pageToken: String?,
        callback: EngineBridgeCallback
    ) {
        // The SDK takes pageToken before userId, the reverse of this method's parameter order.
        TapTapLeaderboard.loadLeaderboardScores(
            leaderboardId, LeaderboardCollection.from(collection), pageToken, userId,
            object : ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> {
                override fun onSuccess(data: LeaderboardScoresResponse) {
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Success(data = encodeOrNull(data))).orEmpty()
                    )
                }

                override fun onFailure(code: Int, message: String) {
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Failure(code = code, message = message)).orEmpty()
                    )
                }
            }
        )
    }

    override fun loadPlayerCenteredScores(
        leaderboardId: String,
        collection: String,
        userId: String?,
        maxCount: Int?,
        callback: EngineBridgeCallback
    ) {
        // maxCount may be null and is passed through unchanged, leaving any default to the SDK.
        TapTapLeaderboard.loadPlayerCenteredScores(
            leaderboardId, LeaderboardCollection.from(collection), userId, maxCount,
            object : ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse> {
                override fun onSuccess(data: LeaderboardScoresResponse) {
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Success(data = encodeOrNull(data))).orEmpty()
                    )
                }

                override fun onFailure(code: Int, message: String) {
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Failure(code = code, message = message)).orEmpty()
                    )
                }
            }
        )
    }

    override fun openLeaderboard(activity: Activity, leaderboardId: String, collection: String) {
        TapTapLeaderboard.openLeaderboard(activity, leaderboardId, collection)
    }

    override fun openUserProfile(activity: Activity, openId: String, unionId: String) {
        TapTapLeaderboard.showTapUserProfile(activity, openId, unionId)
    }

    override fun registerLeaderboardCallback(callback: EngineBridgeCallback) {
        // Every leaderboard result is reported in the Failure shape with its code and message, so
        // the receiver has to tell outcomes apart by code.
        TapTapLeaderboard.registerLeaderboardCallback(object : TapTapLeaderboardCallback {
            override fun onLeaderboardResult(code: Int, message: String) {
                callback.onResult(
                    encodeOrNull(UnityWrapper.Failure(code = code, message = message)).orEmpty()
                )
            }
        })
    }

    override fun setShareCallback(callback: EngineBridgeCallback) {
        TapTapLeaderboard.setShareCallback(object : TapTapLeaderboardShareCallback {
            override fun onShareSuccess(localPath: String) {
                // localPath goes into data as a plain string. It is not JSON-encoded a second time
                // like the response objects in the load and submit paths.
                callback.onResult(encodeOrNull(UnityWrapper.Success(data = localPath)).orEmpty())
            }

            override fun onShareFailed(error: Throwable) {
                callback.onResult(
                    encodeOrNull(
                        UnityWrapper.Failure(code = -1, message = error.message ?: "Unknown error")
                    ).orEmpty()
                )
            }

        })
    }

    override fun submitScrores(scores: String, callback: EngineBridgeCallback) {
        // An empty input skips decoding. Both "" and undecodable text (decodeOrNull logs the error
        // and returns null) end up as null.
        val scoreList = if (scores.isEmpty()) {
            null
        } else {
            decodeOrNull<List<SubmitScoresRequest.ScoreItem>>(scores)
        }

        // A null scoreList is replaced by an empty list, so the SDK is called even when the input
        // could not be parsed.
        TapTapLeaderboard.submitScores(
            scoreList ?: emptyList(),
            object : ITapTapLeaderboardResponseCallback<SubmitScoresResponse> {
                override fun onSuccess(data: SubmitScoresResponse) {
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Success(data = encodeOrNull(data))).orEmpty()
                    )
                }

                override fun onFailure(code: Int, message: String) {
                    callback.onResult(
                        encodeOrNull(UnityWrapper.Failure(code = code, message = message)).orEmpty()
                    )
                }
            }
        )
    }
}
