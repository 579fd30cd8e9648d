/*
 * At construction, CommonDialog calls onCreateView, onCreateViewHolder, then onBindHolder with the
 * extras. It calls onViewDestroyed on each stop.
 */
package com.taptap.sdk.components.androidx.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

/** Supplies and binds the content of a [CommonDialog]. */
abstract class AbstractDelegate {
    abstract fun onCreateView(inflater: LayoutInflater): View
    abstract fun onCreateViewHolder(holder: CommonDialog.ViewHolder)
    abstract fun onBindHolder(dialog: CommonDialog, holder: CommonDialog.ViewHolder, args: Bundle)
    abstract fun onViewDestroyed()
}
