/*
 * Gives Java static entry points to the compliance check. Each one forwards to
 * TapComplianceInternal or sets state there. Until a check succeeds after startup, the getters
 * return -1, 0 and an empty token.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import com.taptap.sdk.compliance.bean.CheckPaymentResult
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import kotlinx.serialization.json.JsonElement

object TapTapCompliance {

    /** Starts the compliance check for [userId]: the outcome arrives as a code at the registered callbacks. */
    @JvmStatic
    fun startup(activity: Activity, userId: String) = TapComplianceInternal.startup(activity, userId)

    /**
     * Does nothing when no user was started. Otherwise it clears the user and reports EXITED once.
     */
    @JvmStatic
    fun exit() = TapComplianceInternal.exit()

    @JvmStatic
    fun getAgeRange(): Int = TapComplianceInternal.getAgeRange()

    /**
     * Returns seconds counted down locally since the last successful check, never below 0.
     */
    @JvmStatic
    fun getRemainingTime(): Int = TapComplianceInternal.getRemainingTime()

    @JvmStatic
    fun getCurrentAccessToken(): String = TapComplianceInternal.getCurrentAccessToken()

    /** [amount] in cents. */
    @JvmStatic
    fun checkPaymentLimit(activity: Activity, amount: Int, callback: TapTapCallback<CheckPaymentResult>) =
        TapComplianceInternal.checkPaymentLimit(amount, callback)

    @JvmStatic
    fun submitPayment(amount: Int, callback: TapTapCallback<JsonElement>?) =
        TapComplianceInternal.submitPayment(amount, callback)

    @JvmStatic
    fun registerComplianceCallback(callback: TapTapComplianceCallback) {
        // addIfAbsent keeps a callback registered twice from being notified twice.
        TapComplianceInternal.callbacks.addIfAbsent(callback)
    }

    @JvmStatic
    fun unregisterComplianceCallback(callback: TapTapComplianceCallback) {
        TapComplianceInternal.callbacks.remove(callback)
    }

    @JvmStatic
    fun setShowSwitchAccount(show: Boolean) {
        // This value is read when a limit dialog opens, so set it before startup.
        TapComplianceInternal.showSwitchAccount = show
    }
}
