/*
 * Chains the sources on a single daemon thread: next starts one source, and that source's callback
 * schedules the next index, so only one source runs at a time. The first sanitized non-empty value
 * wins and is kept in oaid. getOaid prefers that value and otherwise falls back to each source's
 * cached value. The privacy check gates both the fetch and the answer.
 */
package com.tapsdk.tapad.internal.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.sources.GaidSource;
import com.tapsdk.tapad.internal.oaid.sources.HostAppOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.LegacyCacheOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.ManufacturerOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.MsaOaidSource;
import com.tapsdk.tapad.internal.oaid.sources.TapDbOaidSource;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the OAID sources. The first getOaid() starts one pass over them in the background; each
 * call answers with the first non-empty cached value, in the order of {@link #sources}.
 */
public final class OaidHelper {

    private static final OaidHelper INSTANCE = new OaidHelper();

    /**
     * List order sets the priority for both the background pass and the cached fallback.
     */
    private final List<OaidSource> sources = Arrays.asList(
            new MsaOaidSource(),
            new ManufacturerOaidSource(),
            new HostAppOaidSource(),
            new TapDbOaidSource(),
            new LegacyCacheOaidSource(),
            new GaidSource());
    private final AtomicBoolean fetchStarted = new AtomicBoolean();
    private final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AdSdk-Oaid");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String oaid = "";

    private OaidHelper() {
    }

    public static OaidHelper getInstance() {
        return INSTANCE;
    }

    public String getOaid() {
        // Without OAID consent no pass is started and nothing is returned.
        if (!AndroidPrivacyPolicy.allowsOaid()) return "";
        fetch(AppContextHolder.get());
        if (!TextUtils.isEmpty(oaid)) return oaid;
        for (OaidSource source : sources) {
            String cached = source.getCached();
            if (!TextUtils.isEmpty(cached)) return cached;
        }
        return "";
    }

    public boolean isGaidCollectionAllowed() {
        return AndroidPrivacyPolicy.allowsOaid();
    }

    /** One background pass over the sources; a pass that finds nothing may run again later. */
    private void fetch(Context context) {
        if (context == null || !fetchStarted.compareAndSet(false, true)) return;
        executor.execute(() -> next(context, 0));
    }

    private void next(Context context, int index) {
        if (index >= sources.size()) {
            // A pass that ends without a value clears the flag so the next getOaid starts a new
            // pass; once a value is found the flag stays set.
            if (TextUtils.isEmpty(oaid)) fetchStarted.set(false);
            return;
        }
        OaidSource source = sources.get(index);
        // Guards against a source calling back twice, or calling back and then throwing; either
        // would otherwise advance the chain twice.
        AtomicBoolean done = new AtomicBoolean();
        try {
            source.fetchAsync(context, value -> {
                if (!done.compareAndSet(false, true)) return;
                String sanitized = OaidValidator.sanitize(value);
                // Earlier sources win: a later value never replaces one that is already set.
                if (!sanitized.isEmpty() && TextUtils.isEmpty(oaid)) oaid = sanitized;
                executor.execute(() -> next(context, index + 1));
            });
        } catch (RuntimeException e) {
            // A source that throws synchronously is skipped in the same way as one that declined.
            if (done.compareAndSet(false, true)) executor.execute(() -> next(context, index + 1));
        }
    }
}
