// Stand-in for the Baidu SDK's native video listener (com.baidu.mobads.sdk.api.INativeVideoListener).
package com.baidu.mobads.sdk.api;

public interface INativeVideoListener {
    void onRenderingStart();

    void onCompletion();

    void onError();

    void onPause();

    void onResume();
}
