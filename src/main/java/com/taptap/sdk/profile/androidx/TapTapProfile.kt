package com.taptap.sdk.profile.androidx

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileActivity
import com.taptap.sdk.profile.androidx.internal.ui.UserProfileDialogArguments

/** Public entry of the profile card. */
object TapTapProfile {
    /** Opens the card of the user named by [openId] and/or [unionId] ("" for absent). */
    @JvmStatic
    fun showProfile(openId: String, unionId: String) {
        TapTapKit.context.startActivity(UserProfileActivity.createIntent(UserProfileDialogArguments(openId, unionId)))
    }
}
