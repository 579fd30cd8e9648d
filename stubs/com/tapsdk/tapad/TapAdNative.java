// Stand-in for the direct ADN SDK's ad loader (com.tapsdk.tapad.TapAdNative).
package com.tapsdk.tapad;

import android.content.Context;

public class TapAdNative {
    private Context context;

    TapAdNative(Context context) {
        this.context = context;
    }

    public boolean isDisposed() {
        return context == null;
    }

    public void dispose() {
        context = null;
    }
}
