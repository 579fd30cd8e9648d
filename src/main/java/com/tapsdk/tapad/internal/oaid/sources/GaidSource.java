/*
 * Fetches the Google advertising ID through a replaceable IOAID factory, subject to the GAID
 * collection switch in OaidHelper and to the privacy-policy generation from AndroidPrivacyPolicy.
 * fetchAsync captures that generation first and answers from the static OAIDFactory.gaid value
 * when one is present. Otherwise it lets the one caller that wins the fetchAttempted flag call
 * supported() and then doGet(). Permission and generation are rechecked after supported() and
 * inside both doGet callbacks, and a failed recheck resets the flag so a later call can try again.
 * Non-empty sanitized results go to the shared cache-only OAIDFactory from OaidSourceHelper.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.oaid.OaidValidator;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.GmsImpl;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GAID (Google Advertising ID) 数据源。
 * <p>
 * 所有 try-catch 集中在 GaidSource 内部，外部调用方无需处理异常。
 */
public final class GaidSource implements OaidSource {

    private static final String TAG = "GaidSource";

    /**
     * GMS 实例工厂，用于创建 IOAID 实例。
     */
    private final GmsProviderFactory providerFactory;

    /**
     * GAID 拉取标志。compareAndSet(false→true) 成功表示已发起拉取；
     * 当授权或 generation 校验未通过时会被重置为 false，允许之后重新拉取。
     */
    private final AtomicBoolean fetchAttempted;

    /**
     * 进程级拉取标志，由默认构造器使用。
     */
    private static final AtomicBoolean PROCESS_FETCH_ATTEMPTED = new AtomicBoolean(false);

    public GaidSource() {
        // Binds to the static process-wide flag, so all instances built this way share one fetch
        // attempt per process; the one-argument constructor instead gives each instance a fresh
        // flag.
        this(GmsImpl::new, PROCESS_FETCH_ATTEMPTED);
    }

    public GaidSource(GmsProviderFactory factory) {
        this(factory, new AtomicBoolean(false));
    }

    public GaidSource(GmsProviderFactory factory, AtomicBoolean attemptedFlag) {
        this.providerFactory = factory;
        this.fetchAttempted = attemptedFlag;
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        // Captured before any work so each later allowsOaidResult check can tell whether the
        // policy changed while the fetch was in flight.
        long generation = AndroidPrivacyPolicy.oaidGeneration();
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            notifyCallback(callback, "");
            return;
        }

        // 1. 内存已有 -> 立即返回
        String cached = getCached();
        if (!isEmpty(cached)) {
            notifyCallback(callback, cached);
            return;
        }

        // 2. 已尝试拉取 -> 返回当前缓存
        if (!fetchAttempted.compareAndSet(false, true)) {
            // Callers that lose the compareAndSet do not wait for the running fetch. A second call
            // made while the first is still pending gets an empty string here, and a call made
            // after the fetch finished gets whatever getCached now holds.
            notifyCallback(callback, getCached());
            return;
        }

        // 3. 创建 IOAID 实例并执行 GMS 拉取
        try {
            IOAID ioaid = providerFactory.create(context);

            // Its return value is not inspected; doGet is called afterwards either way.
            ioaid.supported();

            // supported() 之后再次校验 generation 与采集授权
            if (!AndroidPrivacyPolicy.allowsOaidResult(generation)
                    || !OaidHelper.getInstance().isGaidCollectionAllowed()) {
                // Resetting the flag lets the next fetchAsync start a new attempt instead of being
                // blocked by one whose result was discarded.
                fetchAttempted.set(false);
                notifyCallback(callback, "");
                return;
            }

            ioaid.doGet(new OaidRequestCallback(generation) {
                @Override
                public void onOAIDGetComplete(String id) {
                    // 对 GMS 原始结果做基线校验，防止垃圾值进入缓存
                    String sanitized = OaidValidator.sanitize(id);
                    // Sanitizing runs before this check, but the sanitized value is only stored or
                    // reported when both checks pass.
                    if (!OaidHelper.getInstance().isGaidCollectionAllowed()
                            || !AndroidPrivacyPolicy.allowsOaidResult(generation)) {
                        fetchAttempted.set(false);
                        notifyCallback(callback, "");
                        return;
                    }
                    // 回写到 OAIDFactory
                    if (!isEmpty(sanitized)) {
                        OAIDFactory factory = OaidSourceHelper.getFactory(context);
                        if (factory != null) {
                            factory.setGaid(sanitized);
                        }
                    }
                    notifyCallback(callback, sanitized);
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    if (!AndroidPrivacyPolicy.allowsOaidResult(generation)
                            || !OaidHelper.getInstance().isGaidCollectionAllowed()) {
                        fetchAttempted.set(false);
                        notifyCallback(callback, "");
                        return;
                    }
                    OAIDFactory factory = OaidSourceHelper.getFactory(context);
                    if (factory != null) {
                        factory.reportOAIDException(error);
                    }
                    notifyCallback(callback, "");
                }
            });
        } catch (Exception e) {
            // Any exception from create, supported or doGet ends with an empty result.
            notifyCallback(callback, "");
        }
    }

    @Override
    public String getCached() {
        // Returns empty while collection is disallowed, even if the static field holds a value.
        if (!OaidHelper.getInstance().isGaidCollectionAllowed()) {
            return "";
        }

        String gaid = OAIDFactory.gaid;
        return gaid != null ? gaid : "";
    }

    @Override
    public String getName() {
        return "GAID";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private void notifyCallback(OaidFetchCallback callback, String value) {
        if (callback != null) {
            callback.onComplete(value);
        }
    }

    /**
     * GMS 实例工厂，可替换。
     */
    public interface GmsProviderFactory {
        IOAID create(Context context);
    }
}
