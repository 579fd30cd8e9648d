/*
 * Binds an achievement row: it reads the row's Achievement model from the holder tag, then fills
 * the label, picks an icon by platinum status, and shows the progress as completed over total.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel

internal class UserProfileAchievementBind(
    private val labelView: TextView,
    private val iconView: ImageView,
    private val valueView: TextView,
) : (@ParameterName(name = "holder") DefaultViewHolder, @ParameterName(name = "items") List<Any?>) -> Unit {
    override fun invoke(holder: DefaultViewHolder, items: List<Any?>) {
        // Rows without a matching Achievement model return untouched; the items payload is not
        // used.
        val data =
            (holder.itemView.getTag(R.id.adapter_item) as? ViewModel<*>)?.model as? UserProfileState.Achievement
                ?: return
        labelView.text = data.label
        // The two icons come from different modules' R classes: the plain icon from the profile
        // module, the platinum one from the profile androidx module.
        iconView.setImageResource(
            if (!data.hasPlatinum) com.taptap.sdk.profile.R.drawable.ic_achievement
            else com.taptap.sdk.profile.androidx.R.drawable.ic_achievement_platinum
        )
        // Both counts are printed as they are, so 3 completed of 10 total shows "3/10".
        valueView.text = "${data.achievementCompletedCount}/${data.achievementTotalCount}"
    }
}
