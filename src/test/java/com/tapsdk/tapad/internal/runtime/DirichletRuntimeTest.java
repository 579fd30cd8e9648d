/*
 * Covers the DirichletRuntime singleton: bootstrap, teardown and restart, module loading, style
 * bundle activation, the runtime queue, instance and callback registries, host events, publisher
 * settings and core module selection. Each test starts the runtime through
 * RuntimeTestSupport.start, and the @After method destroys it so that state does not carry into
 * the next test. Queued work is flushed with RuntimeTestSupport.drain before results are checked.
 * Host events are verified through the event list of NativeCore.current().
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.bundle.BundleManifest;
import com.tapsdk.tapad.internal.runtime.bundle.BundleUpdater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirichletRuntimeTest {
    /**
     * A shared singleton, so anything not destroyed in tearDown would leak into the next test.
     */
    private final DirichletRuntime runtime = DirichletRuntime.getInstance();

    @After
    public void tearDown() {
        // The bootstrap test has already destroyed the runtime by this point, so destroy is called
        // twice in a row there.
        runtime.destroy();
    }

    @Test
    public void bootstrapLoadsCoreAndStoresThenTearsDownAndRestarts() throws Exception {
        RuntimeTestSupport.start();
        assertTrue(runtime.isInitialized());
        assertTrue(runtime.isReady());
        assertNotNull(RuntimeTestSupport.core(runtime));
        Context ctx = RuntimeEnvironment.getApplication();
        // Bootstrap creates the pricing-policy directory under the no-backup files directory.
        assertTrue(new File(ctx.getNoBackupFilesDir(), "dirichlet/pricing-policy").isDirectory());
        assertTrue(runtime.isSecurityHostInitialized());

        runtime.destroy();
        assertFalse(runtime.isInitialized());
        assertFalse(runtime.isReady());
        // After destroy the queue refuses work and returns false instead of queuing it.
        assertFalse(runtime.runOnRuntimeQueue(() -> { }));

        // A runtime-only start with a one-byte array succeeds and initialises the security host,
        // but the runtime is not ready.
        assertTrue(runtime.initRuntimeOnly(ctx, new byte[]{1}));
        assertFalse(runtime.isReady());
        assertTrue(runtime.isSecurityHostInitialized());
    }

    @Test
    public void moduleLoadingReportsSuccessAndErrors() throws Exception {
        RuntimeTestSupport.start();
        List<String> results = new ArrayList<>();
        DirichletRuntime.ModuleLoadCallback cb = new DirichletRuntime.ModuleLoadCallback() {
            @Override
            public void onSuccess(WasmModule module) {
                results.add("ok " + module.name() + " " + module.hasFunction("ad_create_instance"));
            }

            @Override
            public void onError(Exception cause) {
                results.add("error");
            }
        };
        // Of the three loads, the missing core path and the style path "x" both fail, while the
        // two-byte security module loads as "ionia" without an ad_create_instance function;
        // results follow call order once the queue is drained.
        runtime.loadModuleFromBundle("core", "core/missing.wasm", "other", cb);
        runtime.loadModuleFromBundle("style", "x", "style", cb);
        runtime.loadSecurityModule(new byte[]{1, 2}, "ionia", "test", cb);
        RuntimeTestSupport.drain(runtime);
        assertEquals(List.of("error", "error", "ok ionia false"), results);
        // The core bundle's module.wasm asset holds the UTF-8 bytes of "core".
        assertArrayEquals("core".getBytes(StandardCharsets.UTF_8), runtime.readBundleAsset("core", "core/module.wasm"));

        WasmModule ionia = runtime.getModule("ionia");
        // Unloading marks the held module as unloaded and removes it from the registry, so lookups
        // return null.
        runtime.unloadModule("ionia");
        assertTrue(ionia.isUnloaded());
        assertNull(runtime.getModule("ionia"));
    }

    @Test
    public void styleBundleActivationTakesCandidateOnlyForStyle() throws Exception {
        RuntimeTestSupport.start();
        Context ctx = RuntimeEnvironment.getApplication();
        BundleManifest manifest = new BundleManifest();
        manifest.id = "core";
        // A manifest for "core" fails, while "style" without a candidate file is deferred.
        assertEquals(BundleUpdater.ActivationResult.FAILED, runtime.activateDownloadedBundle(manifest));
        manifest.id = "style";
        assertEquals(BundleUpdater.ActivationResult.DEFERRED, runtime.activateDownloadedBundle(manifest));

        RuntimeTestSupport.writeBundle(ctx, "style", "candidate.bundle", NativeCore.bundle("core"));
        // A candidate holding a core bundle under the style id fails and its file is deleted.
        assertEquals(BundleUpdater.ActivationResult.FAILED, runtime.activateDownloadedBundle(manifest));
        assertFalse(new File(ctx.getFilesDir(), "dirichlet/bundles/style/candidate.bundle").exists());

        RuntimeTestSupport.writeBundle(ctx, "style", "candidate.bundle", NativeCore.bundle("style", "a.json", "{}"));
        manifest.versionCode = 7;
        // A genuine style candidate with version code 7 activates, installs current.bundle and
        // reports version 7.
        assertEquals(BundleUpdater.ActivationResult.ACTIVATED, runtime.activateDownloadedBundle(manifest));
        assertTrue(runtime.isBundleInstalled("style"));
        assertEquals(7, runtime.getInstalledBundleVersionCode("style"));
        assertTrue(new File(ctx.getFilesDir(), "dirichlet/bundles/style/current.bundle").isFile());
    }

    @Test
    public void runtimeQueueRunsTasksInOrderAndSurvivesThrowables() throws Exception {
        RuntimeTestSupport.start();
        List<String> seen = new ArrayList<>();
        // A task that throws is still accepted and does not stop the queue; only the second task
        // records, seeing itself on the queue, while the test thread is not.
        assertTrue(runtime.runOnRuntimeQueue(() -> { throw new IllegalStateException("boom"); }));
        assertTrue(runtime.runOnRuntimeQueue(() -> seen.add("on queue " + runtime.isOnRuntimeQueue())));
        RuntimeTestSupport.drain(runtime);
        assertEquals(List.of("on queue true"), seen);
        assertFalse(runtime.isOnRuntimeQueue());
    }

    @Test
    public void instancesAndCallbacksLiveUntilDisposed() throws Exception {
        RuntimeTestSupport.start();
        WasmModule core = RuntimeTestSupport.core(runtime);
        DirichletRuntime.NativeCallback callback = (event, msg) -> { };
        // create returns a future; get yields a live instance for a real module and null for a
        // null module.
        WasmAdInstance instance = WasmAdInstance.create(core, callback).get();
        assertNotNull(instance);
        assertTrue(runtime.isInstanceLive(instance.instanceId()));
        assertEquals(1, runtime.liveInstanceCount());
        assertEquals(callback, runtime.getCallbackForInstance(instance.instanceId()));
        assertNull(WasmAdInstance.create(null, callback).get());

        // A second dispose is harmless, and afterwards both the live flag and the instance's
        // callback are gone.
        instance.dispose();
        instance.dispose();
        assertTrue(instance.isDisposed());
        assertFalse(runtime.isInstanceLive(instance.instanceId()));
        assertNull(runtime.getCallbackForInstance(instance.instanceId()));

        DirichletRuntime.NativeCallback newer = (event, msg) -> { };
        // Registering a second callback under "c" replaces the first, and unregistering with the
        // replaced callback leaves the newer one in place.
        runtime.registerControlCallback("c", callback);
        runtime.registerControlCallback("c", newer);
        runtime.unregisterControlCallback("c", callback);
        assertEquals(newer, runtime.getControlCallback("c"));
    }

    @Test
    public void hostEventsReachTheCoreInWireOrder() throws Exception {
        RuntimeTestSupport.start();
        runtime.triggerWindowFocusChanged(1, 2, true);
        runtime.triggerSurfaceWindowFocusChanged(1, 2, false);
        // The long 0x100000005 reaches the core as 5 then 1, its low and high 32-bit halves, in
        // "2:[3, 5, 1]".
        runtime.triggerAnimationFrameCallback(3, 0x100000005L);
        // The arguments (1, 2, 0, 5, 2) are recorded as [0, 5, 2, 1, 2], with the last three
        // values moved ahead of the first two.
        runtime.triggerInteractionEvent(1, 2, 0, 5, 2, "{}");
        runtime.setDownloadFilePath("/x.apk");
        assertTrue(runtime.dispatchCreativeWebEvent(4, 1, "ready"));
        // This dispatch returns false and adds no entry, so seven calls yield six expected events,
        // in call order.
        assertFalse(runtime.dispatchAndroidWebViewFact(0, 0, 0, "x"));
        RuntimeTestSupport.drain(runtime);
        assertEquals(List.of("12:[1, 2, 1]", "12:[1, 2, 2]", "2:[3, 5, 1]", "16:[0, 5, 2, 1, 2]:{}",
                "4:[-1]:/x.apk", "19:[4, 1]:ready"), NativeCore.current().events);
    }

    @Test
    public void publisherSettingsRoundTrip() {
        // A non-empty key is accepted and appears in the JSON snapshot, while an empty key is
        // refused; the final null put's result is not checked.
        assertTrue(DirichletRuntime.putPublisherSetting("channel", "store"));
        assertFalse(DirichletRuntime.putPublisherSetting("", "x"));
        assertTrue(DirichletRuntime.publisherSettingsSnapshot().contains("\"channel\":\"store\""));
        DirichletRuntime.putPublisherSetting("channel", null);
    }

    @Test
    public void coreModuleSelectionFollowsWordSize() {
        // Module names map to fixed domains: 3 for "core" and 0 for "ionia".
        assertEquals(3, CoreModuleSelector.domainForModuleName("core"));
        assertEquals(0, CoreModuleSelector.domainForModuleName("ionia"));
        String[] abis = {"armeabi-v7a", "arm64-v8a"};
        // With the flag true, the 64-bit ABI is chosen and a list with only armeabi-v7a gives
        // null; with null, the 32-bit entry is chosen.
        assertEquals("arm64-v8a", CoreModuleSelector.preferredProcessAotAbi(abis, true));
        assertEquals("armeabi-v7a", CoreModuleSelector.preferredProcessAotAbi(abis, null));
        assertNull(CoreModuleSelector.preferredProcessAotAbi(new String[]{"armeabi-v7a"}, true));
    }
}
