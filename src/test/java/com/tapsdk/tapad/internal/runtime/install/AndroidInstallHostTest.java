/*
 * Checks the install host end to end. An install request starts the translucent stub activity,
 * which launches the system package installer for a result. Package-watch requests and
 * package-added broadcasts become core events. The runtime comes from RuntimeTestSupport.start and
 * is destroyed after the test.
 */
package com.tapsdk.tapad.internal.runtime.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.NativeCore;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidInstallHostTest {
    private DirichletRuntime runtime;

    @After
    public void tearDown() {
        runtime.destroy();
    }

    @Test
    public void installStartsTheInstallerAndPackageEventsReachTheCore() throws Exception {
        runtime = RuntimeTestSupport.start();
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "game.apk");
        Files.write(apk.toPath(), new byte[16]);
        String request = "{\"filePath\":\"" + apk.getAbsolutePath() + "\"}";
        java.util.List<Object> hooked = new java.util.ArrayList<>();
        // Records the attributes passed to the media pre-conversion hook, so the test can check
        // what the install path reports.
        runtime.setMediaPreConversionHook((context, attrs) -> hooked.add(attrs));
        // An existing APK path returns 1, a missing file returns -2, and a zero second argument
        // returns -1. Afterward the hook list holds a single entry.
        assertEquals(1, NativeCore.current().host.install(1, 9, request, null));
        assertEquals(-2, NativeCore.current().host.install(1, 9, "{\"filePath\":\"/none.apk\"}", null));
        assertEquals(-1, NativeCore.current().host.install(1, 0, request, null));
        // Drained before checking, so work queued by the install calls has run.
        RuntimeTestSupport.drain(runtime);
        Intent stub = shadowOf(app).getNextStartedActivity();
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(), stub.getComponent().getClassName());
        assertEquals(java.util.List.of(java.util.Map.of("intermediate_page_required", 1, "src", "install")), hooked);

        Stub_Install_or_OpenApp_Translucent_Activity screen =
                Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, stub).setup().get();
        // Setting up the stub screen makes it start the installer for a result, with the APK MIME
        // type.
        Intent installer = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // A cancelled installer result must make the stub screen finish.
        shadowOf(screen).receiveResult(installer, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());

        // Op 2 accepts a package name with 1 and rejects text that is not a package name with 0.
        assertEquals(1, NativeCore.current().host.install(2, 9, "com.example.game", null));
        assertEquals(0, NativeCore.current().host.install(2, 9, "not a package", null));
        // Sends broadcasts for the watched package and for an unrelated one, and the exact list
        // below shows which core events follow.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        RuntimeTestSupport.drain(runtime);
        assertEquals(1, NativeCore.current().host.install(4, 0, app.getPackageName(), null));
        // Exact equality means that no other core event, of code 22 or any other code, was
        // recorded during the test.
        assertEquals(java.util.List.of("22:[2, 9, 2, -1, -1]", "22:[3, 9, 1, -1, -1]"), NativeCore.current().events);
    }
}
