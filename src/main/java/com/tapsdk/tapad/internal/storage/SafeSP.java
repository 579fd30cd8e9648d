/*
 * Wraps named SharedPreferences files behind a process-wide registry that hands out one wrapper
 * per file name. initialize must run first with a non-null Context, because getSP needs the stored
 * application context to open files and returns null without it. Every read and write on a wrapper
 * checks isInitialized before touching storage. Writes go through apply, so the caller is not
 * blocked by disk I/O.
 */
package com.tapsdk.tapad.internal.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 安全的 SharedPreferences 工具类
 */
public class SafeSP {
    /**
     * Application context shared by all wrappers; null until initialize receives a non-null
     * context. It is volatile so that getSP and isInitialized, which read it without the lock, see
     * the value set under the lock.
     */
    private static volatile Context sApplicationContext;

    /**
     * The first non-null context wins and later calls return early. A null argument leaves the
     * class uninitialized, so a later call can still succeed.
     */
    public static void initialize(final Context context) {
        // 防止多次初始化
        synchronized (SafeSP.class) {
            if (isInitialized()) {
                return;
            }
            if (context != null) {
                // Storing the application context rather than the argument keeps a short-lived
                // context such as an Activity out of a static field.
                sApplicationContext = context.getApplicationContext();
            }
        }
    }

    // 缓存 SharedPreferences 实例，确保同名称只创建一个实例
    private static final Map<String, SafeSP> mSPCache = new ConcurrentHashMap<>();

    private final SharedPreferences mSp;

    private SafeSP(String name) {
        mSp = sApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null instead of throwing when no context is stored, so callers must null-check. A
     * null name throws NullPointerException at isEmpty.
     */
    public static SafeSP getSP(String name) {
        // 若应用上下文未设置，直接返回 null
        if (sApplicationContext == null) {
            return null;
        }

        if (name.isEmpty()) {
            throw new IllegalArgumentException("sp name empty");
        }

        // 如果已经存在相同名称的 SharedPreferences 实例，则返回该实例
        if (mSPCache.containsKey(name)) {
            return mSPCache.get(name);
        }

        // 否则创建新的实例并缓存
        SafeSP safesp = new SafeSP(name);
        mSPCache.put(name, safesp);
        return safesp;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        if (!isInitialized()) return defaultValue;
        return mSp.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        if (!isInitialized()) return 0;
        return mSp.getInt(key, defaultValue);
    }

    public Long getLong(String key, long defaultValue) {
        if (!isInitialized()) return 0L;
        return mSp.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        if (!isInitialized()) return "";
        return mSp.getString(key, defaultValue);
    }

    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        if (!isInitialized()) return new HashSet<>();
        return mSp.getStringSet(key, defaultValue);
    }

    public void clear() {
        if (!isInitialized()) return;
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after this sees the change even before it reaches disk.
        mSp.edit().clear().apply();
    }

    public boolean contains(String key) {
        if (!isInitialized()) return false;
        return mSp.contains(key);
    }

    public Map<String, ?> getAll() {
        if (!isInitialized()) return new ConcurrentHashMap<>();
        return mSp.getAll();
    }

    public void putBoolean(String key, boolean value) {
        if (!isInitialized()) return;
        mSp.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        if (!isInitialized()) return;
        mSp.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        if (!isInitialized()) return;
        mSp.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        if (!isInitialized()) return;
        mSp.edit().putString(key, value).apply();
    }

    public void putStringSet(String key, Set<String> value) {
        if (!isInitialized()) return;
        mSp.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        if (!isInitialized()) return;
        mSp.edit().remove(key).apply();
    }

    /**
     * True once initialize has stored a context; nothing in this class clears the field again, so
     * the result never goes back to false.
     */
    public static boolean isInitialized() {
        return sApplicationContext != null;
    }
}
