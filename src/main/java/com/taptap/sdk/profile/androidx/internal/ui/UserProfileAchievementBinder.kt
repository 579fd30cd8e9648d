/*
 * Looks up the label, icon and value views of an achievement row by id and passes them, wrapped in
 * a UserProfileAchievementBind, to the holder's onBindViewHolder, which fills them.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.profile.androidx.R

internal class UserProfileAchievementBinder : (DefaultViewHolder) -> Unit {
    override fun invoke(holder: DefaultViewHolder) {
        // These casts are not null-checked, so a layout that lacks one of these ids, or has
        // another view type there, throws here.
        val labelView = holder.itemView.findViewById<View>(
            R.id.item_user_profile_achievement_label_text
        ) as TextView
        val iconView = holder.itemView.findViewById<View>(
            R.id.item_user_profile_achievement_icon
        ) as ImageView
        val valueView = holder.itemView.findViewById<View>(
            R.id.item_user_profile_achievement_value_text
        ) as TextView
        holder.onBindViewHolder(
            UserProfileAchievementBind(
                labelView = labelView,
                iconView = iconView,
                valueView = valueView
            )
        )
    }
}
