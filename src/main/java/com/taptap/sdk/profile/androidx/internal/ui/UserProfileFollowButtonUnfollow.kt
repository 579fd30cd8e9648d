/*
 * Unfollows the shown user by calling viewModel.unfollow with state.sdkUserId, with no
 * confirmation or tracking.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

internal class UserProfileFollowButtonUnfollow(
    private val viewModel: UserProfileViewModel,
    private val state: UserProfileState,
) : () -> Unit {
    override fun invoke() {
        viewModel.unfollow(state.sdkUserId)
    }
}
