/*
 * Exposes TapTap login to an Unreal Engine host as static methods that return JSON strings. Each
 * entry point runs in safeExecute, which turns thrown exceptions into an error response.
 * getCurrentAccount and logout answer directly. loginWithScopes returns an async marker at once
 * and later reports success, cancel or failure through the EngineBridgeCallback.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import org.json.JSONException
import org.json.JSONObject

/**
 * TapTap Login UE Bridge
 * 为 Unreal Engine 提供 TapTap 登录功能的 Bridge 接口
 */
@Keep
object TapLoginUEBridge {

  private const val TAG = "TapLoginUEBridge"

  /**
   * 使用指定权限登录
   * @param activity Activity 上下文
   * @param paramsJson JSON 格式的参数字符串，包含 scopes 数组
   * @param callback 回调结果
   * @return 同步响应的 JSON 字符串，用于立即返回错误
   */
  @JvmStatic
  fun loginWithScopes(activity: Activity, paramsJson: String, callback: EngineBridgeCallback): String {
    return safeExecute("loginWithScopes") {
      // This is checked before parsing, so a dead Activity gives an error response and login is
      // never started on it.
      if (activity.isDestroyed || activity.isFinishing) {
        return@safeExecute createErrorResponse("Activity is destroyed or finishing")
      }

      // A missing or non-array scopes key throws JSONException, which safeExecute returns as a
      // JSON parse error.
      val jsonObject = JSONObject(paramsJson)
      val scopesArray = jsonObject.getJSONArray("scopes")
      val scopes = Array(scopesArray.length()) { scopesArray.getString(it) }

      TapLogger.logi(TAG, "loginWithScopes: scopes=${scopes.joinToString()}")

      // Login runs on the main thread. When called from another thread it is only posted, so this
      // method returns before login begins.
      ensureMainThread {
        TapTapLogin.loginWithScopes(activity, scopes, object : TapTapCallback<TapTapAccount> {
          override fun onSuccess(account: TapTapAccount) {
            TapLogger.logi(TAG, "Login success: openId=${account.openId}")
            callback.onResult(createSuccessResponse(accountToJson(account)))
          }

          override fun onCancel() {
            TapLogger.logi(TAG, "Login cancelled")
            callback.onResult(createCancelledResponse("User cancelled login"))
          }

          override fun onFail(exception: TapTapException) {
            TapLogger.loge(TAG, "Login failed: ${exception.message}", exception)
            // The failure is first written as a code/message JSON object. createErrorResponse then
            // escapes that whole text, so the engine receives it as a string inside message.
            callback.onResult(createErrorResponse("{\"code\":-1,\"message\":\"${exception.message?.replace("\\", "\\\\")?.replace("\"", "\\\"") ?: "Unknown error"}\"}"))
          }
        })
      }

      // 返回异步执行的标记
      createAsyncResponse()
    }
  }

  /**
   * 获取当前登录账号
   * @return JSON 格式的账号信息，未登录返回 error
   */
  @JvmStatic
  fun getCurrentAccount(): String {
    return safeExecute("getCurrentAccount") {
      val account = TapTapLogin.getCurrentTapAccount()
      if (account != null) {
        TapLogger.logi(TAG, "getCurrentAccount: found account openId=${account.openId}")
        createSuccessResponse(accountToJson(account))
      } else {
        TapLogger.logi(TAG, "getCurrentAccount: no account found")
        createErrorResponse("No account found")
      }
    }
  }

  /**
   * Logout current account
   * @return JSON response
   */
  @JvmStatic
  fun logout(): String {
    return safeExecute("logout") {
      TapTapLogin.logout()
      TapLogger.logi(TAG, "Logout success")
      createSuccessResponse()
    }
  }

  // ==================== 辅助方法 ====================

  internal fun accountToJson(account: TapTapAccount): String {
    // Token fields go under accessTokenDetail with scopes joined by commas, so scopes a and b
    // become "a,b". A null name, avatar or email becomes an empty string.
    val accessToken = JSONObject().apply {
      put("kid", account.accessToken.kid)
      put("tokenType", account.accessToken.tokenType)
      put("macKey", account.accessToken.macKey)
      put("macAlgorithm", account.accessToken.macAlgorithm)
      put("scopes", account.accessToken.scopes.joinToString(","))
    }

    return JSONObject().apply {
      put("accessToken", "")  // accessToken 保持为空
      put("openid", account.openId)
      put("unionid", account.unionId)
      put("name", account.name ?: "")
      put("avatar", account.avatar ?: "")
      put("email", account.email ?: "")
      put("accessTokenDetail", accessToken)
    }.toString()
  }
  
  /**
   * data is inserted without quoting or escaping, so it must already be JSON text, such as the
   * output of accountToJson.
   */
  internal fun createSuccessResponse(data: String? = null): String {
    return if (data != null) {
      "{\"success\":true,\"data\":$data}"
    } else {
      "{\"success\":true}"
    }
  }
  
  internal fun createErrorResponse(error: String): String {
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
    // Control characters are then written as \u escapes.
    val escapedError = error.replace("\\", "\\\\").replace("\"", "\\\"")
      .replace(Regex("[\\u0000-\\u001F]")) { "\\u%04x".format(it.value[0].code) }
    return "{\"success\":false,\"message\":\"$escapedError\"}"
  }
  
  /**
   * Only backslashes and quotes are escaped here, while createErrorResponse also escapes control
   * characters.
   */
  internal fun createCancelledResponse(message: String): String {
    return "{\"success\":false,\"cancelled\":true,\"message\":\"${message.replace("\\", "\\\\").replace("\"", "\\\"")}\"}"
  }
  
  /**
   * loginWithScopes returns this right away; the real result comes later through the callback.
   */
  private fun createAsyncResponse(): String {
    return "{\"success\":true,\"async\":true}"
  }

  /**
   * On the main looper the action runs at once. Otherwise it is posted and runs after the caller
   * has returned.
   */
  private fun ensureMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action()
    } else {
      Handler(Looper.getMainLooper()).post {
        action()
      }
    }
  }

  /**
   * Any Exception from block becomes a success:false response rather than reaching the engine.
   * JSONException is caught first so its message is prefixed with "JSON parse error".
   */
  private inline fun safeExecute(tag: String, block: () -> String): String {
    return try {
      block()
    } catch (e: JSONException) {
      TapLogger.loge(TAG, "$tag JSON error: ${e.message}", e)
      createErrorResponse("JSON parse error: ${e.message}")
    } catch (e: Exception) {
      TapLogger.loge(TAG, "$tag error: ${e.message}", e)
      createErrorResponse("Error: ${e.message}")
    }
  }
}
