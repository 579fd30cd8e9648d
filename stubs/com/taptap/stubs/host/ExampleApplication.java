// Example host (stand-in for the app that embeds the SDKs): the Application that Robolectric starts.
package com.taptap.stubs.host;

import android.app.Application;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ExampleHost.report("application created");
    }
}
