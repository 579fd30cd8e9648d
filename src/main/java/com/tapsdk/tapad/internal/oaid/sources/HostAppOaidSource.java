/*
 * Obtains an OAID from the host app through ExpOAIDClient in two chained asynchronous steps: init,
 * then fetchOAID, which is started from init's callback. A response code of 0 from each step
 * counts as success. Any other code, or a privacy-policy generation that no longer allows results,
 * reports an empty string. The last non-empty sanitized value is kept in cachedValue, and later
 * fetchAsync calls return it without contacting the client.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.ExpOAIDClient;
import com.tapsdk.tapad.internal.oaid.OAIDResult;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

/**
 * 宿主 App 通过 ExpOAID 提供的 OAID 数据源。
 */
public final class HostAppOaidSource implements OaidSource {

    private static final String TAG = "HostAppOaidSource";

    private final ExpOAIDClient client = new ExpOAIDClient();
    /**
     * Volatile so that a write made inside the client callback is seen by later readers; it starts
     * empty and is never cleared here.
     */
    private volatile String cachedValue = "";

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        long generation = AndroidPrivacyPolicy.oaidGeneration();

        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }

        if (!TextUtils.isEmpty(cachedValue)) {
            notifyCallback(callback, cachedValue);
            return;
        }

        client.init((OAIDResult clientResult) -> {
            if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                notifyCallback(callback, "");
                return;
            }
            if (clientResult.getResponseCode() != 0) {
                notifyCallback(callback, "");
                return;
            }

            // Runs only after init reported code 0; the generation is checked again because the
            // fetch may finish after a policy change.
            client.fetchOAID((fetchResult, oaid) -> {
                if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                    notifyCallback(callback, "");
                    return;
                }
                if (fetchResult.getResponseCode() == 0) {
                    // 对返回的字符串做基线校验
                    String sanitized = OaidValidator.sanitize(oaid);
                    if (!TextUtils.isEmpty(sanitized)) {
                        cachedValue = sanitized;
                    }
                    notifyCallback(callback, sanitized);
                } else {
                    notifyCallback(callback, "");
                }
            }, context);
        }, context);
    }

    @Override
    public String getCached() {
        return cachedValue;
    }

    @Override
    public String getName() {
        return "HostApp";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
