// Example host (stand-in for the app that embeds the SDKs): the Activity the SDKs are started from.
package com.taptap.stubs.host;

import android.app.Activity;
import android.os.Bundle;

import com.taptap.sdk.core.TapTapEventOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.SessionAwareTapInitCallback;

public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExampleHost.report("activity created");
        TapTapSdk.addInitCallback(new SessionAwareTapInitCallback() {
            @Override
            public void onInitSuccess(long session) {
                ExampleHost.report("TapTapSdk init success, session " + session);
            }

            @Override
            public void onInitFail(int errorCode, String errorMessage, long session) {
                ExampleHost.report("TapTapSdk init failed: " + errorCode + " " + errorMessage);
            }
        });
        TapTapSdk.init(this, new TapTapSdkOptions("example-client-id", "example-client-token"),
                TapTapEventOptions.builder().channel("example").build().toString());
    }
}
