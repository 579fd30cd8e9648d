/*
 * Checks that InitCallbackGuard passes exactly one init answer to the wrapped listener, using a
 * fake timer whose scheduled tasks are kept in a list and whose clock is the mutable now field. A
 * timeout is reported as onInitFail with TIMEOUT_CODE, and any answer after the first is dropped.
 */
package com.tapsdk.tapad.group;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class InitCallbackGuardTest {
    /**
     * Records each answer the guard forwards, so an assertion on this list shows how many answers
     * got through and which one won.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Holds the tasks the guard hands to the fake timer; the guard's constructor schedules one,
     * and a cancel removes it again.
     */
    private final List<Runnable> scheduled = new ArrayList<>();
    /**
     * Manual clock read through Timer.now(); it stays at 0 unless a test moves it.
     */
    private long now;

    private InitCallbackGuard guard(long timeoutMs) {
        return new InitCallbackGuard(new DirichletSdk.InitListener() {
            @Override
            public void onInitSuccess() {
                answers.add("success");
            }

            @Override
            public void onInitFail(int code, String msg) {
                answers.add("fail " + code);
            }
        }, timeoutMs, new InitCallbackGuard.Timer() {
            @Override
            public void schedule(Runnable task, long ms) {
                scheduled.add(task);
            }

            @Override
            public void cancel(Runnable task) {
                scheduled.remove(task);
            }

            @Override
            public long now() {
                return now;
            }
        });
    }

    @Test
    public void timeoutWinsAndLaterAnswersAreDropped() {
        InitCallbackGuard guard = guard(100);
        // Runs the timeout task by hand, standing in for 100 ms passing on a real timer.
        scheduled.get(0).run();
        guard.onInitSuccess();
        guard.onInitFail(-1, "late");
        assertEquals(List.of("fail " + InitCallbackGuard.TIMEOUT_CODE), answers);
    }

    @Test
    public void firstAnswerCancelsTheTimer() {
        InitCallbackGuard guard = guard(100);
        guard.onInitSuccess();
        // The fake cancel removes the exact Runnable it was given, so an empty list shows the
        // guard cancelled its own timeout task.
        assertEquals(0, scheduled.size());
        guard.onInitFail(-1, "late");
        assertEquals(List.of("success"), answers);
    }

    @Test
    public void ioStartingAfterTheDeadlineTimesOut() {
        InitCallbackGuard guard = guard(100);
        // 150 is past the 100 ms deadline, so ioStarted must report the timeout at once, even
        // though the scheduled task never ran.
        now = 150;
        guard.ioStarted();
        assertEquals(List.of("fail " + InitCallbackGuard.TIMEOUT_CODE), answers);
    }
}
