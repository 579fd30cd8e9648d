/*
 * Initializes the TapTap ad SDK for the mediation layer and keeps one TapAdNative per Context in a
 * shared WeakHashMap. Cached natives are released in two ways. A destroy callback removes and
 * disposes an activity's entry; that callback is registered once on the Application by the first
 * call whose context reaches one. In addition, every getOrCreateAdNative call sweeps the map for
 * destroyed activities before its lookup. initialize builds a TapAdConfig from the
 * AdapterInitConfig and reports the boolean outcome of a pluggable InitializationAttempt to the
 * callback.
 */
package com.tapsdk.tapad.lib_tapadadapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.group.adapter.AdapterInitCallback;
import com.tapsdk.tapad.group.adapter.AdapterInitConfig;
import com.tapsdk.tapad.group.adapter.AdapterInitializer;
import com.tapsdk.tapad.internal.AdnInitializationBridge;
import com.tapsdk.tapad.internal.annotation.KeepForSdk;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * TapTap ADN 的初始化入口，并按 Context 缓存 {@link TapAdNative}，Activity 销毁时释放。
 */
@KeepForSdk
public class TapTapADNManagerHolder implements AdapterInitializer {

    /**
     * The map is weakly keyed, so an entry can also disappear once its Context is garbage
     * collected. Every read or write in this class happens while synchronized on the map itself.
     */
    public static WeakHashMap<Context, TapAdNative> tapAdNativeMap = new WeakHashMap<>();
    /**
     * This flag is volatile so the unlocked fast-path check in ensureActivityCleanupRegistered
     * sees a registration made on another thread. The check is repeated under the class lock.
     */
    private static volatile boolean activityCleanupRegistered = false;

    /**
     * A null context returns null. Otherwise the same Context gets the same instance until its
     * entry is released, and a new native is created only on a cache miss.
     */
    public static TapAdNative getOrCreateAdNative(Context context) {
        if (context == null) {
            return null;
        }

        ensureActivityCleanupRegistered(context);
        synchronized (tapAdNativeMap) {
            // This sweep catches activities destroyed while no lifecycle callback was registered
            // yet, such as those destroyed before the first successful registration.
            releaseDestroyedActivitiesLocked();
            TapAdNative tapAdNative = tapAdNativeMap.get(context);
            if (tapAdNative == null) {
                tapAdNative = TapAdManager.get().createAdNative(context);
                tapAdNativeMap.put(context, tapAdNative);
            }
            return tapAdNative;
        }
    }

    private static void releaseAdNative(Context context) {
        if (context == null) {
            return;
        }

        TapAdNative tapAdNative;
        synchronized (tapAdNativeMap) {
            tapAdNative = tapAdNativeMap.remove(context);
        }
        // dispose runs after the lock is released, so the provider's cleanup never runs while
        // holding the map monitor.
        disposeAdNative(tapAdNative);
    }

    private static void ensureActivityCleanupRegistered(Context context) {
        if (activityCleanupRegistered || context == null) {
            return;
        }

        Context appContext = context.getApplicationContext();
        // If the application context is not an Application, nothing is registered and the flag
        // stays false, so a later call can try again.
        if (!(appContext instanceof Application)) {
            return;
        }

        // This is a double check under the class lock, so two threads racing past the volatile
        // check still register only one callback.
        synchronized (TapTapADNManagerHolder.class) {
            if (activityCleanupRegistered) {
                return;
            }

            ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Entries are keyed by Context, so an activity finds its own entry here;
                    // entries for non-activity contexts are never removed by this path.
                    releaseAdNative(activity);
                }
            });
            activityCleanupRegistered = true;
        }
    }

    /**
     * The caller must already hold the tapAdNativeMap monitor. Removing through the iterator
     * avoids a ConcurrentModificationException while the loop runs.
     */
    private static void releaseDestroyedActivitiesLocked() {
        Iterator<Map.Entry<Context, TapAdNative>> iterator = tapAdNativeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Context, TapAdNative> entry = iterator.next();
            Context context = entry.getKey();
            if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                TapAdNative tapAdNative = entry.getValue();
                iterator.remove();
                disposeAdNative(tapAdNative);
            }
        }
    }

    @Override
    public void initialize(
        Context context,
        AdapterInitConfig config,
        AdapterInitCallback callback
    ) {
        // The default path delegates to AdnInitializationBridge.initialize; the four-argument
        // overload lets callers substitute their own attempt.
        initialize(context, config, callback, AdnInitializationBridge::initialize);
    }

    public void initialize(
        Context context,
        AdapterInitConfig config,
        AdapterInitCallback callback,
        InitializationAttempt attempt
    ) {
        ensureActivityCleanupRegistered(context);
        // Long.parseLong throws NumberFormatException for a null or non-numeric media id. In that
        // case the exception escapes before the attempt runs, and neither callback method is
        // called.
        boolean initialized = attempt.initialize(
            context,
            new TapAdConfig.Builder()
                .withMediaId(Long.parseLong(config.getMediaId()))
                .withMediaName(config.getMediaName())
                .withMediaKey(config.getMediaKey())
                .enableDebug(config.isDebug())
                .withMediaVersion("1")
                .withGameChannel("")
                .withTapClientId(config.getTapClientId())
                .withCustomController(config.getRawPrivacyController())
                .withAggregationChannel("dirichlet")
                .withData(config.getData())
                .shakeEnabled(config.isEnableShake())
                .build()
        );
        if (initialized) {
            callback.onSuccess();
        } else {
            // A false result maps to onFailure with code 3001; success and failure are reported
            // synchronously on the calling thread.
            callback.onFailure(
                3001,
                "ADN initialization was not accepted"
            );
        }
    }

    @KeepForSdk
    public static void requestPermissionIfNecessary(Context context) {
        TapAdManager.get().requestPermissionIfNecessary(context, true);
    }

    @Override
    public void updateGlobalSettings(AdapterInitConfig config, String key, String value) {
        // The config argument is ignored; the key and value go straight to the SDK-wide media
        // settings.
        TapAdSdk.putMediaGlobalSettings(key, value);
    }

    public static String dirichletActualPartnerVersion() {
        return "5.3.0.4";
    }

    public static int dirichletAdapterVersionRule() {
        return 1;
    }

    public static int dirichletCapabilityMask() {
        return 63;
    }

    public static int dirichletPartnerVersionRule() {
        return 1;
    }

    /**
     * This returns the same string as dirichletActualPartnerVersion.
     */
    public static String dirichletPinnedPartnerVersion() {
        return "5.3.0.4";
    }

    public static boolean dirichletPlatformSupported() {
        return true;
    }

    private static void disposeAdNative(TapAdNative tapAdNative) {
        if (tapAdNative == null) {
            return;
        }

        try {
            // Any Throwable from dispose is swallowed, so one failing native cannot abort the
            // sweep loop or the lifecycle callback.
            tapAdNative.dispose();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The attempt returns whether the SDK accepted the config; initialize turns false into
     * onFailure.
     */
    public interface InitializationAttempt {
        boolean initialize(Context context, TapAdConfig config);
    }

}
