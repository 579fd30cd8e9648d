/*
 * Finds the label and value text views of a play-duration row and passes them, as a
 * UserProfileDurationBind, to the holder's onBindViewHolder, which fills them.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.view.View
import android.widget.TextView
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.profile.androidx.R

internal class UserProfileDurationBinder : (DefaultViewHolder) -> Unit {
    override fun invoke(holder: DefaultViewHolder) {
        val labelView =
            holder.itemView.findViewById<View>(R.id.item_user_profile_game_duration_label) as TextView
        val valueView =
            holder.itemView.findViewById<View>(R.id.item_user_profile_game_duration_value) as TextView

        holder.onBindViewHolder(
            UserProfileDurationBind(labelView = labelView, valueView = valueView)
        )
    }
}
