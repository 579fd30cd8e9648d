/*
 * Delegate that shows a list in a RecyclerView inside CommonPopupWindow. onCreateHolder binds the
 * list's adapter and hands it to the register callback. onBindHolder then pushes the items,
 * following the create-then-bind order that CommonPopupWindow uses.
 */
package com.taptap.sdk.components.androidx.popupwindow

import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.taptap.sdk.components.androidx.R
import com.taptap.sdk.components.androidx.recyclerview.RecyclerViewExtension.bind
import com.taptap.sdk.components.androidx.recyclerview.RecyclerViewExtension.update

import com.taptap.sdk.components.androidx.adapter.core.ListAdapter as ItemAdapter

class ListItemDelegate(
    private val items: List<Any>,
    private val register: (ItemAdapter) -> Unit
) : AbstractDelegate() {

    constructor(builder: Builder) : this(builder.items, builder.register)

    class Builder {
        // With these defaults, a delegate built without setters shows an empty list and registers
        // nothing.
        internal var items: List<Any> = emptyList()
        internal var register: (ItemAdapter) -> Unit = {}

        fun setItems(items: List<Any>) = apply {
            this.items = items
        }

        fun use(register: (ItemAdapter) -> Unit) = apply {
            this.register = register
        }

        fun build() = ListItemDelegate(this)
    }

    override fun onBindHolder(holder: CommonPopupWindow.ViewHolder) {
        holder.getView<RecyclerView>(R.id.com_taptap_sdk_common_popupwindow_recyclerview)
            .update(items)
    }

    override fun onCreateHolder(holder: CommonPopupWindow.ViewHolder) {
        register.invoke(
            holder.getView<RecyclerView>(R.id.com_taptap_sdk_common_popupwindow_recyclerview)
                .bind()
        )
    }

    /**
     * Inflating with a null root means the layout's root layout params are not resolved against a
     * parent.
     */
    override fun onCreateView(inflater: LayoutInflater): View =
        inflater.inflate(R.layout.com_taptap_sdk_ui_list_popupwindow, null)
}
