// Example host (stand-in for the app that embeds the SDKs): the README's start command runs this class.
// It starts the local server stand-in, then the Application and Activity under Robolectric, and prints
// what the SDKs report.
package com.taptap.stubs.host;

import com.taptap.stubs.server.CoreEndpoints;
import com.taptap.stubs.server.LocalServer;
import com.taptap.stubs.server.LoginEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleHost {
    public static final List<String> reports = new CopyOnWriteArrayList<>();

    public static void report(String line) {
        reports.add(line);
        System.out.println("[example host] " + line);
    }

    @Test
    public void start() {
        LocalServer server = LocalServer.start();
        CoreEndpoints.install(server);
        LoginEndpoints.install(server);
        report("local server at " + server.baseUrl());
        Robolectric.buildActivity(ExampleActivity.class).setup();
        ShadowLooper.idleMainLooper();
    }
}
