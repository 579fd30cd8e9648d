// Stand-in for the direct ADN SDK's app download listener (com.tapsdk.tapad.TapAppDownloadListener).
package com.tapsdk.tapad;

public interface TapAppDownloadListener {
    void onIdle();

    void onDownloadStart();

    void onDownloadPause();

    void onUpdateDownloadProgress(int percent);

    void onDownloadError();

    void onDownloadComplete();

    void onInstalled();
}
