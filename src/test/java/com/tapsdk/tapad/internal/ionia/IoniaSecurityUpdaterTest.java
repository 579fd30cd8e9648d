/*
 * Checks that SDK init downloads and stages the security package the local ident server announces.
 * The server serves package version 9 over TLS, and the JVM trust store is pointed at the server's
 * trust store. The test waits until the store reports a staged version, then compares the version
 * and the file bytes with what was served. The finally block stops serving and clears both
 * properties so other tests see the default trust settings.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.taptap.stubs.server.IdentEndpoints;
import com.taptap.stubs.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class IoniaSecurityUpdaterTest {

    @Test
    public void initStagesTheAnnouncedPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.appContext = null;
        IdentEndpoints.install(LocalServer.start());
        // The exact bytes served, later compared byte for byte with the staged candidate file.
        byte[] served = IdentEndpoints.serveSecurityPackage(9);
        // The test JVM trusts the stand-in's self-signed key; OkHttp still checks the host name.
        System.setProperty("javax.net.ssl.trustStore", IdentEndpoints.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", IdentEndpoints.TRUST_PASSWORD);
        try {
            // No init listener is passed; the outcome is judged only by polling the store.
            DirichletSdk.init(app, new DirichletAdConfig.Builder().withMediaId(1002).withMediaName("demo")
                    .withMediaKey(String.format("%064d", 1002)).build(), null);
            IoniaSecurityStore store = new IoniaSecurityStore(app);
            // Polls until the staged version leaves 0, the value it holds while nothing is staged.
            RuntimeTestSupport.await(() -> store.stagedVersion() != 0);
            assertEquals(9, store.stagedVersion());
            assertArrayEquals(served, Files.readAllBytes(store.candidateFile().toPath()));
        } finally {
            IdentEndpoints.stopSecurityPackage();
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }
}
