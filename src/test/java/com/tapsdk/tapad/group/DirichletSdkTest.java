/*
 * Robolectric tests of DirichletSdk.init and of the ad manager's shared helpers. Each test resets
 * static state first: the app context, the global settings and each fake network SDK's start mark.
 * A test then inits with a config built from a media id and polls the main looper until the
 * listener answers. The media id selects what the fake registry and core do, such as success, a
 * rejected origin or network app ids derived from the id. The static await, config and initAndWait
 * are used by the other ad tests too, so their timing and reset behaviour apply there as well.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.qq.e.comm.managers.GDTAdSdk;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.ShadowMediationRuntimeCoreBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DirichletSdkTest {
    /**
     * This key passes init's check, while the "short" one in earlyFailuresAnswerMinusOne is
     * rejected.
     */
    static final String KEY = "k123456789012345678901234567890123456789012345678901234567890123";

    final List<String> answers = new ArrayList<>();
    final DirichletSdk.InitListener listener = new DirichletSdk.InitListener() {
        @Override
        public void onInitSuccess() {
            // Logs whether the answer ran on the main looper, so tests can assert that init
            // answers on main.
            answers.add("success main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onInitFail(int code, String msg) {
            answers.add("fail " + code);
        }
    };

    @Before
    public void setUp() {
        AppContextHolder.appContext = null;
        TapAdSdk.globalSettings.clear();
        TTAdSdk.config = null;
        GDTAdSdk.appId = null;
        BDAdConfig.current = null;
    }

    @After
    public void tearDown() {
        DirichletRuntime.getInstance().destroy();
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 5 ms each round, so it waits at
     * least about 2.5 s at most. It never fails by itself. The final idle runs anything posted
     * just as the condition turned true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    static DirichletAdConfig config(long mediaId) {
        return new DirichletAdConfig.Builder().withMediaId(mediaId).withMediaName("demo").withMediaKey(KEY)
                .withData("{\"channel\":\"test\"}").build();
    }

    /** Clears the networks' start marks, inits for mediaId and waits for the answer ("ok" or "fail code"). */
    public static List<String> initAndWait(long mediaId) throws InterruptedException {
        // The start marks are cleared so a caller can wait for this init's first load to set them
        // again.
        AppContextHolder.appContext = null;
        TTAdSdk.config = null;
        GDTAdSdk.appId = null;
        BDAdConfig.current = null;
        // Copy-on-write, since the answer may be added off the test thread while await reads it.
        List<String> init = new CopyOnWriteArrayList<>();
        DirichletSdk.init(RuntimeEnvironment.getApplication(), config(mediaId), new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                init.add("ok");
            }

            @Override
            public void onInitFail(int code, String msg) {
                init.add("fail " + code);
            }
        });
        await(() -> !init.isEmpty());
        return init;
    }

    private void init(DirichletAdConfig config) throws InterruptedException {
        DirichletSdk.init(RuntimeEnvironment.getApplication(), config, listener);
        await(() -> !answers.isEmpty());
    }

    @Test
    public void initStartsTheAdnSdkAndAnswersOnceOnMain() throws InterruptedException {
        init(config(1001));
        // Sleeps and idles again after the first answer, so a second answer would show up and fail
        // the single-element check.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("success main=true"), answers);
        assertEquals("dirichlet", TapAdSdk.config.aggregationChannel);
        assertEquals(50300004, DirichletSdk.getVersion());
        assertEquals("5.3.0.4", DirichletSdk.getVersionName());
    }

    @Test
    public void earlyFailuresAnswerMinusOne() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Three bad inits: an Activity instead of the application, a null config and a "short"
        // key. Each must answer -1, and all three answers must arrive after a single idle.
        DirichletSdk.init(activity, config(1), listener);
        DirichletSdk.init(app, null, listener);
        DirichletSdk.init(app, new DirichletAdConfig.Builder().withMediaId(1).withMediaKey("short").build(), listener);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("fail -1", "fail -1", "fail -1"), answers);
    }

    @Test
    public void initTimesOutBeforeTheRegistryAnswers() throws InterruptedException {
        // A 1 ms timeout with 2 ms of looper time lets the timeout fire before the registry
        // answers. The sleep and idle after it check that no late success follows.
        DirichletSdk.init(RuntimeEnvironment.getApplication(),
                new DirichletAdConfig.Builder().withMediaId(1004).withMediaKey(KEY).withInitTimeoutMs(1).build(),
                listener);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("fail " + InitCallbackGuard.TIMEOUT_CODE), answers);
    }

    @Test
    public void coreRejectingTheOriginFailsInit() throws InterruptedException {
        // Media id 0 makes the core refuse the origin, so init fails with -9601.
        init(config(0));
        assertEquals(List.of("fail -9601"), answers);
    }

    @Test
    public void publishedAdapterGetsGlobalSettingsAndRejectedOnesAreDropped() throws InterruptedException {
        init(config(1002));
        DirichletSdk.putMediaGlobalSettings("tapadn", "{\"personalized\":0}");
        // Settings under "bad key" are dropped, so only tapadn's arrive. The sleep gives a late
        // second entry time to appear.
        DirichletSdk.putMediaGlobalSettings("bad key", "x");
        await(() -> !TapAdSdk.globalSettings.isEmpty());
        Thread.sleep(30);
        assertEquals("{\"personalized\":0}", TapAdSdk.globalSettings.get("tapadn"));
        assertEquals(1, TapAdSdk.globalSettings.size());
    }

    @Test
    public void firstLoadStartsDeferredNetworksAndNotesVersionMismatch() throws InterruptedException {
        init(config(1003));
        // A csj version different from the expected one must produce a toast naming it. The
        // finally block puts the version back so later tests do not see the mismatch.
        TTAdSdk.sdkVersion = "7.9.0.0";
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            DirichletAdNative adNative = DirichletAdManager.get().createAdNative(activity);
            // createAdNative returns the same instance for the same activity and a different one
            // for the application context.
            assertSame(adNative, DirichletAdManager.get().createAdNative(activity));
            assertNotSame(adNative, DirichletAdManager.get().createAdNative(RuntimeEnvironment.getApplication()));
            List<Integer> errors = new ArrayList<>();
            adNative.loadRewardVideoAd(new DirichletAdRequest.Builder().withSpaceId(77).build(),
                    new DirichletAdNative.RewardVideoAdListener() {
                        @Override
                        public void onRewardVideoAdLoad(com.tapsdk.tapad.group.ads.DirichletRewardVideoAd ad) {
                        }

                        @Override
                        public void onError(int code, String message) {
                            errors.add(code);
                        }
                    });
            // The first load, a reward video for space 77, starts all three networks with app ids
            // built from media id 1003 and shows the version toast.
            await(() -> TTAdSdk.config != null && GDTAdSdk.appId != null && BDAdConfig.current != null
                    && ShadowToast.getTextOfLatestToast() != null);
            assertEquals("csj1003", TTAdSdk.config.appId);
            assertEquals("gdt1003", GDTAdSdk.appId);
            assertEquals("bd1003", BDAdConfig.current.appsid);
            assertTrue(ShadowToast.getTextOfLatestToast().contains("7.9.0.0"));
            assertTrue(ShadowMediationRuntimeCoreBridge.calls.contains("prepare_load"));
        } finally {
            TTAdSdk.sdkVersion = "7.8.1.5";
        }
    }

    @Test
    public void permissionRequestReachesTheAdnSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager must make the activity ask for READ_PHONE_STATE as the first permission of
        // its last request.
        DirichletAdManager.get().requestPermissionIfNecessary(activity);
        String[] requested = org.robolectric.Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertNotNull(requested);
        assertEquals(Manifest.permission.READ_PHONE_STATE, requested[0]);
    }
}
