/*
 * Robolectric tests that load native feed, express feed, banner and splash ads through a
 * DirichletAdNative made for a live activity, then click their views and check the callbacks and
 * the fact ids the shadow runtime bridge records. Each test starts from a fresh init and an empty
 * fact log. The static unfilled sets of the fake network SDKs take keys that pair a network prefix
 * with a space id, which lets a test make chosen networks answer with no ad. Each load reports
 * either the ad or the int error code into one AtomicReference, and the test polls the main looper
 * until that reference is set.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.qq.e.ads.LiteAbstractAD;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.group.ads.DirichletBannerAd;
import com.tapsdk.tapad.group.ads.DirichletDownloadConfirmFrameLayout;
import com.tapsdk.tapad.group.ads.DirichletSplashAd;
import com.tapsdk.tapad.internal.runtime.NativeCore;
import com.tapsdk.tapad.group.ads.DirichletExpressFeedAd;
import com.tapsdk.tapad.group.ads.DirichletNativeFeedAd;
import com.tapsdk.tapad.group.ads.feed.FeedOption;
import com.tapsdk.tapad.group.views.DirichletAdNativeContainer;
import com.tapsdk.tapad.group.views.DirichletAdView;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShadowMediationRuntimeCoreBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Native feed, express feed, banner and splash ads, loaded from the host's createAdNative(activity). */
@RunWith(RobolectricTestRunner.class)
public class AdFeedTest {
    Activity activity;
    org.robolectric.android.controller.ActivityController<Activity> controller;
    DirichletAdNative adNative;
    /**
     * Callback names in arrival order. Tests compare the whole list, so it must start empty; JUnit
     * makes a new instance for each test.
     */
    final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws InterruptedException {
        // Cleared before init so the fact ids a test checks come only from this test's init and
        // loads.
        ShadowMediationRuntimeCoreBridge.candidateFacts.clear();
        NativeCore.installCoreBundle(RuntimeEnvironment.getApplication());
        // Init for media id 2001 must answer "ok" and nothing else, or set-up fails before any
        // load.
        assertEquals(List.of("ok"), DirichletSdkTest.initAndWait(2001));
        // setup() takes the activity through create, start and resume so that views attached to it
        // get laid out. The controller is kept for the window-focus change in splashContainer.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        adNative = DirichletAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        // The unfilled marks are static, so they are cleared here; left set, they would make the
        // next test's loads come back empty. Destroying the runtime ends whatever core this test
        // started.
        TTAdSdk.unfilled.clear();
        RewardVideoAd.unfilled.clear();
        LiteAbstractAD.unfilled.clear();
        TapAdNative.unfilled.clear();
        DirichletRuntime.getInstance().destroy();
    }

    /**
     * Starts a load, handing the callbacks a shared reference, then waits until either callback
     * has set it. The result is an ad or a list on success, the Integer code on error, or null if
     * nothing came before await gave up.
     */
    Object load(java.util.function.BiConsumer<DirichletAdRequest, AtomicReference<Object>> start, DirichletAdRequest request)
            throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        start.accept(request, result);
        DirichletSdkTest.await(() -> result.get() != null);
        return result.get();
    }

    Object loadSplash(long spaceId) throws InterruptedException {
        // Splash loads pass a 0×0 accepted size. onError boxes the code, so callers can compare it
        // with an int or test it with instanceof.
        return load((request, result) -> adNative.loadSplashAd(request, new DirichletAdNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(DirichletSplashAd ad) {
                result.set(ad);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code);
            }
        }), request(spaceId, 0, 0));
    }

    /** The third-party networks start on the first load; a splash can be had only from them. */
    DirichletSplashAd loadSplashFromThirdParties(long spaceId) throws InterruptedException {
        // This first load answers an error code rather than an ad, because only the direct network
        // is up at this point.
        assertEquals("the direct network has no splash", 10001, loadSplash(spaceId));
        // Each fake SDK keeps its start in a static field. All three being set means every
        // third-party network has been started.
        DirichletSdkTest.await(() -> TTAdSdk.config != null && GDTAdSdk.appId != null && BDAdConfig.current != null);
        Object loaded = loadSplash(spaceId);
        // Retries up to 20 more times, 20 ms apart, because the started networks may not fill the
        // second load. If none fills it, the cast below throws on an Integer code, or returns null
        // if the last load timed out.
        for (int i = 0; i < 20 && !(loaded instanceof DirichletSplashAd); i++) {
            Thread.sleep(20);
            loaded = loadSplash(spaceId);
        }
        return (DirichletSplashAd) loaded;
    }

    /** The activity's content, for the splash, whose callbacks go to heard. */
    FrameLayout splashContainer(DirichletSplashAd ad) {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // The view root is told the app is visible and the window gets focus, so visibility and
        // focus checks on the splash's views see it as on screen.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        controller.windowFocusChanged(true);
        // Each splash callback is logged by name, so tests can assert the exact order.
        ad.setSplashInteractionListener(new DirichletSplashAd.SplashInteractionListener() {
            @Override
            public void onAdShow() {
                heard.add("show");
            }

            @Override
            public void onAdClick() {
                heard.add("click");
            }

            @Override
            public void onAdSkip() {
                heard.add("skip");
            }

            @Override
            public void onAdTimeOver() {
                heard.add("time over");
            }
        });
        return container;
    }

    @Test
    public void nativeSplashShowsThroughTheRuntimeWithSkip() throws InterruptedException {
        // gdt and bd are unfilled for space 21, and the direct network has no splash. The splash
        // must therefore come from the network behind TTAdSdk, whose ad the runtime renders.
        LiteAbstractAD.unfilled.add("gdt21");
        RewardVideoAd.unfilled.add("bd21");
        DirichletSplashAd ad = loadSplashFromThirdParties(21);
        assertTrue(ad.isValid());
        FrameLayout container = splashContainer(ad);
        ad.show(container);
        DirichletSdkTest.await(() -> heard.contains("show"));
        assertNotNull("the splash root hosts the core's inline surface",
                container.getChildAt(0).getTag(com.tapsdk.tapad.R.id.tapad_dirichlet_inline_surface_host_tag));
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The skip control is found by its visible text, then checked by its debug key tag. If no
        // control is found, the assertion fails on null before performClick is reached.
        container.findViewsWithText(found, "跳过", View.FIND_VIEWS_WITH_TEXT);
        View skipControl = found.isEmpty() ? null : found.get(0);
        assertEquals("the skip control is the core's", "splash.action.skip",
                skipControl == null ? null : skipControl.getTag(com.tapsdk.tapad.R.id.tapad_dirichlet_debug_key_tag));
        skipControl.performClick();
        DirichletSdkTest.await(() -> heard.contains("skip"));
        // The list must be exactly show then skip: a skip may not also report a click or time
        // over.
        assertEquals(List.of("show", "skip"), heard);
        assertTrue(facts().contains(37));
    }

    @Test
    public void nativeSplashWithoutTheRuntimeShowsTheFixedFallbackUntilTimeOver() throws InterruptedException {
        // Same network setup as the test above, with space 22.
        LiteAbstractAD.unfilled.add("gdt22");
        RewardVideoAd.unfilled.add("bd22");
        DirichletSplashAd ad = loadSplashFromThirdParties(22);
        FrameLayout container = splashContainer(ad);
        // The runtime is destroyed after the load but before show, so the splash must use its
        // fixed fallback view.
        DirichletRuntime.getInstance().destroy();
        ad.show(container);
        // Idling the main looper through 6 seconds of fake time lets the fallback's countdown run
        // out. Time over then follows show, with no skip.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(List.of("show", "time over"), heard);
        assertTrue(facts().contains(34));
    }

    @Test
    public void hostedSplashShowsInTheContainerAndEndsOnDismiss() throws InterruptedException {
        // csj and bd are unfilled for space 23, which leaves gdt. Its splash view is put straight
        // into the container.
        TTAdSdk.unfilled.add("csj23");
        RewardVideoAd.unfilled.add("bd23");
        DirichletSplashAd ad = loadSplashFromThirdParties(23);
        FrameLayout container = splashContainer(ad);
        // A win of 500 is reported before show. The show and the callbacks must go on as usual
        // after it.
        ad.win(500);
        ad.show(container);
        // The hosted splash is the container's first child. Clicking it gives click, and its child
        // tagged skip ends the splash, which comes back as time over, not skip.
        View splash = container.getChildAt(0);
        splash.performClick();
        splash.findViewWithTag("skip").performClick();
        DirichletSdkTest.await(() -> heard.contains("time over"));
        assertEquals(List.of("show", "click", "time over"), heard);
        assertFalse("a shown splash is not shown again", ad.isValid());
    }

    @Test
    public void baiduNativeFeedDownloadsOnClick() throws InterruptedException {
        // Called only to start the third-party networks; its splash is never shown.
        loadSplashFromThirdParties(24);
        // tap and csj are unfilled for space 25, so bd fills the native feed, as the title prefix
        // confirms.
        TapAdNative.unfilled.add("tap25");
        TTAdSdk.unfilled.add("csj25");
        DirichletNativeFeedAd ad = loadNativeFeed(25).get(0);
        assertTrue(ad.getTitle().startsWith("Baidu ad bd25"));
        DirichletAdNativeContainer feed = new DirichletAdNativeContainer(activity);
        TextView title = new TextView(activity);
        feed.addView(title);
        activity.setContentView(feed);
        // Reset so the list holds only this feed's callbacks.
        heard.clear();
        // title is the only entry in the first view list, and the second list is empty.
        ad.registerViewForInteraction(activity, feed, List.of(title), List.of(), new DirichletNativeFeedAd.NativeFeedAdInteractionListener() {
            @Override
            public void onAdShow() {
                heard.add("show");
            }

            @Override
            public void onAdClick(View view) {
                heard.add("click");
            }
        });
        title.performClick();
        // The wait covers both the click callback and fact 42, which may be recorded after the
        // click.
        DirichletSdkTest.await(() -> heard.contains("click") && facts().contains(42));
        assertEquals(List.of("show", "click"), heard);
        assertTrue(facts().contains(44));
    }

    @Test
    public void bannerShowsAtTheBottomOfTheActivityAndCloses() throws InterruptedException {
        // 320×50 is passed both as the request's accepted size and to show below.
        Object loaded = load((request, result) -> adNative.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                result.set(ad);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code);
            }
        }), request(31, 320, 50));
        DirichletBannerAd banner = (DirichletBannerAd) loaded;
        banner.setBannerInteractionListener(new DirichletBannerAd.BannerInteractionListener() {
            @Override
            public void onAdShow() {
                heard.add("show");
            }

            @Override
            public void onAdClick() {
                heard.add("click");
            }

            @Override
            public void onAdClose() {
                heard.add("close");
            }
        });
        // show gets the activity and no container; the assertions below check that it attaches the
        // banner to the content view itself.
        banner.show(activity, 320, 50);
        DirichletSdkTest.await(() -> heard.contains("show"));
        View view = banner.getBannerView();
        assertNotNull(view);
        FrameLayout content = activity.findViewById(android.R.id.content);
        assertTrue("attached to the Activity's content", content.indexOfChild(view) >= 0);
        view.performClick();
        // The close control is the child tagged close. Clicking it must report close and detach
        // the banner from the content.
        view.findViewWithTag("close").performClick();
        DirichletSdkTest.await(() -> heard.contains("close"));
        assertEquals(List.of("show", "click", "close"), heard);
        assertTrue("the closed banner is taken off", content.indexOfChild(view) < 0);
        // The extra info must still hold a track_id after the banner closes.
        assertNotNull(banner.getDirichletExtraInfo().get("track_id"));
    }

    @Test
    public void feedLoadsFailWithTheNetworksError() throws InterruptedException {
        // With tap unfilled, the native feed for space 41 must answer the error code 40001, not an
        // empty list.
        TapAdNative.unfilled.add("tap41");
        Object nativeFeed = load((request, result) -> adNative.loadNativeFeedAd(request, new DirichletAdNative.NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
                result.set(ads);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code);
            }
        }), request(41, 0, 0));
        assertEquals(40001, nativeFeed);
        // The banner for space 42 has both tap and csj unfilled and must answer the same code.
        TapAdNative.unfilled.add("tap42");
        TTAdSdk.unfilled.add("csj42");
        Object banner = load((request, result) -> adNative.loadBannerAd(request, new DirichletAdNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(DirichletBannerAd ad) {
                result.set(ad);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code);
            }
        }), request(42, 320, 50));
        assertEquals(40001, banner);
    }

    /**
     * Builds a request for a space with an accepted express size. Splash and native-feed loads
     * pass 0×0.
     */
    static DirichletAdRequest request(long spaceId, int width, int height) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).withExpressViewAcceptedSize(width, height).build();
    }

    /**
     * fact_id of each recorded fact, in recording order. A fact without that key gives 0 through
     * optInt.
     */
    List<Integer> facts() {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject fact : ShadowMediationRuntimeCoreBridge.candidateFacts) {
            ids.add(fact.optInt("fact_id"));
        }
        return ids;
    }

    /**
     * Works like load, but fails the test unless the answer is a list; the failure message shows
     * the error code when one came.
     */
    List<DirichletNativeFeedAd> loadNativeFeed(long spaceId) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        adNative.loadNativeFeedAd(request(spaceId, 0, 0), new DirichletAdNative.NativeFeedAdListener() {
            @Override
            public void onNativeFeedAdLoad(List<DirichletNativeFeedAd> ads) {
                result.set(ads);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code);
            }
        });
        DirichletSdkTest.await(() -> result.get() != null);
        assertTrue("native feed load answered " + result.get(), result.get() instanceof List);
        @SuppressWarnings("unchecked")
        List<DirichletNativeFeedAd> ads = (List<DirichletNativeFeedAd>) result.get();
        return ads;
    }

    @Test
    public void nativeFeedBindsShowsClicksAndTakesTheHostsDownloadConfirm() throws InterruptedException {
        // Space 11 has no networks marked unfilled. The title below shows the direct network
        // filled it with exactly one ad.
        List<DirichletNativeFeedAd> ads = loadNativeFeed(11);
        assertEquals(1, ads.size());
        DirichletNativeFeedAd ad = ads.get(0);
        assertEquals("ADN ad tap11 #0", ad.getTitle());
        assertTrue(ad.isValid());
        assertNotNull(ad.getDirichletExtraInfo().get("track_id"));

        DirichletAdNativeContainer container = new DirichletAdNativeContainer(activity);
        TextView title = new TextView(activity);
        // The confirm layout sits inside the container, and setAdData ties it to this ad, so the
        // host decides about the download.
        DirichletDownloadConfirmFrameLayout confirm = new DirichletDownloadConfirmFrameLayout(activity);
        container.addView(title);
        container.addView(confirm);
        activity.setContentView(container);
        confirm.setAdData(ad);
        ad.registerViewForInteraction(activity, container, List.of(title), List.of(), new DirichletNativeFeedAd.NativeFeedAdInteractionListener() {
            @Override
            public void onAdShow() {
                heard.add("show");
            }

            @Override
            public void onAdClick(View view) {
                heard.add("click");
            }
        });
        // Show must come from attaching the container alone, before any click.
        DirichletSdkTest.await(() -> heard.contains("show"));
        title.performClick();
        DirichletSdkTest.await(() -> heard.contains("click"));
        // After the click, fact 31 is recorded and 44 is not yet, because the click waits on the
        // confirm layout.
        assertTrue("the click waits for the host's confirm", facts().contains(31));
        assertFalse(facts().toString(), facts().contains(44));
        // Cancel records fact 29. A later confirm still goes through and records 30, 44 and 42.
        confirm.cancelDownload();
        assertTrue(facts().contains(29));
        confirm.confirmDownload();
        DirichletSdkTest.await(() -> facts().contains(42));
        assertTrue(facts().containsAll(List.of(30, 44, 42)));
        // After being shown the ad is no longer valid. win(900) must still record fact 33.
        assertFalse("a shown ad is not shown twice", ad.isValid());
        ad.win(900);
        assertTrue("the publisher's win is reported", facts().contains(33));
    }

    @Test
    public void expressFeedRendersIntoAnAdViewShowsClicksAndCloses() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        adNative.loadExpressFeedAd(request(12, 300, 200), new DirichletAdNative.NativeExpressAdListener() {
            @Override
            public void onExpressFeedAdLoad(List<DirichletExpressFeedAd> ads) {
                result.set(ads);
            }

            @Override
            public void onError(int code, String message) {
                result.set(code);
            }
        });
        DirichletSdkTest.await(() -> result.get() != null);
        @SuppressWarnings("unchecked")
        DirichletExpressFeedAd ad = ((List<DirichletExpressFeedAd>) result.get()).get(0);
        AtomicReference<View> rendered = new AtomicReference<>();
        ad.setExpressRenderListener(new DirichletExpressFeedAd.ExpressRenderListener() {
            @Override
            public void onRenderSuccess(View view) {
                rendered.set(view);
            }

            @Override
            public void onRenderFail(View view, DirichletExpressFeedAd failed, int code, String message) {
                heard.add("fail " + code);
            }

            @Override
            public void onAdClicked(View view) {
                heard.add("click");
            }

            @Override
            public void onAdShow(View view) {
                heard.add("show");
            }

            @Override
            public void onAdClosed(View view) {
                heard.add("close");
            }
        });
        // The render size matches the request's accepted size, 300×200.
        FeedOption option = new FeedOption.Builder().expressWidth(300).expressHeight(200).build();
        ad.render(option);
        DirichletSdkTest.await(() -> rendered.get() != null);
        // The rendered view is a DirichletAdView whose first child is the network's own view,
        // which carries the close control.
        assertTrue(rendered.get() instanceof DirichletAdView);
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        host.addView(rendered.get());
        // Show arrives only once the rendered view is attached to the activity.
        DirichletSdkTest.await(() -> heard.contains("show"));
        View provider = ((DirichletAdView) rendered.get()).getChildAt(0);
        provider.performClick();
        provider.findViewWithTag("close").performClick();
        DirichletSdkTest.await(() -> heard.contains("close"));
        assertEquals(List.of("show", "click", "close"), heard);
        // loss is reported after the close, and fact 32 must be recorded for it.
        ad.loss(300, "gdt", "rit");
        assertTrue("the publisher's loss is reported", facts().contains(32));
        assertNotNull(ad.getDirichletExtraInfo().get("track_id"));
    }
}
