package com.taptap.sdk.login

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.login.internal.LoginServiceImpl

/** Sign-in with the platform account: authorizes the given scopes for this game and keeps the account. */
object TapTapLogin {
    @JvmStatic
    fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) =
        LoginServiceImpl.login(activity, scopes, callback)

    @JvmStatic
    fun getCurrentTapAccount(): TapTapAccount? = LoginServiceImpl.getCurrentTapAccount()

    @JvmStatic
    fun logout() = LoginServiceImpl.logout()
}
