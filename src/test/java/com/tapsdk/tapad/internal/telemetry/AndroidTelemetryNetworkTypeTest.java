/*
 * Checks two pieces of the telemetry layer under Robolectric: the process-wide network-type cache
 * from AndroidTelemetryNetworkType, and the static calls of RustTelemetryBridge. The cache test
 * clears the cache's private started flag by reflection, starts it, and then hands a Wi-Fi
 * capability change to every callback registered with the shadow ConnectivityManager. The bridge
 * test expects a malformed payload to switch the bridge off for the rest of the process. The
 * @After hook clears the bridge's static loadAttempted flag, so each test gets its own load
 * attempt.
 */
package com.tapsdk.tapad.internal.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.tapsdk.tapad.internal.utils.NetworkUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AndroidTelemetryNetworkTypeTest {

    @Test
    public void cacheFollowsDefaultNetworkCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        AndroidTelemetryNetworkType cache = AndroidTelemetryNetworkType.getInstance();
        // The cache is process-wide: an ad init of an earlier test may have started it with its own application.
        setField(cache, "started", false);
        cache.start(app);
        // Right after start, before any callback fires, the test expects the cache to agree with a
        // direct NetworkUtils query.
        assertEquals(NetworkUtils.getNetworkType(app), cache.current());

        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The shadow gets the new capabilities first, so a direct query agrees with what the
        // callbacks report; the loop below then delivers the change to each registered callback by
        // hand.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        }
        assertEquals(NetworkUtils.WIFI, cache.current());
    }

    /** The bridge stays off for the process after a native failure; later tests get their load attempt back. */
    @After
    public void letTheBridgeLoadAgain() throws Exception {
        // A null target makes setField look the field up on RustTelemetryBridge and write it as a
        // static field.
        setField(null, "loadAttempted", false);
    }

    /**
     * Writes a private boolean by reflection; getDeclaredField searches only the one class named,
     * so a field inherited from a superclass would not be found.
     */
    private static void setField(Object target, String name, boolean value) throws Exception {
        Field field = (target == null ? RustTelemetryBridge.class : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(target, value);
    }

    @Test
    public void bridgeRulesAndNativeFailureTurnsItOff() throws Exception {
        // configure and track with null properties are expected to succeed, trackFact is expected
        // to refuse this input, and only the init event shows up in the snapshot.
        assertTrue(RustTelemetryBridge.configure("{}"));
        assertTrue(RustTelemetryBridge.track("prod", "init", null, 0));
        assertFalse(RustTelemetryBridge.trackFact("prod", 0, "{}", 10));
        JSONArray queued = new JSONArray(RustTelemetryBridge.snapshot(null));
        assertEquals(1, queued.length());
        assertEquals("init", queued.getJSONObject(0).getString("name"));

        // A payload that is not valid JSON fails, and the asserts after it show that the bridge is
        // now off: a later valid track also returns false, and snapshot answers an empty array.
        assertFalse(RustTelemetryBridge.track("prod", "bad", "{not json", 10));
        assertFalse(RustTelemetryBridge.isAvailable());
        assertFalse(RustTelemetryBridge.track("prod", "later", "{}", 10));
        assertEquals("[]", RustTelemetryBridge.snapshot(null));
    }
}
