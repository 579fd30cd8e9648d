// Example host (stand-in for the app that embeds the SDKs): the Activity the SDKs are started from.
package com.taptap.stubs.host;

import android.app.Activity;
import android.os.Bundle;

public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExampleHost.report("activity created");
    }
}
