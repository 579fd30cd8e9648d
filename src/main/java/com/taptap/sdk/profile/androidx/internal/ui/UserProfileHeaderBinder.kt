/*
 * Fills the profile header from the adapter item's Header model: the background image, the
 * circular avatar and the username. The views come in through the constructor, so the holder only
 * supplies the model through its adapter_item tag. A missing tag or another model type leaves the
 * header untouched.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.taptap.sdk.common.utils.ColorUtils
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import com.taptap.sdk.components.androidx.extension.loadImageWithGradientOverlay
import com.taptap.sdk.components.androidx.widgets.RoundedImageView
import com.taptap.sdk.kit.internal.extensions.applyCircleOutline
import com.taptap.sdk.profile.androidx.R

internal class UserProfileHeaderBinder(
    private val state: UserProfileState,
    private val backgroundImage: RoundedImageView,
    private val fragment: Fragment,
    private val avatarImage: ImageView,
    private val usernameText: TextView,
) : (DefaultViewHolder, List<*>) -> Unit {

    override fun invoke(holder: DefaultViewHolder, items: List<*>) {
        val viewModel =
            holder.itemView.getTag(com.taptap.sdk.components.androidx.R.id.adapter_item) as? ViewModel<*>
        val model =
            (viewModel?.model as? UserProfileState.Header) ?: return

        // When state has an average colour, the background loads with a gradient overlay of that
        // colour. A leading "0x" is stripped first, so "0xFF3366" is parsed as "FF3366", and a
        // null URL becomes an empty string.
        if (state.backgroundAveColor.isNotEmpty()) {
            backgroundImage.loadImageWithGradientOverlay(
                imageUrl = model.backgroundUrl.orEmpty(),
                color = ColorUtils.parseColor(state.backgroundAveColor.removePrefix("0x")),
                requestOptions = RequestOptions()
                    .placeholder(R.drawable.ic_placeholder_user_profile_header)
                    .centerCrop(),
            )
        } else {
            // Without an average colour, the background loads plainly, with the same placeholder
            // and centre crop.
            Glide.with(fragment.requireContext())
                .load(model.backgroundUrl)
                .placeholder(R.drawable.ic_placeholder_user_profile_header)
                .centerCrop()
                .into(backgroundImage)
        }

        avatarImage.applyCircleOutline()
        // requireContext throws if the fragment is not attached. The avatar drawable is both
        // placeholder and fallback, so a null avatarUrl still shows it.
        Glide.with(fragment.requireContext())
            .load(model.avatarUrl)
            .placeholder(R.drawable.ic_placeholder_avatar)
            .fallback(R.drawable.ic_placeholder_avatar)
            .centerCrop()
            .into(avatarImage)

        usernameText.text = state.getUsernameText(model)
    }
}
