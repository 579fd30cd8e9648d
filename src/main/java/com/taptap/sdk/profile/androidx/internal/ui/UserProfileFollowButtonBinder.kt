/*
 * Binds the follow button row. Only when the adapter item's model is a
 * UserProfileState.FollowButton does it attach a click handler and style the button.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import com.taptap.sdk.profile.androidx.internal.viewmodel.UserProfileViewModel

internal class UserProfileFollowButtonBinder(
    private val followButton: TextView,
    private val state: UserProfileState,
    private val fragment: Fragment,
    private val viewModel: UserProfileViewModel,
) : (DefaultViewHolder, List<*>) -> Unit {
    override fun invoke(holder: DefaultViewHolder, items: List<*>) {
        // The adapter_item tag holds the adapter's ViewModel. A missing tag or any other model
        // type makes the bind return and leaves the button untouched.
        val adapterItem = holder.itemView
            .getTag(R.id.adapter_item) as? ViewModel<*>
        val model =
            (adapterItem?.model as? UserProfileState.FollowButton) ?: return

        // The listener goes on the whole item view, but the styling below goes to the followButton
        // given to the constructor, not to a view looked up in this holder.
        holder.itemView.setOnClickListener(
            UserProfileFollowButtonClick(
                it = model,
                state = state,
                fragment = fragment,
                viewModel = viewModel
            )
        )

        // Background, text colour and text are all derived by state from the current model, so
        // rebinding with a new model refreshes all three.
        followButton.background = state.getFollowButtonBackground(model, followButton.context)
        followButton.setTextColor(state.getFollowButtonTextColor(model, followButton.context))
        followButton.text = state.getFollowBtnText(model)
    }
}
