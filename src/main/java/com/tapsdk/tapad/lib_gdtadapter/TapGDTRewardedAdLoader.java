package com.tapsdk.tapad.lib_gdtadapter;

import android.content.Context;

import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;
import com.tapsdk.tapad.group.adapter.AdapterLoadCallback;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoader;
import com.tapsdk.tapad.group.adapter.AdapterRewardLoadRequest;
import com.tapsdk.tapad.group.adapter.AdapterRewardSession;

import java.util.ArrayList;
import java.util.List;

/** Loads GDT native ads, which the Core presents full screen, each in a {@link TapGDTNativeFullscreenSession}. */
public final class TapGDTRewardedAdLoader implements AdapterRewardLoader {
    @Override
    public void load(Context context, AdapterRewardLoadRequest request, AdapterLoadCallback<AdapterRewardSession> callback) {
        if (!TapGDTManagerHolder.initSuccess.get()) {
            callback.onFailure(9999, "请初始化SDK");
            return;
        }
        if (!request.isSelfRendered()) {
            callback.onFailure(-1, "GDT 仅支持自渲染");
            return;
        }
        new NativeUnifiedAD(context, request.getCommon().getPlacementId(), new NativeUnifiedAD.NativeADUnifiedListener() {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> ads) {
                List<AdapterRewardSession> sessions = new ArrayList<>();
                if (ads != null) {
                    for (NativeUnifiedADData ad : ads) {
                        if (ad != null) {
                            sessions.add(new TapGDTNativeFullscreenSession(ad));
                        }
                    }
                }
                callback.onSuccess(sessions);
            }

            @Override
            public void onNoAD(AdError error) {
                callback.onFailure(error.getErrorCode(), error.getErrorMsg());
            }
        }).loadData(request.getCommon().getAdCount());
    }
}
