/*
 * Robolectric tests of the auto ads, where a single call both loads and shows: a banner and a
 * splash. Each callback of any auto listener interface is recorded by name through a dynamic
 * proxy, with onError carrying its code, so a test compares one ordered list. A splash needs the
 * third-party networks, so the splash test first runs a splash that fails with no fill, which
 * starts them, then waits until all three fake SDKs report a start. tearDown clears the unfilled
 * marks and destroys the runtime.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Auto ads: load then show for banner and splash (reward and interstitial: MediationAdapterLoadHostTest). */
@RunWith(RobolectricTestRunner.class)
public class AutoAdTest {
    /**
     * Copy-on-write, so adds and reads from different threads cannot clash.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    Activity activity;
    DirichletAdNative adNative;

    @Before
    public void setUp() throws InterruptedException {
        DirichletSdkTest.initAndWait(2002);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adNative = DirichletAdManager.get().createAdNative(activity);
    }

    @After
    public void tearDown() {
        TTAdSdk.unfilled.clear();
        RewardVideoAd.unfilled.clear();
        com.qq.e.ads.LiteAbstractAD.unfilled.clear();
        DirichletRuntime.getInstance().destroy();
    }

    /** Any auto listener: records each callback by name (errors with their code). */
    @SuppressWarnings("unchecked")
    <T> T listener(Class<T> type) {
        // The proxy sends every interface method to one handler, which returns null. onError is
        // logged together with its first argument, the code.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            heard.add(method.getName().equals("onError") ? "onError " + args[0] : method.getName());
            return null;
        });
    }

    static DirichletAdRequest request(long spaceId) {
        return new DirichletAdRequest.Builder().withSpaceId(spaceId).withExpressViewAcceptedSize(320, 50)
.build();
    }

    /**
     * Runs the main looper 40 times, 5 ms apart, so work queued while the networks start finishes
     * before the next load.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /** The first auto splash finds only the direct network (no splash) and starts the others. */
    void startThirdPartyNetworksWithAFailedSplash() throws InterruptedException {
        FrameLayout container = new FrameLayout(activity);
        // Space 50 must answer only MediationAdapterLoadHost.NO_FILL; the list is then cleared for
        // the real test.
        adNative.showSplashAutoAd(request(50), container, listener(DirichletAdNative.SplashAutoAdListener.class));
        DirichletSdkTest.await(() -> !heard.isEmpty());
        assertEquals(List.of("onError " + MediationAdapterLoadHost.NO_FILL), heard);
        heard.clear();
        DirichletSdkTest.await(() -> TTAdSdk.config != null && GDTAdSdk.appId != null && BDAdConfig.current != null);
        settle();
    }

    @Test
    public void bannerAutoNeedsAnActivityAndShowsInIt() throws InterruptedException {
        // A container built on the application context has no activity, so the banner fails at
        // once with -1, with no waiting.
        FrameLayout detached = new FrameLayout(RuntimeEnvironment.getApplication());
        adNative.showBannerAutoAd(request(31), detached, listener(DirichletAdNative.BannerAutoAdListener.class));
        assertEquals(List.of("onError -1"), heard);
        heard.clear();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        adNative.showBannerAutoAd(request(31), container, listener(DirichletAdNative.BannerAutoAdListener.class));
        DirichletSdkTest.await(() -> heard.contains("onAdShow"));
        assertEquals(List.of("onAdShow"), heard);
    }

    @Test
    public void splashAutoShowsAndClosesWhenItEnds() throws InterruptedException {
        startThirdPartyNetworksWithAFailedSplash();
        // csj and bd are unfilled for space 51, which leaves gdt. Its splash is the container's
        // first child.
        TTAdSdk.unfilled.add("csj51");
        RewardVideoAd.unfilled.add("bd51");
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        adNative.showSplashAutoAd(request(51), container, listener(DirichletAdNative.SplashAutoAdListener.class));
        DirichletSdkTest.await(() -> heard.contains("onAdShow"));
        container.getChildAt(0).performClick();
        // The splash's skip child ends it, and the listener hears onAdClose after onAdClick.
        container.getChildAt(0).findViewWithTag("skip").performClick();
        DirichletSdkTest.await(() -> heard.contains("onAdClose"));
        assertEquals(List.of("onAdShow", "onAdClick", "onAdClose"), heard);
    }
}
