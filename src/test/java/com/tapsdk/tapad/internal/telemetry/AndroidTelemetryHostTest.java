/*
 * Checks that telemetry from a real reward-ad flow reaches a local endpoint. Both the adn_show
 * event and a core fact tied to the shown ad's track id must arrive, each carrying the current
 * network type. The endpoint refuses its first batch, and the test then requires every event of
 * that batch to be delivered again. The app under test is ExampleApplication, and the test waits
 * for its ad init through ExampleHost reports before loading.
 */
package com.tapsdk.tapad.internal.telemetry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.taptap.stubs.host.ExampleApplication;
import com.taptap.stubs.host.ExampleHost;
import com.taptap.stubs.server.LocalServer;
import com.taptap.stubs.server.TelemetryEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class AndroidTelemetryHostTest {

    /** The first event at the endpoint whose text holds all the parts, or null. */
    private static JSONObject delivered(String... parts) {
        // Searches batches in arrival order and events in batch order. An event matches when its
        // JSON text contains every part as a substring.
        for (JSONObject batch : TelemetryEndpoints.batches) {
            JSONArray events = batch.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                String text = events.optJSONObject(i).toString();
                if (Arrays.stream(parts).allMatch(text::contains)) return events.optJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void adFactsAndCoreEventsReachTheEndpointAndARefusedBatchComesAgain() throws Exception {
        TelemetryEndpoints.install(LocalServer.start());
        // The next single batch is refused, which forces at least one resend.
        TelemetryEndpoints.refuseNext.set(1);
        List<String> reports = ExampleHost.reports;
        // Only reports after the latest "application created" count, so an ad init logged earlier
        // in the same process is not taken for this one.
        RuntimeTestSupport.await(() -> reports.subList(reports.lastIndexOf("application created"), reports.size())
                .stream().anyMatch(r -> r.startsWith("ad init")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DirichletAdNative ads = DirichletAdManager.get().createAdNative(activity);
        List<String> shown = new CopyOnWriteArrayList<>();
        // The first load starts the third-party networks; the second one loads and shows a reward ad.
        for (int attempt = 0; attempt < 2 && shown.isEmpty(); attempt++) {
            // Each attempt gets a fresh list, so the wait below ends on that attempt's own answer,
            // whether error or load.
            List<String> answered = new CopyOnWriteArrayList<>();
            ads.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(12).withRewardName("coin")
                    .withRewardAmount(5).build(), new DirichletAdNative.RewardVideoAdListener() {
                public void onError(int code, String message) {
                    answered.add("error");
                }

                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    answered.add("loaded");
                    // The track id from the ad's extra info is what links the telemetry events to
                    // this ad.
                    shown.add(ad.getDirichletExtraInfo().get("track_id").toString());
                    ad.showRewardVideoAd(activity);
                }
            });
            RuntimeTestSupport.await(() -> !answered.isEmpty());
        }
        // Throws an index error if neither attempt loaded an ad.
        String track = shown.get(0);
        // Reads the current network type once and compares both delivered events against it.
        int networkType = AndroidTelemetryNetworkType.getInstance().current();
        String[] showEvent = {"\"name\":\"adn_show\"", "\"track_id\":\"" + track + "\""};
        RuntimeTestSupport.await(() -> delivered(showEvent) != null);
        assertEquals(networkType, delivered(showEvent).getJSONObject("props").getInt("network_type"));
        // The fact is found by its event_hash field together with the ad's track id, and it must
        // carry a positive fact_id.
        JSONObject fact = delivered("\"event_hash\"", "\"ad_track_id\":\"" + track + "\"");
        assertTrue(fact.getInt("fact_id") > 0);
        assertEquals(networkType, fact.getJSONObject("props").getInt("network_type"));

        // Each event of the refused batch must later be found, by its full JSON text, at the
        // endpoint.
        JSONArray refused = TelemetryEndpoints.refused.get(0).getJSONArray("events");
        for (int i = 0; i < refused.length(); i++) {
            assertNotNull(delivered(refused.getJSONObject(i).toString()));
        }
    }
}
