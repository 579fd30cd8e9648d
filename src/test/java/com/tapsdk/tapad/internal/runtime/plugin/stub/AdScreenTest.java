/*
 * Drives ad screens through the core module in four cases: a fullscreen interstitial shown in
 * PortraitActivity, a fallback screen after a core fault, an inline splash surface inside a
 * caller's container, and the internal web view. setUp starts the runtime, builds a visible host
 * activity and creates one ad instance whose id every test uses. present registers the surface,
 * loads and presents the ad, and returns the started screen's controller. Surface ad events are
 * collected as "event json" strings in events, and core events are read from
 * NativeCore.current().events. Provider and Splash are minimal hosts that only record what they
 * are bound to.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tapsdk.tapad.internal.AdType;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.NativeCore;
import com.tapsdk.tapad.internal.runtime.RuntimeTestSupport;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderAttributionSlots;
import com.tapsdk.tapad.internal.runtime.plugin.ProviderInteractionViews;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdScreenTest {
    /**
     * Written from surface callbacks and read by the assertions.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DirichletRuntime runtime;
    private WasmModule core;
    private Activity host;
    private ActivityController<Activity> hostController;
    private int instanceId;

    @Before
    public void setUp() throws Exception {
        runtime = RuntimeTestSupport.start();
        core = RuntimeTestSupport.core(runtime);
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
        // The instance listener ignores every event, because present captures surface events
        // instead.
        instanceId = WasmAdInstance.create(core, (e, m) -> { }).get().instanceId();
    }

    @After
    public void tearDown() {
        runtime.destroy();
    }

    private ActivityController<PortraitActivity> present(Object adImpl) throws Exception {
        // adImpl is what the screen will try to bind. The fallback test passes a plain Object
        // here.
        runtime.registerAdSurface(instanceId, core, adImpl, (event, json) -> events.add(event + " " + json), host);
        // Loading three payload bytes must succeed synchronously with 1, and the fallback screen
        // later reports that length as "Ad 3 bytes".
        assertEquals(1, core.callIntSync("ad_load_normalized_interstitial_instance", instanceId, new byte[]{1, 2, 3}, "{}"));
        java.util.concurrent.atomic.AtomicInteger presented = new java.util.concurrent.atomic.AtomicInteger();
        // Presenting is asynchronous and its result arrives through presented::set. A value of 0
        // means no reply yet, so the wait ends on any reply.
        core.callInt("ad_present_interstitial_instance_v2", presented::set, instanceId,
                com.tapsdk.tapad.internal.runtime.ShowHostFacts.forFullscreen(host, false));
        RuntimeTestSupport.await(() -> presented.get() != 0);
        assertEquals(1, presented.get());
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PortraitActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned unstarted, so each test chooses how far the screen's
        // lifecycle runs.
        return Robolectric.buildActivity(PortraitActivity.class, intent);
    }

    private static void idle() {
        // Advances the main looper's clock by 300 ms so that posted and delayed UI work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void fullscreenScreenRendersBindsProviderAndClosesFromCoreAction() throws Exception {
        Provider provider = new Provider();
        PortraitActivity screen = present(provider).setup().get();
        idle();
        // The events list is the failure message, so a failed check shows what did arrive.
        assertTrue(events.toString(), events.contains("onAdShow {\"instanceId\":" + instanceId + "}"));
        View media = screen.mRenderer.findViewByDebugKey("interstitial.media.provider");
        // The provider's format, "interstitial", matches the debug-key prefix of the media view,
        // and that view must be its only click view.
        assertEquals(List.of(media), provider.bound.getClickViews());
        // The media view itself is left neither clickable nor focusable.
        assertTrue(!media.isClickable() && !media.isFocusable());
        assertTrue(runtime.surfaceSessions().hasLiveRenderedSurface());

        // Attaching video 41 to the screen's surface puts a VideoHostView in as the media view's
        // first child.
        NativeCore.current().host.videoAttach(screen.mSurfaceId, 2, 41, false);
        assertTrue(((ViewGroup) media).getChildAt(0) instanceof com.tapsdk.tapad.internal.runtime.VideoHostView);
        runtime.pauseAllVideos();
        RuntimeTestSupport.drain(runtime);
        // Pausing runs through the runtime queue. After draining, the core has seen event 6 with
        // the surface id and video id 41.
        assertTrue(NativeCore.current().events.contains("6:[" + screen.mSurfaceId + ", 41]"));

        // Clicking the close action view must produce onAdClose and finish the screen.
        screen.mRenderer.findViewByDebugKey("interstitial.action.close").performClick();
        idle();
        assertTrue(events.contains("onAdClose {}"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void coreFaultBeforeShowHandsOverToFallbackWhichSettlesOnClose() throws Exception {
        // Only create runs, so the fault arrives before the screen is shown.
        ActivityController<PortraitActivity> controller = present(new Object()).create();
        int sid = controller.get().mSurfaceId;
        // A fatal runtime callback for this surface swaps in the fallback screen: a label
        // describing the payload, followed by a close control.
        NativeCore.current().host.surfaceCallback(sid, "onCoreRuntimeFatal", "{}");
        FrameLayout container = controller.get().mContainer;
        // "Ad 3 bytes" matches the three bytes loaded in present.
        assertEquals("Ad 3 bytes", ((TextView) container.getChildAt(0)).getText().toString());

        container.getChildAt(1).performClick();
        // Closing the fallback reports a terminal event that carries fault kind "wasm_trap" and
        // the callback's "{}" detail, and then finishes the screen.
        assertTrue(events.toString(), events.contains(
                "onFallbackTerminal {\"outcome\":1,\"terminal_reason\":1,\"fault_kind\":\"wasm_trap\",\"detail\":\"{}\"}"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void inlineSurfaceRendersInCallerContainerAndBindsSplashProvider() throws Exception {
        Splash splash = new Splash();
        FrameLayout root = new FrameLayout(host);
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(root, new ViewGroup.LayoutParams(-1, -1));
        // Registering the caller's container returns a token that links the inline surface to that
        // container until it is released.
        int token = InlineAdSurfaceHost.register(root, AdType.SplashAd);
        runtime.registerAdSurface(instanceId, core, splash, (event, json) -> events.add(event), host);
        // Passes the splash render function name and id 77 for the instance, and the call must
        // report success.
        assertTrue(NativeCore.current().host.attachInlineSurface(instanceId, 77, "ad_render_splash", token));
        // Visibility and window focus are set so that the inline surface is on screen before show
        // is reported.
        host.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        hostController.windowFocusChanged(true);
        idle();
        assertNotNull(splash.media);
        assertTrue(events.contains("onAdShow"));

        // Releasing the token detaches the container from its parent, and the core receives event
        // 8 with the instance id and 77.
        InlineAdSurfaceHost.release(token);
        assertEquals(null, root.getParent());
        assertTrue(NativeCore.current().events.contains("8:[" + instanceId + ", 77]"));
    }

    @Test
    public void internalWebViewOpensDialogOnceAndReportsTheSession() throws Exception {
        String args = "{\"url\":\"https://landing.example/p\",\"sessionId\":5,\"title\":\"T\"}";
        // A second open of the same session must also return true.
        assertTrue(InternalWebViewCallbackActuator.open(host, args, AdType.RewardedAd, 3, 4));
        assertTrue(InternalWebViewCallbackActuator.open(host, args, AdType.RewardedAd, 3, 4));
        idle();
        // The fragment tag joins the last open argument, 4, with session 5, giving
        // dirichlet_internal_webview_4_5.
        assertNotNull(host.getFragmentManager().findFragmentByTag("dirichlet_internal_webview_4_5"));
        RuntimeTestSupport.drain(runtime);
        // After draining, the core has event 16 with 0, session 5, and the ids 3 and 4 passed to
        // open.
        assertTrue(NativeCore.current().events.contains("16:[0, 5, 2, 3, 4]"));

        Context app = host.getApplicationContext();
        // With an application context instead of an activity, open sends an ACTION_VIEW intent
        // instead.
        assertTrue(InternalWebViewCallbackActuator.open(app, args, null, -1, -1));
        assertEquals(Intent.ACTION_VIEW, shadowOf(host.getApplication()).getNextStartedActivity().getAction());
        // Without a url, the request is refused.
        assertTrue(!InternalWebViewCallbackActuator.open(app, "{\"sessionId\":6}", null, -1, -1));
    }

    /**
     * A fullscreen host that returns no custom root and keeps the interaction views from the
     * ProviderInteractionViews bind. The List overload does nothing, and the update calls accept
     * everything.
     */
    static final class Provider implements FullscreenProviderHost {
        ProviderInteractionViews bound;

        @Override
        public FrameLayout createFullscreenRoot(Activity activity) {
            return null;
        }

        @Override
        public String providerSurfaceFormat() {
            return "interstitial";
        }

        @Override
        public void bindFullscreenSurface(Activity a, FrameLayout root, ViewGroup c, View v,
                                          ProviderInteractionViews views, ProviderAttributionSlots s) {
            bound = views;
        }

        @Override
        public void bindFullscreenSurface(Activity a, FrameLayout root, ViewGroup c, View v, List<View> views,
                                          ProviderAttributionSlots s) {
        }

        @Override
        public boolean updateFullscreenInteractionViews(ProviderInteractionViews views) {
            return true;
        }

        @Override
        public boolean updateFullscreenActionViews(List<View> views) {
            return true;
        }

        @Override
        public void onFullscreenSurfaceBindFailed(String reason) {
        }

        @Override
        public void onFullscreenCoreUnavailable() {
        }
    }

    /**
     * A splash host that keeps the media view it was bound to, which shows that binding happened.
     */
    static final class Splash implements SplashProviderHost {
        View media;

        @Override
        public void bindSplashSurface(Context c, FrameLayout root, View media, ProviderInteractionViews views,
                                      ProviderAttributionSlots slots) {
            this.media = media;
        }

        @Override
        public boolean updateSplashInteractionViews(ProviderInteractionViews views) {
            return true;
        }

        @Override
        public void onSplashSurfaceBindFailed(String reason) {
        }

        @Override
        public void onSplashCoreUnavailable() {
        }
    }
}
