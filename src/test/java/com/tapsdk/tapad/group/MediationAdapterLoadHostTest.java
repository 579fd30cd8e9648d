/*
 * Drives the ad native facade end to end under Robolectric, loading each ad format by space id and
 * checking the listener events and the calls recorded on the shadow runtime bridge. Which network
 * fills a space is set through static unfilled sets on fake network SDK classes, keyed by a
 * network prefix plus the space id. setUp fills these sets for GDT and tearDown clears them all,
 * so each test starts from the same defaults. Every test runs startThirdPartyNetworks before it
 * loads. All listeners write into one shared events list, and the assertions check its exact
 * order.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletDownloadConfirmFrameLayout;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletInterstitialAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.DirichletAdView;
import com.tapsdk.tapad.internal.runtime.ShadowMediationRuntimeCoreBridge;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.NativeCore;
import com.tapsdk.tapad.internal.runtime.plugin.stub.PortraitActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationAdapterLoadHostTest {
    /**
     * Listeners write short strings such as "show" or "error <code>" here; assertions compare the
     * whole list, so a duplicate or out-of-order callback fails the test.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private DirichletAdNative adNative;

    @Before
    public void setUp() throws InterruptedException {
        // The SDK has to be initialized before the manager builds the ad native object used by
        // every test.
        DirichletSdkTest.initAndWait(2000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adNative = DirichletAdManager.get().createAdNative(activity);
        // GDT has no inventory unless a test gives it some, so the other tests know their winner.
        for (int space = 0; space < 100; space++) {
            // Space ids used here range from -5 to 48, so marking gdt0 to gdt99 covers every one
            // of them; for example, space 48 becomes "gdt48".
            com.qq.e.ads.LiteAbstractAD.unfilled.add("gdt" + space);
        }
    }

    @After
    public void tearDown() {
        // Lets delayed work (Ionia windows closing after an ad) finish before the next test.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // These fill sets are static and outlive a single test, so they are cleared here to keep
        // one test's fill choices out of the next.
        TTAdSdk.unfilled.clear();
        TTAdSdk.withoutMediaView.clear();
        RewardVideoAd.unfilled.clear();
        com.tapsdk.tapad.TapAdNative.unfilled.clear();
        com.qq.e.ads.LiteAbstractAD.unfilled.clear();
        // Resets the runtime singleton so the next setUp initializes from scratch.
        DirichletRuntime.getInstance().destroy();
    }

    /**
     * Waits until either an ad or an error arrives and returns null on error, which leaves "error
     * <code>" in events; the reward name "coin" and amount 5 come back in reward events.
     */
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
        // Counts terminal resolutions before the load, so the wait below reacts only to a new one
        // and not to one left from earlier.
        long terminals = terminals();
        assertEquals(null, loadReward(10));
        assertEquals(List.of("error " + MediationAdapterLoadHost.NO_FILL), events);
        events.clear();
        // Blocks until the bridge records one more resolve_adapter_registry_terminal call than
        // before; the later loads in each test rely on this.
        DirichletSdkTest.await(() -> terminals() > terminals);
    }

    /**
     * The bridge's calls list is static and collects call names; this counts how many times the
     * registry terminal call was seen.
     */
    private static long terminals() {
        return ShadowMediationRuntimeCoreBridge.calls.stream().filter("resolve_adapter_registry_terminal"::equals).count();
    }

    /**
     * One listener shared by the reward tests; the reward event joins verified, amount and name,
     * so a verified reward for the request built in loadReward reads "reward true 5 coin".
     */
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
        // The extra info is kept as the message of the last assertion, so a failure there names
        // what filled the ad.
        String network = ad.getDirichletExtraInfo().toString();
        assertTrue(ad.isValid());
        ad.setRewardAdInteractionListener(rewardListener);
        ad.showRewardVideoAd(activity);
        DirichletSdkTest.await(() -> events.contains("close"));
        // The order of the hosted ad's callbacks is part of the contract: show, click, reward,
        // then close.
        assertEquals(List.of("show", "click", "reward true 5 coin", "close"), events);
        // After close the ad reports itself invalid and cannot be shown again.
        assertTrue(network, !ad.isValid());
    }

    /** Shows a self-rendered reward and opens the core's ad screen it starts; returns the core's surface. */
    private ViewGroup showOnTheCoreScreen(DirichletRewardVideoAd ad) throws InterruptedException {
        // With the core bundle installed, showing a self-rendered ad starts an activity, which the
        // wait below looks for; without it, the interstitial at space 21 uses the fixed shell
        // instead.
        NativeCore.installCoreBundle(activity);
        ad.setRewardAdInteractionListener(rewardListener);
        ad.showRewardVideoAd(activity);
        DirichletSdkTest.await(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        // Robolectric only records the started intent; building PortraitActivity from that intent
        // is what actually runs the core's screen.
        PortraitActivity screen = Robolectric.buildActivity(PortraitActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // Lets the main looper run the work the screen posted while it was being set up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        DirichletSdkTest.await(() -> events.contains("show") && events.stream().anyMatch(e -> e.startsWith("reward")));
        // The surface is found through a fixed path: content view, then its first child, then that
        // child's first child. Callers expect the close control at index 1 of the surface.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void selfRenderedRewardIsSettledAndClosedByTheCore() throws InterruptedException {
        startThirdPartyNetworks();
        // Baidu is marked unfilled for space 13, so another network fills this self-rendered
        // reward.
        RewardVideoAd.unfilled.add("bd13");
        DirichletRewardVideoAd ad = loadReward(13);
        ViewGroup surface = showOnTheCoreScreen(ad);
        // Show and reward are both reported before any click, so the core settles the reward
        // before the user closes.
        assertEquals(List.of("show", "reward true 5 coin"), events);
        android.view.View close = surface.getChildAt(1);
        // The debug tag confirms that child 1 is really the close control before it is clicked.
        assertEquals("reward.action.close", close.getTag(com.tapsdk.tapad.R.id.tapad_dirichlet_debug_key_tag));
        close.performClick();
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "reward true 5 coin", "close"), events);
        assertTrue(!ad.isValid());
    }

    @Test
    public void gdtRewardIsSelfRenderedOnTheCoreScreen() throws InterruptedException {
        startThirdPartyNetworks();
        // CSJ and Baidu are marked unfilled for space 48, and GDT's default unfilled entry is
        // removed, so among these three only GDT can fill.
        TTAdSdk.unfilled.add("csj48");
        RewardVideoAd.unfilled.add("bd48");
        com.qq.e.ads.LiteAbstractAD.unfilled.remove("gdt48");
        showOnTheCoreScreen(loadReward(48));
        assertEquals(List.of("show", "reward true 5 coin"), events);
    }

    @Test
    public void loadFailuresKeepTheirCodes() throws InterruptedException {
        // Space 0 fails with -9661 even before the third-party networks are started.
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
        // With CSJ and Baidu unfilled for space 14 there is no ad; exactly one error must arrive,
        // but its code is not fixed.
        assertEquals(null, loadReward(14));
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("error"));
        events.clear();
        TTAdSdk.unfilled.add("csj23");
        // The interstitial is loaded directly here because loadInterstitial needs a fill and would
        // fail on get(0) after an error.
        adNative.loadInterstitialAd(new DirichletAdRequest.Builder().withSpaceId(23).build(),
                new DirichletAdNative.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoad(DirichletInterstitialAd ad) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                });
        DirichletSdkTest.await(() -> !events.isEmpty());
        assertEquals(List.of("error 10003"), events);
    }

    /**
     * Callers must pass a space that fills: after an error, loaded is empty and get(0) throws. The
     * interaction listener is attached before the ad is returned, so every later show, click and
     * close is recorded.
     */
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
        // A win and then a loss are reported on the same ad; each must leave a candidate fact on
        // the bridge, checked below by fact id.
        ad.win(500);
        ad.loss(400, "low price", "other");
        assertTrue(ShadowMediationRuntimeCoreBridge.candidateFacts.stream().anyMatch(f -> f.optInt("fact_id") == 33));
        assertTrue(ShadowMediationRuntimeCoreBridge.candidateFacts.stream().anyMatch(f -> f.optInt("fact_id") == 32));
        ad.show(activity);
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "click", "close"), events);
        // Destroying the ad is what makes it invalid here; close alone is not asserted for this
        // path.
        ad.destroy();
        assertTrue(!ad.isValid());
    }

    @Test
    public void selfRenderedInterstitialFallsBackToTheFixedShellWithoutTheCore() throws InterruptedException {
        startThirdPartyNetworks();
        // Space 21 is self-rendered, and with no core bundle installed the show goes to the fixed
        // shell.
        DirichletInterstitialAd ad = loadInterstitial(21);
        ad.show(activity);
        DirichletSdkTest.await(() -> events.contains("show"));
        // Nothing clicks close; advancing the looper clock 60 seconds lets the fixed shell close
        // on its own.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "close"), events);
        assertTrue(!ad.isValid());
    }

    @Test
    public void selfRenderedInterstitialShowsOnTheCoreScreenAndClosesFromIt() throws InterruptedException {
        startThirdPartyNetworks();
        // Same space as the test above, but with the core bundle installed, so show starts the
        // core's screen instead of the shell.
        NativeCore.installCoreBundle(activity);
        DirichletInterstitialAd ad = loadInterstitial(21);
        ad.show(activity);
        DirichletSdkTest.await(() -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        PortraitActivity screen = Robolectric.buildActivity(PortraitActivity.class,
                org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        DirichletSdkTest.await(() -> events.contains("show"));
        ViewGroup surface = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("interstitial.action.close", surface.getChildAt(1).getTag(com.tapsdk.tapad.R.id.tapad_dirichlet_debug_key_tag));
        // Clicking the tagged close control must report close and finish the core's screen
        // activity.
        surface.getChildAt(1).performClick();
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "close"), events);
        assertTrue(screen.isFinishing());
    }

    /**
     * The loader receives loaded::add as its success sink; the method waits for an item or an
     * error. It returns an empty list on error, so callers that call get(0) need a fill.
     */
    private <T> List<T> collect(java.util.function.Consumer<java.util.function.Consumer<T>> load) throws InterruptedException {
        List<T> loaded = new ArrayList<>();
        load.accept(loaded::add);
        DirichletSdkTest.await(() -> !loaded.isEmpty() || !events.isEmpty());
        return loaded;
    }

    private abstract static class Errors implements DirichletAdNative.CommonListener {
        final List<String> sink;

        Errors(List<String> sink) {
            this.sink = sink;
        }

        @Override
        public void onError(int code, String message) {
            sink.add("error " + code);
        }
    }

    @Test
    public void nativeFeedBindsReportsShowAndClickAndConfirmsDownload() throws InterruptedException {
        startThirdPartyNetworks();
        // Tap and Baidu are marked unfilled for space 30; the title check below confirms that CSJ
        // filled it.
        com.tapsdk.tapad.TapAdNative.unfilled.add("tap30");
        RewardVideoAd.unfilled.add("bd30");
        List<List<DirichletNativeFeedAd>> loaded = collect(ok -> adNative.loadNativeFeedAd(
                new DirichletAdRequest.Builder().withSpaceId(30).build(), new DirichletAdNative.NativeFeedAdListener() {
                    @Override
                    public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
                        ok.accept(ads);
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                }));
        DirichletNativeFeedAd ad = loaded.get(0).get(0);
        assertTrue(ad.getTitle().startsWith("CSJ ad csj30"));
        DirichletAdNativeContainer container = new DirichletAdNativeContainer(activity);
        android.widget.Button button = new android.widget.Button(activity);
        container.addView(button);
        // The container is attached as content before registration; show is awaited rather than
        // triggered, while click comes from the registered button.
        activity.setContentView(container);
        ad.registerViewForInteraction(activity, container, List.of(button), List.of(),
                new DirichletNativeFeedAd.NativeFeedAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        events.add("show");
                    }

                    @Override
                    public void onAdClick(android.view.View view) {
                        events.add("click");
                    }
                });
        DirichletSdkTest.await(() -> events.contains("show"));
        button.performClick();
        DirichletSdkTest.await(() -> events.contains("click"));
        assertEquals(List.of("show", "click"), events);
        DirichletDownloadConfirmFrameLayout confirm = new DirichletDownloadConfirmFrameLayout(activity);
        confirm.setAdData(ad);
        // Confirming a download through the confirm layout must record a candidate fact with id
        // 30.
        confirm.confirmDownload();
        assertTrue(ShadowMediationRuntimeCoreBridge.candidateFacts.stream().anyMatch(f -> f.optInt("fact_id") == 30));
    }

    @Test
    public void expressFeedRendersIntoADirichletAdViewAndBannerAttachesToTheActivity() throws InterruptedException {
        startThirdPartyNetworks();
        List<List<DirichletExpressFeedAd>> loaded = collect(ok -> adNative.loadExpressFeedAd(
                new DirichletAdRequest.Builder().withSpaceId(32).build(), new DirichletAdNative.NativeExpressAdListener() {
                    @Override
                    public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads) {
                        ok.accept(ads);
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                }));
        DirichletExpressFeedAd ad = loaded.get(0).get(0);
        List<android.view.View> rendered = new ArrayList<>();
        ad.setExpressRenderListener(new DirichletExpressFeedAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(android.view.View view) {
                rendered.add(view);
            }

            @Override
            public void onRenderFail(android.view.View view, DirichletExpressFeedAd a, int code, String msg) {
                events.add("render fail " + code);
            }

            @Override
            public void onAdClicked(android.view.View view) {
                events.add("click");
            }

            @Override
            public void onAdShow(android.view.View view) {
                events.add("show");
            }

            @Override
            public void onAdClosed(android.view.View view) {
                events.add("close");
            }
        });
        // Renders at 600 by 300; success hands back the view, which must be a DirichletAdView.
        ad.render(new FeedOption.Builder().expressWidth(600).expressHeight(300).build());
        DirichletSdkTest.await(() -> !rendered.isEmpty());
        assertTrue(rendered.get(0) instanceof DirichletAdView);
        // Show is awaited only after the rendered view is attached, and it must be the only event,
        // with no click.
        activity.setContentView(rendered.get(0));
        DirichletSdkTest.await(() -> events.contains("show"));
        assertEquals(List.of("show"), events);

        // Clears the feed events so the banner assertions see only banner callbacks.
        events.clear();
        List<DirichletBannerAd> banners = collect(ok -> adNative.loadBannerAd(
                new DirichletAdRequest.Builder().withSpaceId(34).build(), new DirichletAdNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(DirichletBannerAd banner) {
                        ok.accept(banner);
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                }));
        DirichletBannerAd banner = banners.get(0);
        banner.setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("banner show");
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdClose() {
            }
        });
        // Shows the banner at 320 by 50; a non-null parent afterwards shows it was attached into
        // the activity's views.
        banner.show(activity, 320, 50);
        DirichletSdkTest.await(() -> events.contains("banner show"));
        assertNotNull(banner.getBannerView().getParent());
    }

    /**
     * Like loadInterstitial, this needs a fill, since get(0) throws on an empty result; the
     * listener records show, click, skip and time over.
     */
    private DirichletSplashAd loadSplash(long spaceId) throws InterruptedException {
        List<DirichletSplashAd> loaded = collect(ok -> adNative.loadSplashAd(
                new DirichletAdRequest.Builder().withSpaceId(spaceId).build(), new DirichletAdNative.SplashAdListener() {
                    @Override
                    public void onSplashAdLoad(DirichletSplashAd ad) {
                        ok.accept(ad);
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("error " + code);
                    }
                }));
        DirichletSplashAd ad = loaded.get(0);
        ad.setSplashInteractionListener(new DirichletSplashAd.SplashInteractionListener() {
            @Override
            public void onAdShow() {
                events.add("show");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onAdSkip() {
                events.add("skip");
            }

            @Override
            public void onAdTimeOver() {
                events.add("time over");
            }
        });
        return ad;
    }

    @Test
    public void splashShowsInItsContainerAndTimesOver() throws InterruptedException {
        startThirdPartyNetworks();
        // Baidu and GDT are marked unfilled for space 36 before the splash loads.
        RewardVideoAd.unfilled.add("bd36");
        com.qq.e.ads.LiteAbstractAD.unfilled.add("gdt36");
        DirichletSplashAd ad = loadSplash(36);
        android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        activity.setContentView(container);
        ad.show(container);
        DirichletSdkTest.await(() -> events.contains("show"));
        // Moves the clock six seconds ahead, so the splash runs out of time with no skip or click.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        DirichletSdkTest.await(() -> events.contains("time over"));
        assertEquals(List.of("show", "time over"), events);
        // Here the splash view stays in the container after time over, unlike the hosted Baidu
        // splash, which leaves it empty.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void splashWhoseProviderCannotBeBoundShowsTheFixedSplash() throws InterruptedException {
        startThirdPartyNetworks();
        RewardVideoAd.unfilled.add("bd44");
        com.qq.e.ads.LiteAbstractAD.unfilled.add("gdt44");
        // CSJ is listed in withoutMediaView for space 44, and the test still expects the same show
        // and time-over sequence from the fixed splash.
        TTAdSdk.withoutMediaView.add("csj44");
        DirichletSplashAd ad = loadSplash(44);
        android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        activity.setContentView(container);
        ad.show(container);
        DirichletSdkTest.await(() -> events.contains("show"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        DirichletSdkTest.await(() -> events.contains("time over"));
        assertEquals(List.of("show", "time over"), events);
    }

    @Test
    public void hostedSplashFromBaiduShowsAndEndsWithItsTime() throws InterruptedException {
        startThirdPartyNetworks();
        // CSJ and GDT are marked unfilled for space 38, leaving Baidu to fill the hosted splash.
        TTAdSdk.unfilled.add("csj38");
        com.qq.e.ads.LiteAbstractAD.unfilled.add("gdt38");
        DirichletSplashAd ad = loadSplash(38);
        android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        activity.setContentView(container);
        ad.show(container);
        DirichletSdkTest.await(() -> events.contains("show"));
        // Clicks the splash's first child in the container; a click must not stop the later time
        // over.
        container.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        DirichletSdkTest.await(() -> events.contains("time over"));
        assertEquals(List.of("show", "click", "time over"), events);
        // After time over the hosted splash removes its view, leaving the container empty.
        assertEquals(0, container.getChildCount());
    }

    /**
     * One listener serves all four auto entries; reward is recorded only as "reward <verified>",
     * without amount or name.
     */
    private final class AutoEvents implements DirichletAdNative.RewardVideoAutoAdListener,
            DirichletAdNative.InterstitialAutoAdListener, DirichletAdNative.SplashAutoAdListener,
            DirichletAdNative.BannerAutoAdListener {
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
            events.add("reward " + verified);
        }

        @Override
        public void onError(int code, String message) {
            events.add("error " + code);
        }
    }

    /**
     * Counts prepare_load calls on the bridge, the measure used to tell whether a show triggered a
     * fresh load.
     */
    private long loads() {
        return ShadowMediationRuntimeCoreBridge.calls.stream().filter("prepare_load"::equals).count();
    }

    @Test
    public void preloadedRewardIsShownByTheAutoEntryWithoutLoadingAgain() throws InterruptedException {
        startThirdPartyNetworks();
        DirichletAdRequest request = new DirichletAdRequest.Builder().withSpaceId(40).build();
        long before = loads();
        // Preloads space 40; the wait below only proves that at least one prepare_load happened.
        adNative.preLoad(request, 3);
        DirichletSdkTest.await(() -> loads() > before);
        // Gives any remaining preload work time to finish, so afterPreload counts every load the
        // preload caused.
        Thread.sleep(100);
        DirichletSdkTest.await(() -> false);
        long afterPreload = loads();
        adNative.showRewardVideoAutoAd(request, activity, new AutoEvents());
        DirichletSdkTest.await(() -> events.contains("close"));
        // An unchanged count shows that the auto entry showed a preloaded ad instead of loading
        // again.
        assertEquals(afterPreload, loads());
        assertEquals(List.of("show", "click", "reward true", "close"), events);
    }

    @Test
    public void autoInterstitialLoadsThenShowsAndAutoSplashReportsLoadErrors() throws InterruptedException {
        startThirdPartyNetworks();
        // The auto interstitial loads and shows in one call, reporting through the same event
        // list.
        adNative.showInterstitialAutoAd(new DirichletAdRequest.Builder().withSpaceId(42).build(), activity,
                new AutoEvents());
        DirichletSdkTest.await(() -> events.contains("close"));
        assertEquals(List.of("show", "click", "close"), events);
        events.clear();
        android.widget.FrameLayout container = new android.widget.FrameLayout(activity);
        // Space 0 and space -5 both fail to load; the wait is for two events, and both must be
        // error -9661.
        adNative.showSplashAutoAd(new DirichletAdRequest.Builder().withSpaceId(0).build(), container, new AutoEvents());
        adNative.showBannerAutoAd(new DirichletAdRequest.Builder().withSpaceId(-5).build(), container, new AutoEvents());
        DirichletSdkTest.await(() -> events.size() == 2);
        assertEquals(List.of("error -9661", "error -9661"), events);
    }
}
