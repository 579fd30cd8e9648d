/*
 * Holds the process-wide singleton that checks init arguments and hands out one ad-native facade
 * per Context. The instance is created lazily through the static holder class, so the first get()
 * call constructs it under the JVM's class-initialization guarantee. createAdNative caches facades
 * in a WeakHashMap keyed by Context, so an entry can be cleared once its key is otherwise
 * unreachable. requestPermissionIfNecessary reaches the adapter holder by reflection and ignores
 * any failure.
 */
package com.tapsdk.tapad.group;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;
import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

@KeepForSdk
public final class DirichletAdManager {

    /**
     * Only createAdNative reads or writes this map, and that method is synchronized, which keeps
     * concurrent lookups and inserts consistent.
     */
    private final WeakHashMap<Context, DirichletAdNative> adNativeMap = new WeakHashMap<>();

    public static final class DirichletAdManagerHolder {
        private static final DirichletAdManager HOLDER = new DirichletAdManager();

        private DirichletAdManagerHolder() {
        }
    }

    private DirichletAdManager() {
    }

    @KeepForSdk
    public static DirichletAdManager get() {
        return DirichletAdManagerHolder.HOLDER;
    }

    /**
     * Checks run in order: a non-Application context, then a null config, then a media key that is
     * empty or not exactly 64 characters. The first failing check reports code -1 to the listener,
     * if there is one, and returns false, so the later checks are skipped.
     */
    public boolean checkArgs(Context context, DirichletAdConfig config, DirichletSdk.InitListener listener) {
        if (!(context instanceof Application)) {
            if (listener != null) {
                listener.onInitFail(-1, "context 不合法，请输入 Application");
            }
            return false;
        }
        if (config == null) {
            if (listener != null) {
                listener.onInitFail(-1, "config 不能为空");
            }
            return false;
        }
        if (TextUtils.isEmpty(config.mMediaKey) || config.mMediaKey.length() != 64) {
            if (listener != null) {
                listener.onInitFail(-1, "mediaKey 不合法");
            }
            return false;
        }
        return true;
    }

    @KeepForSdk
    public synchronized DirichletAdNative createAdNative(Context ctx) {
        if (ctx == null) {
            throw new RuntimeException("请传入合法的 context");
        }
        // Repeated calls with the same Context return the cached facade, so they share one
        // instance and one auto pool.
        if (adNativeMap.containsKey(ctx)) {
            return adNativeMap.get(ctx);
        }
        DirichletAdNative instance = new DirichletAdNativeImpl(ctx);
        adNativeMap.put(ctx, instance);
        return instance;
    }

    public void requestPermissionIfNecessary(Context ctx) {
        try {
            WeakHashMap<Context, TapAdNative> tapAdNativeMap = TapTapADNManagerHolder.tapAdNativeMap;
            // The method is looked up by reflection. A missing method or an exception thrown
            // during the call is swallowed, so the request is best-effort.
            Method method = TapTapADNManagerHolder.class.getMethod("requestPermissionIfNecessary", Context.class);
            method.invoke(null, ctx);
        } catch (Throwable ignore) {
        }
    }
}
