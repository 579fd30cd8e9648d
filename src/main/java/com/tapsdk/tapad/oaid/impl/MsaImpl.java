/*
 * Gets the OAID from the MSA SDK entirely by reflection: a dynamic proxy stands in for its
 * listener interface, and the helper's InitSdk is called with it. The result comes either from the
 * listener or from InitSdk's return code. A shared flag makes sure only the first of these reaches
 * the callback.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.Context;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.oaid.IOAID;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * OAID from the MSA SDK when the host app bundles it (reached by reflection, so nothing is needed
 * to compile).
 */
public final class MsaImpl implements IOAID {

    private static final String HELPER = "com.bun.miitmdid.core.MdidSdkHelper";
    private static final String LISTENER = "com.bun.miitmdid.interfaces.IIdentifierListener";

    private final Context context;

    public MsaImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean supported() {
        try {
            Class.forName(HELPER);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void doGet(OaidRequestCallback callback) {
        // Set by whichever path answers first; both the listener and the init-failure branch claim
        // it with compareAndSet.
        AtomicBoolean answered = new AtomicBoolean();
        try {
            Class<?> listener = Class.forName(LISTENER);
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                    (self, method, args) -> {
                        // Only an OnSupport call with two arguments counts: the first is the
                        // support flag, the second the object read through getOAID. Every proxied
                        // call returns null.
                        if ("OnSupport".equals(method.getName()) && args != null && args.length == 2
                                && answered.compareAndSet(false, true)) {
                            Object supplier = args[1];
                            if (Boolean.TRUE.equals(args[0]) && supplier != null) {
                                Object id = supplier.getClass().getMethod("getOAID").invoke(supplier);
                                // A null id is reported as an empty string rather than as an
                                // error.
                                callback.onOAIDGetComplete(id == null ? "" : String.valueOf(id));
                            } else {
                                callback.onOAIDGetError(new IllegalStateException("MSA OAID not supported"));
                            }
                        }
                        return null;
                    });
            Method init = Class.forName(HELPER).getMethod("InitSdk", Context.class, boolean.class, listener);
            // Static call, so the receiver is null; the boolean argument is passed as true.
            Object code = init.invoke(null, context, true, proxy);
            // The listener is called only on success (1008610) or a delayed result (1008614).
            if (code instanceof Integer && (Integer) code != 1008610 && (Integer) code != 1008614
                    && answered.compareAndSet(false, true)) {
                callback.onOAIDGetError(new IllegalStateException("MSA init failed: " + code));
            }
        } catch (Exception e) {
            // Missing classes and reflection failures end here as an error.
            callback.onOAIDGetError(e);
        }
    }
}
