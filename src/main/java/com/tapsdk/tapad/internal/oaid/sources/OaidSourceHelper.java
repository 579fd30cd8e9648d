/*
 * Lazily builds one cache-only OAIDFactory from the application context and shares it among the
 * OAID sources in this package.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OAIDErrorReporterImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 提供共享的 cache-only 模式 OAIDFactory 实例。
 */
final class OaidSourceHelper {

    private static final String TAG = "OaidSourceHelper";
    private static volatile OAIDFactory cachedFactory;
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private OaidSourceHelper() {
    }

    /**
     * 获取 cache-only 的 OAIDFactory 实例。
     */
    public static OAIDFactory getFactory(Context context) {
        if (context == null) {
            return cachedFactory;
        }
        if (cachedFactory != null) {
            return cachedFactory;
        }
        // Only the thread that wins this flag builds the factory. A concurrent caller that loses
        // returns cachedFactory, which may still be null until the winner assigns it. A null
        // application context clears the flag so a later call can retry, and a failure while
        // building with the error reporter retries once without it.
        if (initialized.compareAndSet(false, true)) {
            Context appCtx = context.getApplicationContext();
            if (appCtx != null) {
                try {
                    cachedFactory = OAIDFactory.createCacheOnly(appCtx,
                            new OAIDErrorReporterImpl());
                } catch (Exception ignored) {
                    cachedFactory = OAIDFactory.createCacheOnly(appCtx, null);
                }
            } else {
                initialized.set(false);
            }
        }
        return cachedFactory;
    }
}
