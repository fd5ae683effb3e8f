/*
 * Runs a Runnable at most once per instance across threads; a quick unlocked check skips the lock,
 * and compareAndSet claims the single run.
 */
package com.fizzed.jne;

import java.util.concurrent.atomic.AtomicBoolean;

public class MemoizedRunner {

    private final AtomicBoolean ran = new AtomicBoolean(false);

    public void once(Runnable runnable) {
        if (!ran.get()) {
            synchronized (ran) {
                // The flag flips before the run, so a runnable that throws is never retried.
                if (ran.compareAndSet(false, true)) {
                    runnable.run();
                }
            }
        }
    }

}
