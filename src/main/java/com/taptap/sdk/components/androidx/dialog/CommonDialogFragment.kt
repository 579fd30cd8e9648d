/*
 * Wraps a CommonDialog in a DialogFragment so that it is shown and dismissed through a
 * FragmentManager. Callers fill a CommonDialog.Params through the Builder, whose setters each swap
 * in a copy. They then build and call show(), which uses the manager passed at construction. The
 * params set the fragment arguments and cancelable flag at construction and build the dialog
 * itself in onCreateDialog. A fragment re-created by the system gets empty params with no delegate
 * and dismisses itself in onCreate. Show and dismiss skip or swallow failures instead of throwing
 * them.
 */
package com.taptap.sdk.components.androidx.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class CommonDialogFragment(
    private val manager: FragmentManager?,
    private val params: CommonDialog.Params,
) : DialogFragment(), CommonDialogInterface {
    init {
        arguments = params.extras
        // DialogFragment sets the dialog's cancelable from its own flag after onCreateDialog.
        isCancelable = params.cancelable
    }

    /** For the FragmentManager's re-creation; without the delegate the restored fragment removes itself. */
    constructor() : this(null, CommonDialog.Params())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Params live only in memory, so a fragment restored through the no-arg constructor has no
        // delegate; turning off showsDialog stops the base class from showing a dialog, and the
        // state-loss-tolerant dismiss removes the fragment quietly.
        if (params.delegate == null) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    companion object {
        private const val TAG = "com_taptap_sdk_common_ui_dialog_common_dialog_fragment"
    }

    override fun dismiss() {
        // Returns quietly when the fragment is not attached, so calling hide() twice or before
        // show() does nothing.
        if (!isAdded) {
            return
        }
        try {
            super.dismiss()
        } catch (thr: Throwable) {
            thr.printStackTrace()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = CommonDialog.Builder(context!!).setParams(params).build()

    override fun onDestroyView() {
        if (dialog != null) {
            // Clearing the dismiss Message means the base class's teardown dismissal sends no
            // previously set message.
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    override fun show() {
        // Does nothing when the fragment has no manager, as with the no-arg constructor.
        manager?.run {
            show(this, TAG)
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Committing after the manager has saved its state throws, so the call is dropped instead
        // and the dialog simply does not appear.
        if (manager.isStateSaved || manager.isDestroyed) {
            return
        }
        try {
            super.show(manager, tag)
        } catch (thr: Throwable) {
            thr.printStackTrace()
        }
    }

    private constructor(builder: Builder) : this(builder.manager, builder.params)

    class Builder {
        val manager: FragmentManager?
        internal var params = CommonDialog.Params()
            private set

        constructor(manager: FragmentManager?) {
            this.manager = manager
        }

        fun putExtras(
            key: String,
            value: Any,
        ): Builder {
            // Every setter replaces params with a new copy rather than changing it, so the builder
            // always holds the latest combined values.
            params = params.put(key, value)
            return this
        }

        fun setDelegate(delegate: AbstractDelegate): Builder {
            params = params.copy(delegate = delegate)
            return this
        }

        fun build(): CommonDialogFragment = CommonDialogFragment(this)

        fun setAnim(anim: Int): Builder {
            params = params.copy(anim = anim)
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            params = params.copy(cancelable = cancelable)
            return this
        }

        fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): Builder {
            params = params.copy(canceledOnTouchOutside = canceledOnTouchOutside)
            return this
        }

        fun setDimAmount(dimAmount: Float): Builder {
            params = params.copy(dimAmount = dimAmount)
            return this
        }

        fun setGravity(gravity: Int): Builder {
            params = params.copy(gravity = gravity)
            return this
        }

        fun setHeight(height: Int): Builder {
            params = params.copy(height = height)
            return this
        }

        fun setThemesResId(themesResId: Int): Builder {
            params = params.copy(themesResId = themesResId)
            return this
        }

        fun setWidth(width: Int): Builder {
            params = params.copy(width = width)
            return this
        }
    }

    override fun hide() {
        dismiss()
    }
}
