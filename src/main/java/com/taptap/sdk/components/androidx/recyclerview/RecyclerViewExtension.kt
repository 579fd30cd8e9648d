/*
 * Wires a RecyclerView to a fresh ItemAdapter and refreshes it with new data; bind must run first,
 * because update silently does nothing when the view's adapter is not an ItemAdapter.
 */
package com.taptap.sdk.components.androidx.recyclerview

import com.taptap.sdk.components.androidx.adapter.core.ListAdapter as ItemAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

public object RecyclerViewExtension {
    /**
     * 初始化 RecyclerView，绑定 Adapter 并设置默认 LayoutManager 为 LinearLayoutManager
     */
    public fun RecyclerView.bind(
        layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
    ): ItemAdapter {
        val adapter = ItemAdapter()
        this.layoutManager = layoutManager
        this.adapter = adapter
        return adapter
    }

    /**
     * 使用新数据刷新 RecyclerView
     */
    public fun RecyclerView.update(
        newItems: List<Any>
    ) {
        val adapter = this.adapter as? ItemAdapter ?: return
        adapter.setItems(newItems)
        // Full refresh with no diffing, so every visible row is rebound even if only one item
        // changed.
        adapter.notifyDataSetChanged()
    }
}
