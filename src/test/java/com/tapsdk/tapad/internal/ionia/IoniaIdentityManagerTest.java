package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.config.AdnPlatformStateStore;
import com.tapsdk.tapad.internal.platform.AndroidEnvironmentHost;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.taptap.stubs.ionia.IoniaSecurityModule;
import com.taptap.stubs.server.IdentEndpoints;
import com.taptap.stubs.server.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class IoniaIdentityManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A security package in the extracted layout: ISB1, version, wasm and dex lengths, payloads. */
    private File securityPackage(long version) throws Exception {
        byte[] wasm = "ionia-wasm".getBytes();
        byte[] dex = "ionia-dex".getBytes();
        ByteBuffer buf = ByteBuffer.allocate(20 + wasm.length + dex.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("ISB1".getBytes()).putLong(version).putInt(wasm.length).putInt(dex.length).put(wasm).put(dex);
        File file = new File(app.getCacheDir(), "verified.ionia");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buf.array());
        }
        return file;
    }

    @Test
    public void identityStartsAfterGlobalConfigAndRecordsBehaviour() throws Exception {
        LocalServer server = LocalServer.start();
        IdentEndpoints.install(server);
        AppContextHolder.init(app);
        AndroidEnvironmentHost.bindAdnController(new TapAdCustomController() {
        });
        AdnPlatformStateStore.get().update(new JSONObject().put("ionia", new JSONObject()
                .put("enabled", true).put("base_url", System.getProperty(LocalServer.URL_PROPERTY))
                .put("resolve_path", IdentEndpoints.RESOLVE_PATH).put("enrich_path", IdentEndpoints.ENRICH_PATH)
                .put("signal_mask", 0xC0000L).put("media_id", "1001")
                .put("provider_sensor_window_enabled", true).put("provider_click_marker_enabled", true)
                .put("provider_touch_enabled", true)));
        // A package the updater verified in an earlier process waits as the candidate.
        IoniaSecurityStore store = new IoniaSecurityStore(app);
        assertTrue(store.stageCandidate(securityPackage(7), 7));
        app.getSharedPreferences("ionia_security_update", 0).edit().putString("staged_process", "earlier").commit();

        IoniaIdentityManager manager = IoniaIdentityManager.getInstance();
        manager.onGlobalConfigReady(app, System.currentTimeMillis() / 1000);
        manager.onAdLoadRequested();
        RuntimeTestSupport.await(() -> !AdnDeviceManager.getInstance(app).getEid().isEmpty());
        String eid = manager.getEid(app);
        assertTrue(eid.startsWith("eid-"));
        assertEquals(7, store.currentVersion());
        assertTrue(store.currentFile().isFile());
        assertTrue(manager.isProviderTouchObservationEnabled());

        IoniaAdWindowTracker window = IoniaAdWindowTracker.forFullscreen("track-1", "req-1");
        window.onShown();
        manager.awaitPlaybackForTest();
        assertEquals(1, manager.activePlaybackWindowCountForTest());
        window.onDeclaredClick(IoniaIdentityManager.CLICK_KIND_PROVIDER_DECLARED);
        long now = SystemClock.uptimeMillis();
        window.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        window.onHidden();
        manager.awaitPlaybackForTest();
        assertEquals(0, manager.activePlaybackWindowCountForTest());

        RuntimeTestSupport.await(() -> IdentEndpoints.lastEnrich.get(eid).has("windows"));
        JSONObject enrich = IdentEndpoints.lastEnrich.get(eid);
        assertEquals(2, enrich.getInt("reason"));
        assertEquals("req-1", enrich.getString("correlation_id"));
        JSONObject signals = enrich.getJSONArray("windows").getJSONObject(0);
        assertEquals("track-1", signals.getString("ad_id"));
        assertEquals(1, signals.getInt("touches"));
        assertEquals(1, signals.getJSONArray("clicks").getInt(0));
        RuntimeTestSupport.await(() -> IoniaSecurityModule.loaded().stream().anyMatch(m -> !m.deviceToken.isEmpty()));
        assertTrue(IoniaSecurityModule.loaded().stream().anyMatch(m -> m.deviceToken.startsWith("dt-")));
    }
}
