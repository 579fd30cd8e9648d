// Stand-in for the Unreal Engine host (the game engine can't be had here): it calls a module's
// `*UERouter.route(activity, json, callback)` as the engine plugin does over JNI, with the params
// encoded as a JSON string inside the request, and collects what the router answers later through the
// callback. It also holds the game's dynamic event properties, which the engine natives hand out.
package com.taptap.stubs.engine;

import android.app.Activity;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UnrealEngine {
    /** The game's dynamic event properties, read through EngineBridgeCallbackProxy.nativeGetDynamicProperties. */
    public static final Map<String, Object> dynamicProperties = new ConcurrentHashMap<>();

    private final Activity activity;

    public UnrealEngine(Activity activity) {
        this.activity = activity;
    }

    /** Calls `route` of the router class with {"method":..,"params":"<params text>"}; params may be null. */
    public String route(String routerClass, String method, String params, EngineBridgeCallback callback) {
        try {
            JSONObject request = new JSONObject().put("method", method);
            if (params != null) request.put("params", params);
            Class<?> router = Class.forName(routerClass);
            Method route = router.getMethod("route", Activity.class, String.class, EngineBridgeCallback.class);
            route.setAccessible(true);
            Object target = java.lang.reflect.Modifier.isStatic(route.getModifiers()) ? null : router.getField("INSTANCE").get(null);
            return (String) route.invoke(target, activity, request.toString(), callback);
        } catch (Exception e) {
            throw new IllegalStateException("route " + routerClass + "." + method, e);
        }
    }

    /** The engine side of an async call: keeps each result and waits for them while the main looper runs. */
    public static final class Callback implements EngineBridgeCallback {
        public final List<String> results = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(String result) {
            results.add(result);
        }

        /** Runs the main looper until [count] results arrived or 10 s passed; answers the last one. */
        public String await(int count) {
            long end = System.currentTimeMillis() + 10_000;
            while (results.size() < count && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }
}
