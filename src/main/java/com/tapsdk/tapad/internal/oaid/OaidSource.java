package com.tapsdk.tapad.internal.oaid;

import android.content.Context;

/**
 * One place an OAID (or GAID) can come from. fetchAsync always ends with one callback, "" when
 * the source declines.
 */
public interface OaidSource {

    void fetchAsync(Context context, OaidFetchCallback callback);

    String getCached();

    String getName();

    interface OaidFetchCallback {
        void onComplete(String value);
    }
}
