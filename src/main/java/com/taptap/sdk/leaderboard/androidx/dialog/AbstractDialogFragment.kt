/*
 * Base dialog fragment that reports its visibility through a DialogTracker created in onCreate
 * with the subclass's getAction value. The tracker also observes the fragment lifecycle until
 * onDestroy, which detaches and resets it.
 */
package com.taptap.sdk.leaderboard.androidx.dialog

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import com.taptap.sdk.leaderboard.androidx.event.DialogTracker
import com.taptap.sdk.leaderboard.ui.ILeaderboardDialogFragment

abstract class AbstractDialogFragment : DialogFragment(), ILeaderboardDialogFragment {

    protected lateinit var dialogTracker: DialogTracker

    abstract fun getAction(): String

    /**
     * Needs onCreate to have run first, since dialogTracker is lateinit and reading it earlier
     * throws.
     */
    override fun hide() {
        dialogTracker.setDialogVisible(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogTracker = DialogTracker(getAction())
        lifecycle.addObserver(dialogTracker)
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle.removeObserver(dialogTracker)
        dialogTracker.reset()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialogTracker.setDialogVisible(true)
    }
}
