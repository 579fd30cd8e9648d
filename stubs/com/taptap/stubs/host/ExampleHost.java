// Example host (stand-in for the app that embeds the SDKs): the README's start command runs this class.
// It starts the local server stand-in, then the Application and Activity under Robolectric, and prints
// what the SDKs report.
package com.taptap.stubs.host;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.tapsdk.tapad.group.DirichletAdManager;
import com.tapsdk.tapad.group.DirichletAdNative;
import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.taptap.stubs.server.ComplianceEndpoints;
import com.taptap.stubs.server.CoreEndpoints;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse;
import com.taptap.stubs.server.LeaderboardEndpoints;
import com.taptap.stubs.server.IdentEndpoints;
import com.taptap.stubs.server.LocalServer;
import com.taptap.stubs.server.ProfileEndpoints;
import com.taptap.stubs.server.LoginEndpoints;
import com.taptap.stubs.server.TelemetryEndpoints;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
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

    /** Runs before Robolectric creates the Application, whose onCreate starts the ad SDK. */
    @BeforeClass
    public static void startServer() {
        LocalServer server = LocalServer.start();
        CoreEndpoints.install(server);
        LoginEndpoints.install(server);
        IdentEndpoints.install(server);
        TelemetryEndpoints.install(server);
        report("local server at " + server.baseUrl());
    }

    @Test
    public void start() throws InterruptedException {
        LocalServer server = LocalServer.start();
        ComplianceEndpoints.install(server);
        ComplianceEndpoints.addUser("example-player", LocalDate.now().minusYears(20), 0);
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TapTapCompliance.registerComplianceCallback((code, extra) -> report("compliance result " + code + " " + extra));
        TapTapCompliance.startup(activity, "example-player");
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && reports.stream().noneMatch(r -> r.startsWith("compliance")); ShadowLooper.idleMainLooper()) {
            Thread.yield();
        }
        ProfileEndpoints.install(server);
        LeaderboardEndpoints.install(server);
        LeaderboardEndpoints.define("example-board", "总榜", "默认");
        TapTapLeaderboard.loadLeaderboardScores("example-board", LeaderboardCollection.PUBLIC, null, null,
                new ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>() {
                    public void onSuccess(LeaderboardScoresResponse data) {
                        report("leaderboard " + data.getLeaderboard().getName() + ": " + data.getScores().size() + " scores");
                    }

                    public void onFailure(int code, String message) {
                        report("leaderboard failed: " + code + " " + message);
                    }
                });
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && reports.stream().noneMatch(r -> r.startsWith("leaderboard")); ShadowLooper.idleMainLooper()) {
            Thread.yield();
        }
        for (int i = 0; i < 300 && reports.stream().noneMatch(r -> r.startsWith("ad init")); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The first ad load starts the third-party networks; the second loads and shows a reward ad.
        DirichletAdNative ads = DirichletAdManager.get().createAdNative(activity);
        for (int attempt = 1; attempt <= 2; attempt++) {
            ads.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(12).withRewardName("coin")
                    .withRewardAmount(5).build(), new DirichletAdNative.RewardVideoAdListener() {
                public void onError(int code, String message) {
                    report("ad load: error " + code + " " + message);
                }

                public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    report("ad load: reward ad " + ad.getDirichletExtraInfo());
                    ad.setRewardAdInteractionListener(new DirichletRewardVideoAd.RewardAdInteractionListener() {
                        public void onAdShow() {
                            report("ad: show");
                        }

                        public void onAdClick() {
                            report("ad: click");
                        }

                        public void onAdClose() {
                            report("ad: close");
                        }

                        public void onRewardVerify(boolean ok, int amount, String name, int code, String msg) {
                            report("ad: reward " + ok + " " + amount + " " + name);
                        }
                    });
                    ad.showRewardVideoAd(activity);
                }
            });
            for (int i = 0; i < 300 && reports.stream().noneMatch(r -> r.startsWith("ad: close")); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
        }
        for (int i = 0; i < 300 && TelemetryEndpoints.batches.isEmpty(); i++) {
            Thread.sleep(10);
        }
        report("ad telemetry: " + TelemetryEndpoints.batches.size() + " batches at the server");
    }
}
