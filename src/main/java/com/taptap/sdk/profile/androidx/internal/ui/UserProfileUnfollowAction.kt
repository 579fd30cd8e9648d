/*
 * The unfollow action handed to the confirmation dialog's delegate; invoking it calls
 * viewModel.unfollow with state.sdkUserId.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

internal class UserProfileUnfollowAction(
    private val viewModel: UserProfileViewModel,
    private val state: UserProfileState,
) : () -> Unit {
    override fun invoke() {
        viewModel.unfollow(state.sdkUserId)
    }
}
