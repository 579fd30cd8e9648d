/*
 * Binds a game duration row by copying its model's label and value, both already formatted
 * strings, into two text views.
 */
package com.taptap.sdk.profile.androidx.internal.ui

import android.widget.TextView
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.DefaultViewHolder
import com.taptap.sdk.components.androidx.adapter.core.ViewModel

internal class UserProfileDurationBind(
    private val labelView: TextView,
    private val valueView: TextView,
) : (@ParameterName(name = "holder") DefaultViewHolder, @ParameterName(name = "items") List<Any?>) -> Unit {
    override fun invoke(holder: DefaultViewHolder, items: List<Any?>) {
        // If the holder tag lacks a GameDuration model, the views keep whatever they showed
        // before.
        val data =
            (holder.itemView.getTag(R.id.adapter_item) as? ViewModel<*>)?.model as? UserProfileState.GameDuration
                ?: return
        labelView.text = data.label
        valueView.text = data.value
    }
}
