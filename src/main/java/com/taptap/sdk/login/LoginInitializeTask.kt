package com.taptap.sdk.login

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

/** Restores the kept account, so modules that start after it see the signed-in user. */
@Initialize
class LoginInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        LoginServiceImpl.restore(context)
    }
}
