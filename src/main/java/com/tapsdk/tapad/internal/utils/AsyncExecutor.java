/*
 * Gives the SDK one shared pool of four daemon threads for background work, and a way to run code
 * on the main thread. tryExecuteIO reports a refusal as false instead of throwing. runOnMain runs
 * the task inline when already on the main thread and posts it otherwise.
 */
package com.tapsdk.tapad.internal.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A bounded IO pool and the main-thread poster the SDK shares. */
public final class AsyncExecutor {
    private static final AtomicInteger THREADS = new AtomicInteger();
    /**
     * At most 4 tasks run and 128 wait; with all four threads busy and the queue full, the next
     * submission is rejected.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128), r -> {
                Thread t = new Thread(r, "tapad-io-" + THREADS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static {
        // Lets even the four core threads exit after 30 seconds idle, so an idle SDK keeps no
        // threads alive.
        IO.allowCoreThreadTimeOut(true);
    }

    private AsyncExecutor() {
    }

    /** False when the pool refuses the task (queue full or shut down). */
    public static boolean tryExecuteIO(Runnable runnable) {
        try {
            IO.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Runs synchronously here, so a main-thread caller sees the task's effects before
            // runOnMain returns.
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
