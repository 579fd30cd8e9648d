/*
 * Reads a leftover OAID synchronously from the tap_cache SafeSP store, and fetchAsync reports it
 * at once.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import android.content.Context;

import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.OaidSource;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;

/**
 * 历史 OAID 缓存数据源。
 * <p>
 * 从 SharedPreferences 的 {@code tap_cache} 文件中读取历史遗留的 OAID 值。
 * 优先读取加密存储，解密失败时回退到未加密的存储。
 * <p>
 * 本数据源是同步的，始终立即回调。
 */
public final class LegacyCacheOaidSource implements OaidSource {

    @Override
    public String getCached() {
        // A null store yields an empty string.
        SafeSP sp = SafeSP.getSP("tap_cache");
        if (sp == null) {
            return "";
        }

        // The encrypted entry wins when it is present and decrypts with a key derived from the
        // package name. A missing app context or a null decrypt result falls through to the plain
        // oaid entry, which defaults to empty.
        String encrypted = sp.getString("td_c7", "");
        if (!encrypted.isEmpty()) {
            Context ctx = AppContextHolder.get();
            if (ctx != null) {
                String decrypted = OAIDCrypto.decrypt(encrypted, OAIDCrypto.deriveKey(ctx.getPackageName()));
                if (decrypted != null) {
                    return decrypted;
                }
            }
        }
        return sp.getString("oaid", "");
    }

    @Override
    public void fetchAsync(Context context, OaidFetchCallback callback) {
        if (callback != null) {
            callback.onComplete(getCached());
        }
    }

    @Override
    public String getName() {
        return "LegacyCache";
    }
}
