/*
 * Fetches an OAID through a new MsaImpl on every fetchAsync call, following a supported() then
 * doGet() sequence. The privacy-policy generation captured at the start is rechecked after
 * supported() and in both callbacks, and any failed check reports an empty string. Non-empty
 * sanitized results go to the shared cache-only factory through setMsaOaid. getCached reads the
 * static OAIDFactory.msaOaid field, mapping null to empty.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.MsaImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

/**
 * MSA OAID 数据源。
 */
public final class MsaOaidSource implements OaidSource {

    private static final String TAG = "MsaOaidSource";

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }

        // No cached value is consulted first, so each call starts a fresh MSA request even when
        // msaOaid is already set.
        IOAID impl = new MsaImpl(context);
        try {
            impl.supported();
            if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                notifyCallback(callback, "");
                return;
            }

            impl.doGet(new OaidRequestCallback(generation) {
                @Override
                public void onOAIDGetComplete(String id) {
                    if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        notifyCallback(callback, "");
                        return;
                    }
                    // 对原始结果做基线校验，防止垃圾值进入缓存
                    String sanitized = OaidValidator.sanitize(id);
                    if (!TextUtils.isEmpty(sanitized)) {
                        OAIDFactory factory = OaidSourceHelper.getFactory(context);
                        if (factory != null) {
                            factory.setMsaOaid(sanitized);
                        }
                    }
                    notifyCallback(callback, sanitized);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        notifyCallback(callback, "");
                        return;
                    }
                    // The factory is looked up inside the callback; a null factory only skips
                    // reporting, and the callback still gets an empty string.
                    OAIDFactory factory = OaidSourceHelper.getFactory(context);
                    if (factory != null) {
                        factory.reportOAIDException(error);
                    }
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            // Unlike the callback error path, exceptions thrown while starting the request are not
            // passed to reportOAIDException.
            notifyCallback(callback, "");
        }
    }

    @Override
    public String getCached() {
        String cached = OAIDFactory.msaOaid;
        return cached != null ? cached : "";
    }

    @Override
    public String getName() {
        return "MSA";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
