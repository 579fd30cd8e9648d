/*
 * Fetches a vendor-specific OAID using the IOAID returned by OAIDFactory.createManufacturerImpl,
 * and writes non-empty sanitized results into the shared cache-only factory through setOAID.
 * fetchAsync captures the privacy-policy generation and requires both the shared factory and the
 * vendor implementation to exist. It then calls supported() and doGet(), rechecking the generation
 * after each step and in both callbacks. Errors from doGet, and exceptions thrown while starting
 * the fetch, go to factory.reportOAIDException before an empty result is reported. No in-progress
 * flag exists here, so concurrent calls each start their own vendor request.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

/**
 * 厂商 SDK 数据源。
 * <p>
 * 通过 {@link OAIDFactory#createManufacturerImpl(Context)} 创建平台特定 IOAID 实现，
 * 执行同步 {@code supported()} 检测 + 异步 {@code doGet()} 拉取。
 * <p>
 * factory 返回 null 时立即回调空值。
 */
public final class ManufacturerOaidSource implements OaidSource {

    private static final String TAG = "ManufacturerOaidSource";

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
            notifyCallback(callback, "");
            return;
        }
        // The factory is obtained before the vendor implementation, so the callbacks and catch
        // block below can use it without null checks.
        OAIDFactory factory = OaidSourceHelper.getFactory(context);
        if (factory == null) {
            notifyCallback(callback, "");
            return;
        }

        IOAID impl = OAIDFactory.createManufacturerImpl(context);
        if (impl == null) {
            notifyCallback(callback, "");
            return;
        }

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
                    String sanitized = OaidValidator.sanitize(id);
                    if (!TextUtils.isEmpty(sanitized)) {
                        factory.setOAID(sanitized);
                    }
                    notifyCallback(callback, sanitized);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    if (!AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        notifyCallback(callback, "");
                        return;
                    }
                    factory.reportOAIDException(error);
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            factory.reportOAIDException(e);
            notifyCallback(callback, "");
        }
    }

    @Override
    public String getCached() {
        // Prefers the static field directly. Only when it is empty or null is the shared factory
        // created as a side effect and the field read again, with null mapped to empty.
        String cached = OAIDFactory.oaid;
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        Context ctx = AppContextHolder.get();
        if (ctx != null) {
            // 确保 cache-only 工厂已创建，再读取其缓存值
            OaidSourceHelper.getFactory(ctx);
            cached = OAIDFactory.oaid;
        }
        return cached != null ? cached : "";
    }

    @Override
    public String getName() {
        return "Manufacturer";
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }
}
