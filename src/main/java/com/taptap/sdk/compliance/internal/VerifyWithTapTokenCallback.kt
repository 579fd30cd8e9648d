/*
 * Routes a verification outcome to TapComplianceInternal with the activity given at construction,
 * exactly as VerifyFromServerCallback does: results go to handleVerifyResult and failures go to
 * handleVerifyError.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class VerifyWithTapTokenCallback(
    private val activity: Activity
) : TapTapCallback<IdentityVerifyState> {

    /**
     * Only the activity is passed on; the exception is discarded.
     */
    override fun onFail(exception: TapTapException) {
        TapComplianceInternal.handleVerifyError(activity)
    }

    override fun onSuccess(result: IdentityVerifyState) {
        TapComplianceInternal.handleVerifyResult(activity, result)
    }

}
