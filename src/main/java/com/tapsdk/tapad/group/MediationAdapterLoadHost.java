package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.exceptions.ClientException;
import com.tapsdk.tapad.group.ads.DirichletAd;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.Callback;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import org.json.JSONObject;

import java.util.List;

/** The mediation load: the Core plans it over the ready networks, then their loaders run it. */
final class MediationAdapterLoadHost {
    private MediationAdapterLoadHost() {
    }

    static void load(Context context, AdType type, DirichletAdRequest request,
            Callback<List<DirichletAd>> callback) {
        MediationCompositionRoot.getInstance().prepareLoad(context, request, type,
                new MediationControlBridge.Callback() {
                    @Override
                    public void onReady(JSONObject plan) {
                        fail(callback, plan.optInt("code", 10001), plan.optString("message", "no fill"));
                    }

                    @Override
                    public void onError(int status, String message, Throwable error) {
                        fail(callback, status, message);
                    }
                });
    }

    private static void fail(Callback<List<DirichletAd>> callback, int code, String message) {
        AsyncExecutor.runOnMain(() -> callback.onFail(new ClientException(code, message)));
    }
}
