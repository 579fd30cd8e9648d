package com.tapsdk.tapad.group;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers the host's listener once: the first of success, failure or the timeout wins. The
 * timeout counts from construction, so time spent waiting for the IO executor counts too.
 */
final class InitCallbackGuard implements DirichletSdk.InitListener {
    static final int TIMEOUT_CODE = -9600;

    interface Timer {
        void schedule(Runnable task, long timeoutMs);

        void cancel(Runnable task);

        long now();
    }

    private final DirichletSdk.InitListener listener;
    private final long timeoutMs;
    private final Timer timer;
    private final long startedAt;
    private final AtomicBoolean answered = new AtomicBoolean();
    private final Runnable timeout = () -> onInitFail(TIMEOUT_CODE, "SDK 初始化超时");

    InitCallbackGuard(DirichletSdk.InitListener listener, long timeoutMs, Timer timer) {
        this.listener = listener;
        this.timeoutMs = timeoutMs;
        this.timer = timer;
        this.startedAt = timer.now();
        if (timeoutMs > 0) {
            timer.schedule(timeout, timeoutMs);
        }
    }

    /** The IO task started; if the deadline already passed while it queued, time out now. */
    void ioStarted() {
        if (timeoutMs > 0 && timer.now() - startedAt >= timeoutMs) {
            timeout.run();
        }
    }

    @Override
    public void onInitSuccess() {
        if (claim() && listener != null) {
            listener.onInitSuccess();
        }
    }

    @Override
    public void onInitFail(int errorCode, String msg) {
        if (claim() && listener != null) {
            listener.onInitFail(errorCode, msg);
        }
    }

    private boolean claim() {
        if (!answered.compareAndSet(false, true)) {
            return false;
        }
        timer.cancel(timeout);
        return true;
    }
}
