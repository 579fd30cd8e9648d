package com.tapsdk.tapad.group.adapter;

import java.util.List;

/** A loader's one answer: the sessions it got, or the network's error. */
public interface AdapterLoadCallback<T> {
    void onSuccess(List<T> sessions);

    void onFailure(int code, String message);
}
