/*
 * Reports an asynchronous result of type T, or the exception that failed it.
 */
package com.tapsdk.tapad.internal;

public interface Callback<T> {
    void onSuccess(T result);

    void onFail(Exception e);
}
