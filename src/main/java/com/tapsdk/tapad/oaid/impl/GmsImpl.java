/*
 * Reads the Google advertising id by binding to the Play services identifier service and making
 * one raw binder call to it. doGet first checks that the package is installed, then binds. On
 * connection it reads the id on a worker thread, reports the result or the error, and unbinds. A
 * failed bind is reported at once.
 */
package com.tapsdk.tapad.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.oaid.IOAID;

/**
 * Google advertising id, read from the Play services identifier service over its binder.
 */
public final class GmsImpl implements IOAID {

    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final Context context;

    public GmsImpl(Context context) {
        // Binding and unbinding both use this one context, which is the application context when
        // there is one.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean supported() {
        try {
            // Any failure of the lookup, including the package not being installed, counts as
            // unsupported.
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void doGet(OaidRequestCallback callback) {
        if (!supported()) {
            callback.onOAIDGetError(new IllegalStateException("Google Play services unavailable"));
            return;
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Service callbacks arrive on the main thread, so the blocking binder call runs on
                // its own thread.
                new Thread(() -> {
                    try {
                        callback.onOAIDGetComplete(readId(service));
                    } catch (Exception e) {
                        callback.onOAIDGetError(e);
                    } finally {
                        try {
                            // Inside the lambda, this is still the ServiceConnection, so the same
                            // connection that was bound is released. Unbind errors are ignored so
                            // they cannot replace the reported result.
                            context.unbindService(this);
                        } catch (RuntimeException ignored) {
                        }
                    }
                }, "AdSdk-Gaid").start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ACTION).setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback.onOAIDGetError(new IllegalStateException("Advertising id service not bound"));
        }
    }

    private static String readId(IBinder binder) throws Exception {
        if (binder == null) throw new IllegalStateException("No advertising id binder");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            // Sends the interface token with the first transaction code. readException rethrows an
            // error the service wrote, and only then is the reply string taken as the id.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels go back to the pool even when the call throws.
            reply.recycle();
            data.recycle();
        }
    }
}
