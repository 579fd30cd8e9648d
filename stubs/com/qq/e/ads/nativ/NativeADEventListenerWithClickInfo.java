// Stand-in for the GDT SDK's native ad event listener (com.qq.e.ads.nativ.NativeADEventListenerWithClickInfo).
package com.qq.e.ads.nativ;

import android.view.View;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListenerWithClickInfo {
    void onADClicked(View clickedView);

    void onADExposed();

    void onADError(AdError error);

    void onADStatusChanged();
}
