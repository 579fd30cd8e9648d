package com.taptap.sdk.components.androidx.adapter.diff

import androidx.recyclerview.widget.DiffUtil
import com.taptap.sdk.components.androidx.adapter.core.ListAdapter
import com.taptap.sdk.components.androidx.adapter.core.SameModel
import com.taptap.sdk.components.androidx.adapter.core.ViewModel

/**
 * Replaces the adapter's rows with [newItems] and notifies only what changed: rows are the same
 * item when their view types match and their models share a [SameModel.uniqueId] (or are equal),
 * and unchanged when their models are equal.
 */
fun ListAdapter.calculateDiff(newItems: List<ViewModel<*>>) {
    val old = items
    val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = newItems.size
        override fun areItemsTheSame(oldPos: Int, newPos: Int): Boolean {
            val a = old[oldPos]
            val b = newItems[newPos]
            if (a.viewType != b.viewType) return false
            val id = (a.model as? SameModel)?.uniqueId ?: return a.model == b.model
            return id == (b.model as? SameModel)?.uniqueId
        }
        override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos].model == newItems[newPos].model
    })
    setItems(newItems)
    result.dispatchUpdatesTo(this)
}
