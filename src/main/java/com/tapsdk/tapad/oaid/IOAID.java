package com.tapsdk.tapad.oaid;

import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;

/**
 * One device id service. doGet ends with exactly one callback.
 */
public interface IOAID {

    boolean supported();

    void doGet(OaidRequestCallback callback);
}
