package com.taptap.sdk.leaderboard.androidx.dialog

import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import com.taptap.sdk.components.androidx.kdrawable.KStateListDrawable
import com.taptap.sdk.leaderboard.androidx.R

/** Background of a category row: white when selected, the list's grey otherwise. */
internal class CategoryStateBlock(
    private val fragment: AndroidxLeaderboardFilterDialogFragment,
) : (KStateListDrawable) -> Unit {
    override fun invoke(drawable: KStateListDrawable) {
        val context = fragment.requireContext()
        drawable.selectedState { ColorDrawable(ContextCompat.getColor(context, R.color.leaderboard_category_selected)) }
        drawable.defaultState { ColorDrawable(ContextCompat.getColor(context, R.color.profile_action_background)) }
    }
}
