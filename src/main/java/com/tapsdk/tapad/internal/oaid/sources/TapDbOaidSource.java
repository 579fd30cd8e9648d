/*
 * Reads an OAID from the TapDB module by reflectively calling a static getOAID(Context) method,
 * synchronously on the calling thread. fetchAsync returns the cached value when present. Otherwise
 * it calls fetchFromTapDb, rechecks the privacy-policy generation, stores any non-empty result and
 * reports it.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import java.lang.reflect.Method;

/**
 * TapDB OAID 数据源。
 * <p>
 * 通过反射调用 TapDB 模块的 {@code OaidHelper.getOAID(context)} 方法。
 * 类或方法不存在等异常被捕获后返回空字符串。
 */
public final class TapDbOaidSource implements OaidSource {

    private static final String TAG = "TapDbOaidSource";
    private static final String TAPDB_HELPER_CLASS = "com.tds.tapdb.internal.OaidHelper";

    private volatile String cachedValue = "";

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }

        // Once a non-empty value is cached, this instance never queries TapDB again.
        if (!TextUtils.isEmpty(cachedValue)) {
            notifyCallback(callback, cachedValue);
            return;
        }

        // 在当前线程同步执行
        String oaid = fetchFromTapDb(context);
        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }
        if (!TextUtils.isEmpty(oaid)) {
            cachedValue = oaid;
        }
        notifyCallback(callback, oaid);
    }

    private String fetchFromTapDb(Context context) {
        try {
            Class<?> helperClass = Class.forName(TAPDB_HELPER_CLASS);
            Method getOAIDMethod = helperClass.getDeclaredMethod("getOAID", Context.class);
            getOAIDMethod.setAccessible(true);
            // Invoked with a null receiver, so getOAID must be static. A missing class or method,
            // or an exception inside it, lands in the catch and yields empty.
            Object result = getOAIDMethod.invoke(null, context);
            String oaid = result != null ? String.valueOf(result) : "";
            String sanitized = OaidValidator.sanitize(oaid);
            // A non-empty raw value that sanitizing rejects becomes empty; otherwise the sanitized
            // value is returned as is.
            if (!TextUtils.isEmpty(oaid) && TextUtils.isEmpty(sanitized)) {
                return "";
            }
            return sanitized;
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getCached() {
        return cachedValue;
    }

    @Override
    public String getName() {
        return "TapDB";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
