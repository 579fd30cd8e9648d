package com.taptap.sdk.components.androidx.adapter.core

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.components.androidx.R

/** Adapter over [ViewModel] rows; before the bind blocks run, the row is set as the adapter_item tag. */
open class ListAdapter : RecyclerView.Adapter<DefaultViewHolder>() {
    private var rows: List<ViewModel<*>> = emptyList()
    val items: List<ViewModel<*>> get() = rows

    /** Replaces the rows; each item must be a [ViewModel]. */
    fun setItems(items: List<Any>) {
        rows = items.map { it as ViewModel<*> }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DefaultViewHolder {
        val row = items.first { it.viewType == viewType }
        return DefaultViewHolder(row.createView(parent)).apply { row.createBlocks.forEach { it() } }
    }

    override fun onBindViewHolder(holder: DefaultViewHolder, position: Int) =
        onBindViewHolder(holder, position, mutableListOf())

    override fun onBindViewHolder(holder: DefaultViewHolder, position: Int, payloads: MutableList<Any>) {
        holder.itemView.setTag(R.id.adapter_item, items[position])
        holder.bindBlocks.forEach { it(holder, payloads) }
    }

    override fun onViewAttachedToWindow(holder: DefaultViewHolder) {
        (holder.itemView.getTag(R.id.adapter_item) as? ViewModel<*>)?.exposureBlocks?.forEach { it(holder) }
    }
}

/** Shows this adapter in [recyclerView], with a vertical list layout unless it has one. */
fun ListAdapter.into(recyclerView: RecyclerView): ListAdapter = apply {
    if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    recyclerView.adapter = this
}
