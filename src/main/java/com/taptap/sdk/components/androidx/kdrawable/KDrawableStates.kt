package com.taptap.sdk.components.androidx.kdrawable

/** State sets for a StateListDrawable entry; a negative attr means the state is off. */
enum class KDrawableStates(val value: IntArray) {
    Checked(intArrayOf(android.R.attr.state_checked)),
    UnChecked(intArrayOf(-android.R.attr.state_checked)),
    Enabled(intArrayOf(android.R.attr.state_enabled)),
    Disabled(intArrayOf(-android.R.attr.state_enabled)),
    Selected(intArrayOf(android.R.attr.state_selected)),
    UnSelected(intArrayOf(-android.R.attr.state_selected)),
    Pressed(intArrayOf(android.R.attr.state_pressed)),
    UnPressed(intArrayOf(-android.R.attr.state_pressed)),
}
