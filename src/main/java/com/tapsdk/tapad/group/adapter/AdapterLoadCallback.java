/*
 * Load outcome: a list of typed sessions, or a code and a message.
 */
package com.tapsdk.tapad.group.adapter;

import java.util.List;

public interface AdapterLoadCallback<T> {
    void onSuccess(List<T> sessions);

    void onFailure(int code, String message);
}
