/*
 * Fills a StateListDrawable through named helpers that each pair a state set with a drawable and
 * pass it to addState. StateListDrawable picks the first added entry that matches the view's
 * state, so the order of calls matters.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet

import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

class KStateListDrawableBuilder(private val target: StateListDrawable) :
    KStateListDrawable {
    override fun getTarget(): StateListDrawable = target

    override fun checkedState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.Checked.value, creator = creator)
    }

    override fun uncheckedState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.UnChecked.value, creator = creator)
    }

    override fun enableState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.Enabled.value, creator = creator)
    }

    override fun disabledState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.Disabled.value, creator = creator)
    }

    override fun selectedState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.Selected.value, creator = creator)
    }

    override fun unselectedState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.UnSelected.value, creator = creator)
    }

    override fun pressedState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.Pressed.value, creator = creator)
    }

    override fun unpressedState(creator: () -> Drawable) {
        addState(stateSet = KDrawableStates.UnPressed.value, creator = creator)
    }

    /**
     * WILD_CARD matches every state, so add it last; if it is added first, it hides every entry
     * added after it.
     */
    override fun defaultState(creator: () -> Drawable) {
        addState(stateSet = StateSet.WILD_CARD, creator = creator)
    }

    /**
     * The creator runs right away, once per call, and its drawable is added to target at that
     * moment.
     */
    override fun addState(stateSet: IntArray, creator: () -> Drawable) {
        target.addState(stateSet, creator.invoke())
    }

    /**
     * Write-only: reading always throws NoGetterError.
     */
    override fun getExitFadeDuration(): Long {
            throw NoGetterError()
        }
    /**
     * The Long is narrowed with toInt, so values outside the Int range wrap around instead of
     * failing.
     */
    override fun setExitFadeDuration(value: Long) {
            target.setExitFadeDuration(value.toInt())
        }

    fun build(): KStateListDrawable = this
}
