/*
 * Builds a PopupWindow whose content comes from an AbstractDelegate. Builder collects an immutable
 * Params, and build constructs the window, which immediately asks the delegate to create its view,
 * set up a ViewHolder and bind it. ViewHolder caches views by id so delegates can look them up
 * repeatedly.
 */
package com.taptap.sdk.components.androidx.popupwindow

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

class CommonPopupWindow private constructor(
    private val context: Context,
    private val delegate: AbstractDelegate,
    private val windowHeight: Int?,
    private val windowWidth: Int?,
    private val outsideTouchable: Boolean = true,
    private val touchable: Boolean = true,
    private val focusable: Boolean = true,
) : PopupWindow() {

    /**
     * checkNotNull throws IllegalStateException when no delegate was set, so setDelegate must be
     * called before build.
     */
    constructor(builder: Builder) : this(
        context = checkNotNull(builder.context),
        delegate = checkNotNull(builder.params.delegate),
        windowHeight = builder.params.height,
        windowWidth = builder.params.width,
        outsideTouchable = builder.params.outsideTouchable,
        touchable = builder.params.touchable,
        focusable = builder.params.focusable
    ) {
        initialize()
    }

    data class Params(
        val view: View? = null,
        val width: Int? = null,
        val height: Int? = null,
        val outsideTouchable: Boolean = true,
        val touchable: Boolean = true,
        val focusable: Boolean = true,
        val delegate: AbstractDelegate? = null,
    )

    class Builder(
        internal val context: Context
    ) {
        /**
         * Each setter replaces params with a modified copy. The Builder has no setters for the
         * three flags, so they stay true.
         */
        internal var params = Params()

        fun setDelegate(delegate: AbstractDelegate) = apply {
            params = params.copy(
                delegate = delegate
            )
        }

        fun build() = CommonPopupWindow(this)

        fun setHeight(height: Int) = apply {
            params = params.copy(height = height)
        }

        fun setWidth(width: Int) = apply {
            params = params.copy(width = width)
        }
    }

    class ViewHolder(
        val containerView: View,
    ) {
        private val viewArray = SparseArray<View>()
        /**
         * A null lookup is not cached, so a missing id is searched again on every call. The cast
         * is unchecked, so a wrong T fails where the result is used.
         */
        fun <T> getView(id: Int): T {
            if (viewArray.get(id) == null) {
                viewArray.put(id, containerView.findViewById(id))
            }
            return viewArray.get(id) as T
        }

        fun setText(id: Int, text: CharSequence) {
            getView<TextView>(id).text = text
        }

        fun visible(id: Int, predicate: () -> Boolean) {
            getView<View>(id).visibility = if (predicate()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        fun context(): Context = containerView.context

        fun setImageResource(id: Int, resId: Int) =
            getView<ImageView>(id).setImageResource(resId)
    }

    /**
     * The holder is set up before sizes and flags are applied, and binding runs last, after the
     * window is fully configured.
     */
    private fun initialize() {
        val inflater = LayoutInflater.from(context)
        val view = delegate.onCreateView(inflater)
        val holder = ViewHolder(view)
        delegate.onCreateHolder(holder)
        contentView = holder.containerView
        // Width and height are applied only when given; otherwise PopupWindow keeps its own
        // defaults.
        windowWidth?.let { width = it }
        windowHeight?.let { height = it }
        isOutsideTouchable = outsideTouchable
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.isFocusable = this.focusable
        this.isTouchable = this.touchable
        delegate.onBindHolder(holder)
    }
}
