/*
 * Builds a CommonPopupWindow with a ListItemDelegate of two LayoutViewModel rows, shows it on an
 * activity and drives its RecyclerView by hand. Each row's view carries its ViewModel as a tag
 * under R.id.adapter_item. The bind and click handlers read the model back from that tag, so the
 * text shown and the value clicked both come from the model.
 */
package com.taptap.sdk.components.androidx.popupwindow

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.adapter.core.LayoutViewModel
import com.taptap.sdk.components.androidx.adapter.core.ViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CommonPopupWindowTest {
    @Test
    fun listPopupShowsItemsAndReportsClick() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val clicked = mutableListOf<Any?>()
        val items = listOf("Follow", "Block").map { text ->
            LayoutViewModel<String>(android.R.layout.simple_list_item_1, text).apply {
                onCreateViewHolder {
                    // The click reads the model from the tag at click time, so a recycled view
                    // reports the row it currently shows.
                    itemView.setOnClickListener { clicked += (itemView.getTag(R.id.adapter_item) as ViewModel<*>).model }
                    onBindViewHolder { (itemView as TextView).text = (itemView.getTag(R.id.adapter_item) as ViewModel<*>).model as String }
                }
            }
        }
        // Filled only by the use callback. The assertion below pins that it still reads 0 after
        // build and show.
        var registered = 0
        val popup = CommonPopupWindow.Builder(activity)
            .setDelegate(ListItemDelegate.Builder().setItems(items).use { registered = it.itemCount }.build())
            .setWidth(400).setHeight(600).build()
        popup.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        // Runs the work posted to the main looper so that the popup is actually showing before it
        // is asserted.
        ShadowLooper.idleMainLooper()

        assertTrue(popup.isShowing)
        assertEquals(0, registered)
        val list = popup.contentView.findViewById<RecyclerView>(R.id.com_taptap_sdk_common_popupwindow_recyclerview)!!
        // RecyclerView creates its item views only during layout. The list is therefore measured
        // and laid out at the popup's 400 by 600 size before its children are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 600)
        assertEquals(listOf("Follow", "Block"), (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        // Child 1 is the "Block" row, so exactly that model should be recorded.
        list.getChildAt(1).performClick()
        assertEquals(listOf<Any?>("Block"), clicked)
    }
}
