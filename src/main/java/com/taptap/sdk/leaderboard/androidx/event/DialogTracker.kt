/*
 * Reports only when visible and resumed are both true and nothing has been reported since. Hiding
 * the dialog or pausing clears reported, so showing again or resuming reports again.
 */
package com.taptap.sdk.leaderboard.androidx.event

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.taptap.sdk.leaderboard.event.DefaultTrackEvent

/** Reports a dialog's exposure ("view" of [action] on the card) once per time it is shown and resumed. */
class DialogTracker(private val action: String) : LifecycleEventObserver {
    private var visible = false
    private var resumed = false
    private var reported = false

    fun setDialogVisible(visible: Boolean) {
        this.visible = visible
        if (!visible) reported = false
        report()
    }

    /**
     * Clears all flags without reporting; afterwards both a show and a resume are needed before
     * the next report.
     */
    fun reset() {
        visible = false
        resumed = false
        reported = false
    }

    /**
     * Only resume and pause change state; other events return without reporting.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> resumed = true
            Lifecycle.Event.ON_PAUSE -> {
                resumed = false
                reported = false
            }
            else -> return
        }
        report()
    }

    private fun report() {
        if (!visible || !resumed || reported) return
        reported = true
        DefaultTrackEvent.Builder("view").page("user_card").objectType(action).build().submit()
    }
}
