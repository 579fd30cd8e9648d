package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds a provider's media. With a touch gate bound, a touch sequence reaches the provider only
 * when the gate allows its first event; otherwise the sequence is consumed here.
 */
public class ProviderMediaFrameLayout extends FrameLayout {
    private TouchGate mGate;
    private boolean mBlocked;

    public ProviderMediaFrameLayout(Context context) {
        super(context);
    }

    public void bindProviderTouchGate(TouchGate gate) {
        mGate = gate;
        mBlocked = false;
    }

    public void clearProviderTouchGate() {
        mGate = null;
        mBlocked = false;
    }

    /**
     * The action areas changed: a sequence blocked under the old areas is released.
     */
    public void refreshProviderTouchPermission() {
        mBlocked = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchGate gate = mGate;
        if (gate != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mBlocked = !gate.allows(event);
        }
        if (gate != null && mBlocked) return true;
        return super.dispatchTouchEvent(event);
    }

    public interface TouchGate {
        boolean allows(MotionEvent event);
    }
}
