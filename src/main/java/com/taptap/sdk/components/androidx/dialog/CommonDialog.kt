/*
 * Builds the dialog once, in its constructor. The Builder supplies Params. The delegate makes the
 * view, which is wrapped in a caching ViewHolder. Window, size, gravity, dim and cancel settings
 * come from Params, and the delegate binds last. Without a delegate, the dialog gets only its
 * theme.
 */
package com.taptap.sdk.components.androidx.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import com.taptap.sdk.components.androidx.R

/** Dialog whose content comes from [Params.delegate] and whose window follows [Params]. */
class CommonDialog private constructor(context: Context, private val params: Params) :
    Dialog(context, params.themesResId) {

    init {
        params.delegate?.let { delegate ->
            val holder = ViewHolder(delegate.onCreateView(LayoutInflater.from(context)))
            delegate.onCreateViewHolder(holder)
            // The content is set before the window is sized and placed.
            setContentView(holder.containerView)
            window?.run {
                setLayout(params.width, params.height)
                setGravity(params.gravity)
                setDimAmount(params.dimAmount)
                // An anim of 0 keeps the theme's window animations.
                if (params.anim != 0) setWindowAnimations(params.anim)
            }
            setCancelable(params.cancelable)
            setCanceledOnTouchOutside(params.canceledOnTouchOutside)
            // Binding comes last, after all window and cancel settings. It gets an empty Bundle
            // when Params has no extras.
            delegate.onBindHolder(this, holder, params.extras ?: Bundle())
        }
    }

    override fun onStop() {
        super.onStop()
        // The views are built only in init, so a dialog shown again after a stop reuses them.
        params.delegate?.onViewDestroyed()
    }

    data class Params(
        val extras: Bundle? = null,
        val delegate: AbstractDelegate? = null,
        val anim: Int = 0,
        val cancelable: Boolean = true,
        val canceledOnTouchOutside: Boolean = true,
        val dimAmount: Float = 0.5f,
        val gravity: Int = Gravity.CENTER,
        val height: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        val width: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        val themesResId: Int = R.style.com_taptap_sdk_ui_common_dialog,
    ) {
        /** A copy whose extras also hold [key]; the value goes into the Bundle by its type. */
        fun put(key: String, value: Any): Params =
            copy(extras = Bundle(extras ?: Bundle()).apply { putAll(bundleOf(key to value)) })
    }

    class Builder(private val context: Context) {
        /**
         * If setParams is never called, build makes a dialog with no delegate and no content.
         */
        private var params = Params()

        fun setParams(params: Params): Builder = apply { this.params = params }

        /**
         * Each build makes a new dialog, and all of them share the same delegate.
         */
        fun build(): CommonDialog = CommonDialog(context, params)
    }

    class ViewHolder(val containerView: View) {
        private val views = SparseArray<View>()

        @Suppress("UNCHECKED_CAST")
        fun <T> getView(id: Int): T {
            // A missing id is not cached and is searched again on every call. A wrong T fails
            // where the value is used.
            if (views.get(id) == null) views.put(id, containerView.findViewById(id))
            return views.get(id) as T
        }
    }
}
