/*
 * Small View helpers for visibility, debounced clicks and circular clipping, plus a toast that
 * does nothing before the kit has a context or when the message is empty.
 */
package com.taptap.sdk.kit.internal.extensions

import android.graphics.Outline
import android.os.SystemClock
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/** Ignores clicks that follow the last handled one within [interval] ms. */
fun View.setDebounceClickListener(interval: Long = 500L, onClick: (View) -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Each listener keeps its own last, which moves only on a handled click: with 500 ms,
        // clicks at 1000, 1300 and 1600 ms run, skip and run.
        if (last == 0L || now - last >= interval) {
            last = now
            onClick(it)
        }
    }
}

fun ImageView.applyCircleOutline() {
    outlineProvider = object : ViewOutlineProvider() {
        // The oval is taken from the view's current size each time the outline is queried.
        override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
    }
    clipToOutline = true
}

fun showToast(msg: String?) {
    val context = TapTapKit.contextOrNull() ?: return
    if (!msg.isNullOrEmpty()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
