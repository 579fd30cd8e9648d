// Example host (stand-in for the app that embeds the SDKs): the Application that Robolectric starts.
package com.taptap.stubs.host;

import android.app.Application;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.NativeCore;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ExampleHost.report("application created");
        NativeCore.installCoreBundle(this);
        DirichletSdk.init(this, new DirichletAdConfig.Builder().withMediaId(1000).withMediaName("example")
                .withMediaKey(String.format("%064d", 1000)).build(), new DirichletSdk.InitListener() {
            public void onInitSuccess() {
                ExampleHost.report("ad init: success, version " + DirichletSdk.getVersionName());
                ExampleHost.report("ad runtime ready: " + DirichletRuntime.getInstance().isReady());
            }

            public void onInitFail(int code, String msg) {
                ExampleHost.report("ad init: failed " + code + " " + msg);
            }
        });
    }
}
