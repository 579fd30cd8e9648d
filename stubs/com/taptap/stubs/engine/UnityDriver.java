// Stand-in for the Unity engine's side of the Unity bridges (the engine can't be had here): creates a
// Bridge*ServiceImpl by class name and calls its members by name, as a Unity game does through
// AndroidJavaObject, and hands in callbacks as proxies of EngineBridgeCallback, as AndroidJavaProxy does.
package com.taptap.stubs.engine;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UnityDriver {
    private static final String CALLBACK = "com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback";

    private final Object service;

    /** new AndroidJavaObject(className) */
    public UnityDriver(String className) {
        try {
            service = Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** AndroidJavaObject.Call(method, args): a Callback argument goes in as its EngineBridgeCallback proxy. */
    public Object call(String method, Object... args) {
        Object[] real = args.clone();
        for (int i = 0; i < real.length; i++) {
            if (real[i] instanceof Callback) real[i] = ((Callback) real[i]).proxy;
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == real.length) {
                try {
                    return m.invoke(service, real);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(method + " threw", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + "/" + real.length + " on " + service.getClass());
    }

    /** The game's AndroidJavaProxy for EngineBridgeCallback: keeps each onResult for the game to read. */
    public static final class Callback {
        private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        final Object proxy;

        public Callback() {
            try {
                Class<?> type = Class.forName(CALLBACK);
                proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
                    if (m.getName().equals("onResult")) {
                        results.add((String) a[0]);
                        return null;
                    }
                    if (m.getName().equals("equals")) return p == a[0];
                    if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                    return "UnityCallback";
                });
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The next result, running the main looper while it waits up to 10 s (results may come from any thread). */
        public String await() {
            long end = System.currentTimeMillis() + 10_000;
            try {
                while (System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper();
                    String r = results.poll(10, TimeUnit.MILLISECONDS);
                    if (r != null) return r;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new AssertionError("no callback result within 10 s");
        }
    }
}
