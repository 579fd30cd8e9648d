// Stand-in for the API-28 outline helper com.luck.picture.lib.a_2 (a synthesized class that no served
// library publishes); ImmersiveUtils calls it to set the display cutout mode.
package com.luck.picture.lib;

import android.view.WindowManager;

public final class a_2 {
    public static void a(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
