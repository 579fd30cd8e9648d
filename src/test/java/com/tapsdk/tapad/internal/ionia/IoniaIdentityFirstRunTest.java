/*
 * Checks that identity starts on a fresh install with no stored security package. The ident
 * endpoints are installed on a local server first. The SDK is initialised with media id 1003 and a
 * rewarded load is prepared. The test then waits until the device manager holds an eid and checks
 * that the identity manager's eid has the "eid-" prefix.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdkTest;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.taptap.stubs.server.IdentEndpoints;
import com.taptap.stubs.server.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoniaIdentityFirstRunTest {

    @Test
    public void identityStartsOnTheFirstRun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IdentEndpoints.install(LocalServer.start());
        // A fresh install stores no security package: the bundled host and module start identity.
        assertEquals(0, new IoniaSecurityStore(app).currentVersion());
        // The joined answer "[ok]" means init reported exactly one success and no failure message.
        assertEquals("[ok]", DirichletSdkTest.initAndWait(1003).toString());
        // The load is prepared only for its side effects; the test ignores its plan and errors and
        // judges the outcome by the eid.
        MediationCompositionRoot.getInstance().prepareLoad(app, new DirichletAdRequest.Builder().withSpaceId(9).build(),
                AdType.RewardedAd, new MediationControlBridge.Callback() {
                    @Override public void onReady(JSONObject plan) { }
                    @Override public void onError(int status, String message, Throwable error) { }
                });
        // Polls until the device manager's eid is non-empty, since identity completes
        // asynchronously.
        RuntimeTestSupport.await(() -> !AdnDeviceManager.getInstance(app).getEid().isEmpty());
        assertTrue(IoniaIdentityManager.getInstance().getEid(app).startsWith("eid-"));
    }
}
