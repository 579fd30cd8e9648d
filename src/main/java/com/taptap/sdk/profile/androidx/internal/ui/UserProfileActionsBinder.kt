/*
 * Wires the three action containers of the profile card (unfollow, invite and chat) to click
 * handlers through setDebounceClickListener. Each handler is built from the same fragment, state
 * and view model on every bind, and the handlers do the tracking and view model calls.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.profile.androidx.R
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

internal class UserProfileActionsBinder(
    private val fragment: Fragment,
    private val state: UserProfileState,
    private val viewModel: UserProfileViewModel,
) : (DefaultViewHolder) -> Unit {
    override fun invoke(holder: DefaultViewHolder) {
        val chatContainer =
            holder.itemView.findViewById<View>(R.id.profile_chat_container) as LinearLayout
        val inviteContainer =
            holder.itemView.findViewById<View>(R.id.profile_invite_container) as LinearLayout
        val unfollowContainer =
            holder.itemView.findViewById<View>(R.id.profile_unfollow_container) as LinearLayout

        // Tapping unfollow does not unfollow at once: UserProfileFollowClick opens a confirmation
        // dialog.
        unfollowContainer.setDebounceClickListener(
            onClick = UserProfileFollowClick(
                fragment,
                state,
                viewModel
            )
        )

        // The invite and chat handlers take their arguments in state, viewModel, fragment order,
        // unlike the follow handler above.
        inviteContainer.setDebounceClickListener(
            onClick = UserProfileInviteClick(
                state,
                viewModel,
                fragment
            )
        )

        chatContainer.setDebounceClickListener(
            onClick = UserProfileChatClick(
                state,
                viewModel,
                fragment
            )
        )
    }
}
