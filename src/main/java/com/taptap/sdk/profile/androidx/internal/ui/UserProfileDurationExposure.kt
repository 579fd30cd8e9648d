package com.taptap.sdk.profile.androidx.internal.ui

import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder

/**
 * Fills the exposure slot for the duration item and does nothing.
 */
internal class UserProfileDurationExposure : (DefaultViewHolder) -> Unit {
    override fun invoke(holder: DefaultViewHolder) {
        // Exposure of this item is not tracked.
    }
}
