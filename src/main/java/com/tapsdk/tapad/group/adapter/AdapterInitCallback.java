/*
 * Outcome of starting a network SDK: success, or a failure code with a message.
 */
package com.tapsdk.tapad.group.adapter;

public interface AdapterInitCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
