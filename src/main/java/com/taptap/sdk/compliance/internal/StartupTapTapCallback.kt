/*
 * Handles the result of fetching the real-name configuration, and both outcomes first dismiss the
 * loading indicator. A failure is logged and reported through notifyMessageInternal with code 1200
 * and a description. A success starts the user identification check on the activity given at
 * construction.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class StartupTapTapCallback(
    private val activity: Activity
) : TapTapCallback<RealNameConfig> {
    override fun onFail(exception: TapTapException) {
        ComplianceUIHelper.dismissLoading()
        logError("fetchRealNameConfig fail: cause ${exception.message}", exception)
        TapComplianceInternal.notifyMessageInternal(
            1200, mapOf(
                "description" to "应用配置参数无效"
            )
        )
    }

    override fun onSuccess(config: RealNameConfig) {
        // 隐藏加载中
        ComplianceUIHelper.dismissLoading()
        // 调用服务进行认证
        TapComplianceInternal.checkUserIdentification(activity)
        // The fetched config is only logged here; it is not passed to the identification check.
        logInfo("fetchRealNameConfig success: result=${config}")
    }

}
