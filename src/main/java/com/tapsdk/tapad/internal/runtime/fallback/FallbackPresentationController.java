/*
 * Drives a Java-side presentation from start to a single terminal result. start parses the spec
 * and draws through the renderer, and resume and pause run and freeze the countdown. close,
 * destroy and the countdown's end all go through finish, which clears the views and reports once.
 * The clock, dispatcher and scheduler are injected, so the timing source and the thread that
 * notifies the listener depend on the caller. The state fields are read and written without locks.
 */
package com.tapsdk.tapad.internal.runtime.fallback;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Shows a Java-side ad from the core's display spec after the core failed, and reports exactly one
 * terminal result. The spec is UTF-8 JSON: {"title", "image", "duration_ms"}; with a positive
 * duration the presentation ends by itself, counting only while resumed.
 */
public final class FallbackPresentationController {
    private final int mInstanceId;
    private final int mSurfaceId;
    private final AndroidFallbackViewRenderer mRenderer;
    private final TerminalListener mListener;
    private final Clock mClock;
    private final Dispatcher mDispatcher;
    private final Scheduler mScheduler;
    /**
     * One Runnable instance kept for the controller's life, so cancel removes exactly what
     * schedule queued.
     */
    private final Runnable mCountdownEnd = () -> finish(Reason.COUNTDOWN_FINISHED);
    private boolean mTerminal;
    private boolean mRunning;
    private long mRemainingMs;
    private long mResumedAtMs;

    public FallbackPresentationController(int instanceId, int surfaceId, AndroidFallbackViewRenderer renderer,
                                          TerminalListener listener, Clock clock, Dispatcher dispatcher,
                                          Scheduler scheduler) {
        mInstanceId = instanceId;
        mSurfaceId = surfaceId;
        mRenderer = renderer;
        mListener = listener;
        mClock = clock;
        mDispatcher = dispatcher;
        mScheduler = scheduler;
    }

    public void start(byte[] displaySpec) {
        JSONObject spec;
        try {
            // A null or non-JSON spec throws here and ends as INVALID_SPEC.
            spec = new JSONObject(new String(displaySpec, StandardCharsets.UTF_8));
        } catch (Exception e) {
            finish(Reason.INVALID_SPEC);
            return;
        }
        String title = spec.optString("title", "");
        String image = spec.optString("image", "");
        if (title.isEmpty() && image.isEmpty()) {
            finish(Reason.INVALID_SPEC);
            return;
        }
        mRenderer.show(title, image, this::close);
        // A missing, zero or negative duration leaves no countdown, and the presentation then ends
        // only by close or destroy.
        mRemainingMs = spec.optLong("duration_ms", 0);
        resume();
    }

    public void resume() {
        // Skips when the presentation is finished, already counting, or has no time left, so
        // repeated resume calls schedule the countdown only once.
        if (mTerminal || mRunning || mRemainingMs <= 0) return;
        mRunning = true;
        mResumedAtMs = mClock.nowMs();
        mScheduler.schedule(mCountdownEnd, mRemainingMs);
    }

    public void pause() {
        if (!mRunning) return;
        mRunning = false;
        mScheduler.cancel(mCountdownEnd);
        // Subtracts the elapsed time from what was left: with 5000 ms left, resumed at 1000 and
        // paused at 3000, 3000 remain. The floor of 1 keeps an overrun countdown positive, so the
        // next resume still schedules it and it ends as COUNTDOWN_FINISHED.
        mRemainingMs = Math.max(1, mRemainingMs - (mClock.nowMs() - mResumedAtMs));
    }

    public void close() {
        finish(Reason.USER_CLOSED);
    }

    public void destroy() {
        finish(Reason.HOST_DESTROYED);
    }

    private void finish(Reason reason) {
        // Only the first call takes effect; later closes, destroys and timer firings are ignored,
        // which keeps the terminal result single.
        if (mTerminal) return;
        mTerminal = true;
        mRunning = false;
        mScheduler.cancel(mCountdownEnd);
        mRenderer.clear();
        TerminalResult result = new TerminalResult(reason);
        // The listener runs through the dispatcher, so with the main-looper dispatcher it is
        // posted when finish is called off the main thread.
        mDispatcher.dispatch(() -> mListener.onTerminal(result));
    }

    public enum Reason {
        /**
         * Each reason's code is fixed here rather than taken from its position in the enum.
         */
        USER_CLOSED(1), INVALID_SPEC(2), HOST_DESTROYED(3), COUNTDOWN_FINISHED(4);

        private final int mCode;

        Reason(int code) {
            mCode = code;
        }

        public int getStableCode() {
            return mCode;
        }
    }

    public static final class TerminalResult {
        private final Reason mReason;

        TerminalResult(Reason reason) {
            mReason = reason;
        }

        public Reason getReason() {
            return mReason;
        }
    }

    public interface TerminalListener {
        void onTerminal(TerminalResult result);
    }

    public interface Clock {
        long nowMs();
    }

    public interface Dispatcher {
        void dispatch(Runnable runnable);
    }

    public interface Scheduler {
        void schedule(Runnable runnable, long delayMs);

        void cancel(Runnable runnable);
    }
}
