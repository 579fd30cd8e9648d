package com.taptap.sdk.components.androidx.adapter.core

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Holder whose bind blocks run on each bind with the payloads; the row is the adapter_item tag. */
class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    internal val bindBlocks = mutableListOf<DefaultViewHolder.(List<Any?>) -> Unit>()

    fun onBindViewHolder(block: DefaultViewHolder.(List<Any?>) -> Unit) {
        bindBlocks += block
    }
}
