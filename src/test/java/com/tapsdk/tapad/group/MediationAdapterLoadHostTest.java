package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationAdapterLoadHostTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private DirichletAdNative adNative;

    @Before
    public void setUp() throws InterruptedException {
        AppContextHolder.appContext = null;
        TTAdSdk.config = null;
        BDAdConfig.current = null;
        List<String> init = new ArrayList<>();
        DirichletSdk.init(RuntimeEnvironment.getApplication(), DirichletSdkTest.config(2000), new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                init.add("ok");
            }

            @Override
            public void onInitFail(int code, String msg) {
                init.add("fail");
            }
        });
        DirichletSdkTest.await(() -> !init.isEmpty());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adNative = DirichletAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        TTAdSdk.unfilled.clear();
        RewardVideoAd.unfilled.clear();
        DirichletRuntime.getInstance().destroy();
    }

    private DirichletRewardVideoAd loadReward(long spaceId) throws InterruptedException {
        List<DirichletRewardVideoAd> loaded = new ArrayList<>();
        adNative.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).withRewardName("coin")
                .withRewardAmount(5).build(), new DirichletAdNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                loaded.add(ad);
            }

            @Override
            public void onError(int code, String message) {
                events.add("error " + code);
            }
        });
        DirichletSdkTest.await(() -> !loaded.isEmpty() || !events.isEmpty());
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    /** The first load finds only the direct network, which has no reward loader, and starts the others. */
    private void startThirdPartyNetworks() throws InterruptedException {
        assertEquals(null, loadReward(10));
        assertEquals(List.of("error " + MediationAdapterLoadHost.NO_FILL), events);
        events.clear();
        DirichletSdkTest.await(() -> TTAdSdk.config != null && BDAdConfig.current != null);
        Thread.sleep(100);
    }

    private final DirichletRewardVideoAd.RewardAdInteractionListener rewardListener =
            new DirichletRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    events.add("show");
                }

                @Override
                public void onAdClick() {
                    events.add("click");
                }

                @Override
                public void onAdClose() {
                    events.add("close");
                }

                @Override
                public void onRewardVerify(boolean verified, int amount, String name, int code, String msg) {
                    events.add("reward " + verified + " " + amount + " " + name);
                }
            };

    @Test
    public void hostedRewardLoadsFromAThirdPartyNetworkAndReportsInOrder() throws InterruptedException {
        startThirdPartyNetworks();
        DirichletRewardVideoAd ad = loadReward(12);
        assertNotNull(ad);
        String network = ad.getDirichletExtraInfo().toString();
        assertTrue(ad.isValid());
        ad.setRewardAdInteractionListener(rewardListener);
        ad.showRewardVideoAd(activity);
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "click", "reward true 5 coin", "close"), events);
        assertTrue(network, !ad.isValid());
    }

    @Test
    public void selfRenderedRewardIsPresentedOverTheActivity() throws InterruptedException {
        startThirdPartyNetworks();
        RewardVideoAd.unfilled.add("bd13");
        DirichletRewardVideoAd ad = loadReward(13);
        assertNotNull(ad);
        ad.setRewardAdInteractionListener(rewardListener);
        ad.showRewardVideoAd(activity);
        DirichletSdkTest.await(() -> events.contains("show") && events.stream().anyMatch(e -> e.startsWith("reward")));
        assertEquals("show", events.get(0));
        assertTrue(events.toString(), events.contains("reward true 5 coin"));
    }

    @Test
    public void loadFailuresKeepTheirCodes() throws InterruptedException {
        adNative.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(0).build(),
                new DirichletAdNative.RewardVideoAdListener() {
                    @Override
                    public void onRewardVideoAdLoad(DirichletRewardVideoAd ad) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                });
        DirichletSdkTest.await(() -> !events.isEmpty());
        assertEquals(List.of("error -9661"), events);
        events.clear();
        startThirdPartyNetworks();
        TTAdSdk.unfilled.add("csj14");
        RewardVideoAd.unfilled.add("bd14");
        assertEquals(null, loadReward(14));
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error"));
    }

    private DirichletInterstitialAd loadInterstitial(long spaceId) throws InterruptedException {
        List<DirichletInterstitialAd> loaded = new ArrayList<>();
        adNative.loadInterstitialAd(new DirichletAdRequest.Builder().withSpaceId(spaceId).build(),
                new DirichletAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                        loaded.add(ad);
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                });
        DirichletSdkTest.await(() -> !loaded.isEmpty() || !events.isEmpty());
        DirichletInterstitialAd ad = loaded.get(0);
        ad.setInteractionListener(new DirichletInterstitialAd.InterstitialAdInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onAdClose() {
                events.add("close");
            }
        });
        return ad;
    }

    @Test
    public void hostedInterstitialShowsThroughCsj() throws InterruptedException {
        startThirdPartyNetworks();
        DirichletInterstitialAd ad = loadInterstitial(20);
        assertTrue(ad.getDirichletExtraInfo().containsKey("track_id"));
        ad.show(activity);
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "click", "close"), events);
    }

    @Test
    public void selfRenderedInterstitialFallsBackToTheFixedShellWithoutTheCore() throws InterruptedException {
        startThirdPartyNetworks();
        DirichletInterstitialAd ad = loadInterstitial(21);
        ad.show(activity);
        DirichletSdkTest.await(() -> events.contains("show"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "close"), events);
        assertTrue(!ad.isValid());
    }
}
