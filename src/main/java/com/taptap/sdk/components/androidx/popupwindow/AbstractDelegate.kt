package com.taptap.sdk.components.androidx.popupwindow

import android.view.LayoutInflater
import android.view.View

/** Supplies and binds the content of a [CommonPopupWindow]. */
abstract class AbstractDelegate {
    abstract fun onCreateView(inflater: LayoutInflater): View
    abstract fun onCreateHolder(holder: CommonPopupWindow.ViewHolder)
    abstract fun onBindHolder(holder: CommonPopupWindow.ViewHolder)
}
