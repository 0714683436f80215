// Stand-in for the framework's scheduler, the host the shutter code runs in: hands on to ScheduledThreadPoolExecutor.
package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of threads that runs tasks once or repeatedly.
 */
public class Scheduler {

    private final ScheduledThreadPoolExecutor exec;

    public Scheduler(final String name, final int threads) {
        final AtomicInteger count = new AtomicInteger();
        exec = new ScheduledThreadPoolExecutor(threads,
                r -> new Thread(r, name + "-" + count.incrementAndGet()));
    }

    public ScheduledFuture<?> schedule(final Runnable task, final long delay, final TimeUnit unit) {
        return exec.schedule(task, delay, unit);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable task, final long initialDelay,
                                                     final long delay, final TimeUnit unit) {
        return exec.scheduleWithFixedDelay(task, initialDelay, delay, unit);
    }

    public void shutdownNow() {
        exec.shutdownNow();
    }
}
