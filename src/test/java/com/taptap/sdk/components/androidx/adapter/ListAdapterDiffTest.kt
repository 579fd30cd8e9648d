package com.taptap.sdk.components.androidx.adapter

import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.components.androidx.adapter.core.LayoutViewModel
import com.taptap.sdk.components.androidx.adapter.core.ListAdapter
import com.taptap.sdk.components.androidx.adapter.core.SameModel
import com.taptap.sdk.components.androidx.adapter.core.into
import com.taptap.sdk.components.androidx.adapter.diff.calculateDiff
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListAdapterDiffTest {
    data class Row(val id: String, val name: String) : SameModel {
        override var uniqueId: String = id
    }

    private fun rows(vararg r: Row) = r.map { LayoutViewModel(android.R.layout.simple_list_item_1, it) }

    @Test
    fun diffKeepsIdentityByUniqueIdAndReportsOnlyChanges() {
        val rv = RecyclerView(RuntimeEnvironment.getApplication())
        val adapter = ListAdapter().apply { into(rv) }
        assertSame(adapter, rv.adapter)
        adapter.calculateDiff(rows(Row("a", "A"), Row("b", "B")))
        val events = mutableListOf<String>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { events += "changed $start" }
            override fun onItemRangeInserted(start: Int, count: Int) { events += "inserted $start" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "removed $start" }
        })
        adapter.calculateDiff(rows(Row("a", "A"), Row("b", "B2"), Row("c", "C")))
        assertEquals(listOf("inserted 2", "changed 1"), events)
        assertEquals(3, adapter.itemCount)
    }
}
