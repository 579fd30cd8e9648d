/*
 * Puts the runtime singleton into a known started state and gives tests ways to wait for its work,
 * either by draining the runtime queue and main looper or by polling a condition. Tests call start
 * first, then use drain, await and core against the runtime it returns.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the runtime with a "core" bundle on disk, as an earlier update would have left it. */
public final class RuntimeTestSupport {
    private RuntimeTestSupport() {
    }

    public static DirichletRuntime start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        NativeCore.installCoreBundle(ctx);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Destroying first discards any runtime left by an earlier test, so the initialization
        // below starts from scratch on the freshly installed bundle.
        runtime.destroy();
        // Fails the test at once if the core cannot be initialized, instead of leaving later waits
        // to time out.
        if (!WasmRuntimeController.getInstance().ensureRewardCoreInitialized(ctx)) throw new AssertionError();
        drain(runtime);
        return runtime;
    }

    public static void writeBundle(Context ctx, String id, String file, byte[] bytes) throws Exception {
        // Bundles live under files/dirichlet/bundles/<id>/. Missing directories are created, and
        // an existing file of the same name is overwritten.
        File dir = new File(ctx.getFilesDir(), "dirichlet/bundles/" + id);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, file))) {
            out.write(bytes);
        }
    }

    /** Runs what is queued on the runtime queue, then on the main looper. */
    public static void drain(DirichletRuntime runtime) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // If the queue refuses the task, nothing is waited for. Otherwise the wait is capped at 5
        // seconds and its result is ignored.
        if (runtime.runOnRuntimeQueue(done::countDown)) done.await(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 3000 times with 10 ms sleeps, about 30 seconds, idling the main looper
        // each round. On timeout it returns quietly and leaves the caller's assertions to fail.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    public static WasmModule core(DirichletRuntime runtime) {
        return runtime.getModule("core");
    }
}
