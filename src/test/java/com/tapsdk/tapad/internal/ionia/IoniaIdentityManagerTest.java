/*
 * Runs identity end to end with security packages already on disk. Package 5 is staged and
 * activated, and package 7 is staged as if by another process. SDK init and a rewarded load
 * preparation must then make 7 current, issue an eid and enable provider touch observation. A
 * tracked fullscreen window's touch and declared click must arrive in an enrich body tied to the
 * window's request id. Every enrich the local server receives is collected in
 * IdentEndpoints.enriches, which the assertions scan.
 */
package com.tapsdk.tapad.internal.ionia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tapsdk.tapad.group.AdType;
import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.DirichletSdk;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.runtime.MediationControlBridge;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
import com.taptap.stubs.ionia.IoniaSecurityModule;
import com.taptap.stubs.server.IdentEndpoints;
import com.taptap.stubs.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class IoniaIdentityManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A security package in the extracted layout: ISB1, version, wasm and dex lengths, payloads. */
    private File securityPackage(long version) throws Exception {
        // Header bytes: 4 for "ISB1", 8 for the version and 4 for each length, 20 in all; with the
        // 10-byte wasm and 9-byte dex payloads the buffer holds 39 bytes.
        byte[] wasm = "ionia-wasm".getBytes();
        byte[] dex = "ionia-dex".getBytes();
        ByteBuffer buf = ByteBuffer.allocate(20 + wasm.length + dex.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("ISB1".getBytes()).putLong(version).putInt(wasm.length).putInt(dex.length).put(wasm).put(dex);
        // Every call writes the same cache file, so building package 7 overwrites the file written
        // for package 5.
        File file = new File(app.getCacheDir(), "verified.ionia");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(buf.array());
        }
        return file;
    }

    @Test
    public void identityStartsWithTheSdkAndRecordsBehaviour() throws Exception {
        AppContextHolder.appContext = null;
        IdentEndpoints.install(LocalServer.start());
        // Module loads from earlier tests stay in the list, so later checks skip this many entries
        // to see only modules loaded here.
        int modulesBefore = IoniaSecurityModule.loaded().size();
        // Package 5 is in use (rollback floor 5); package 7, verified by the updater in an earlier
        // process, waits as the candidate.
        IoniaSecurityStore store = new IoniaSecurityStore(app);
        assertTrue(store.stageCandidate(securityPackage(5), 5));
        store.markActivated(5);
        assertTrue(store.stageCandidate(securityPackage(7), 7));
        // Marks the staging as done by a process named "earlier"; the store test shows that a
        // staging process never loads its own candidate, and this lets package 7 be picked.
        app.getSharedPreferences("ionia_security_update", 0).edit().putString("staged_process", "earlier").commit();

        List<String> answers = new CopyOnWriteArrayList<>();
        // The media key is the media id zero-padded to 64 digits by the %064d format.
        DirichletSdk.init(app, new DirichletAdConfig.Builder().withMediaId(1001).withMediaName("demo")
                .withMediaKey(String.format("%064d", 1001)).build(), new DirichletSdk.InitListener() {
            @Override public void onInitSuccess() { answers.add("ok"); }
            @Override public void onInitFail(int code, String msg) { answers.add(msg); }
        });
        // Init answers asynchronously; the copy-on-write list lets callbacks on other threads
        // append while this thread polls.
        RuntimeTestSupport.await(() -> !answers.isEmpty());
        assertEquals("[ok]", answers.toString());
        MediationCompositionRoot.getInstance().prepareLoad(app, new DirichletAdRequest.Builder().withSpaceId(9).build(),
                AdType.RewardedAd, new MediationControlBridge.Callback() {
                    // A ready plan adds its request_id as the second answer, which the wait below
                    // matches against enrich correlation ids.
                    @Override public void onReady(JSONObject plan) { answers.add(plan.optString("request_id")); }
                    @Override public void onError(int status, String message, Throwable error) { answers.add(message); }
                });
        IoniaIdentityManager manager = IoniaIdentityManager.getInstance();
        RuntimeTestSupport.await(() -> !AdnDeviceManager.getInstance(app).getEid().isEmpty());
        String eid = manager.getEid(app);
        assertTrue(eid.startsWith("eid-"));
        // Version 7 becomes current because the candidate was staged by a different process.
        assertEquals(7, store.currentVersion());
        assertTrue(store.currentFile().isFile());
        assertTrue(manager.isProviderTouchObservationEnabled());

        // The load's own enrich goes first, so that the window's signals travel in the window's enrich.
        RuntimeTestSupport.await(() -> answers.size() > 1 && IdentEndpoints.enriches.stream()
                .anyMatch(body -> answers.get(1).equals(body.optString("correlation_id"))));
        // The window tracks ad "track-1" under request "req-1", the values the window enrich must
        // carry.
        IoniaAdWindowTracker window = IoniaAdWindowTracker.forFullscreen("track-1", "req-1");
        window.onShown();
        // The count is read only after pending playback work settles: 1 while the window is shown
        // and 0 once it is hidden.
        manager.awaitPlaybackForTest();
        assertEquals(1, manager.activePlaybackWindowCountForTest());
        window.onDeclaredClick(IoniaIdentityManager.CLICK_KIND_PROVIDER_DECLARED);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 20) is what makes the expected touch count 1.
        window.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        window.onHidden();
        manager.awaitPlaybackForTest();
        assertEquals(0, manager.activePlaybackWindowCountForTest());

        RuntimeTestSupport.await(() -> windowEnrich(eid) != null);
        JSONObject enrich = windowEnrich(eid);
        // The enrich for the window carries reason 2, the request id as correlation_id and the
        // media id as the string "1001"; its first windows entry holds the ad id, one touch and a
        // first click value of 1.
        assertEquals(2, enrich.getInt("reason"));
        assertEquals("req-1", enrich.getString("correlation_id"));
        assertEquals("1001", enrich.getString("media_id"));
        JSONObject signals = enrich.getJSONArray("windows").getJSONObject(0);
        assertEquals("track-1", signals.getString("ad_id"));
        assertEquals(1, signals.getInt("touches"));
        assertEquals(1, signals.getJSONArray("clicks").getInt(0));
        // Waits for any module loaded during this test to hold a non-empty device token, then
        // requires a "dt-" prefix.
        RuntimeTestSupport.await(() -> IoniaSecurityModule.loaded().stream().skip(modulesBefore)
                .anyMatch(m -> !m.deviceToken.isEmpty()));
        assertTrue(IoniaSecurityModule.loaded().stream().skip(modulesBefore).anyMatch(m -> m.deviceToken.startsWith("dt-")));
    }

    /** The enrich the tracked window's request sent with its signals. */
    private static JSONObject windowEnrich(String eid) {
        // Returns the first body with this eid, correlation id "req-1" and a non-empty windows
        // array; the load's own enrich uses the plan's request id, so it never matches, and null
        // means the window enrich has not arrived yet.
        for (JSONObject body : IdentEndpoints.enriches) {
            JSONArray windows = body.optJSONArray("windows");
            if (eid.equals(body.optString("eid")) && "req-1".equals(body.optString("correlation_id"))
                    && windows != null && windows.length() > 0) return body;
        }
        return null;
    }
}
