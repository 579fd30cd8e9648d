package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

/** Loads GDT native ads, which the Core presents full screen, each in a {@link TapGDTNativeFullscreenSession}. */
public final class TapGDTRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        TapGDTInterstitialAdLoader.loadNative(context, request.getCommon(), request.isSelfRendered(), callback,
                TapGDTNativeFullscreenSession::new);
    }
}
