/*
 * Receives each compliance code. When play is blocked, the extras carry a title and description.
 */
package com.taptap.sdk.compliance

interface TapTapComplianceCallback {
    fun onComplianceResult(code: Int, extra: Map<String, Any?>?)
}
